/*
 * Shows the settings screen by placing SettingsFragment over the window content, with the app icon
 * in the action bar.
 */
package ec.com.ubicar.ubicargo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment itself, and adding one
        // here would stack a second copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar);
        }
    }
}
