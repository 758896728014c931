/*
 * Switch preference whose row is bound to a SwitchCompat with id custom_switch_item, checked from
 * the persisted boolean (off when unset). Changes are rejected unless the stored device id and MAC
 * both differ from their resource defaults. On each bind it first detaches the checked-change
 * listener from a plain Switch in the row, then lets the superclass bind, then sets the compat
 * widget and installs the rejecting listener.
 */
package ec.com.ubicar.ubicargo.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.utils.MyLog;

public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context) {
        this(context, null);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onBindView(View view) {

        // The cast assumes the bound row is a ViewGroup. The listener is cleared before
        // super.onBindView so that the superclass binding starts from a Switch with no earlier
        // listener attached.
        ViewGroup group = (ViewGroup) view;
        clearListenerInViewGroup(group);

        super.onBindView(view);

        // The row layout must contain this id; without it findViewById returns null and setChecked
        // fails.
        SwitchCompat switchWidget = view.findViewById(R.id.custom_switch_item);

        // The widget shows the stored value; an unset value shows off.
        switchWidget.setChecked(getPersistedBoolean(false));

        // This listener is installed again on every bind and replaces any change listener set
        // elsewhere. Returning false rejects the change, and that holds for switching off as well
        // as on.
        this.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return checkAllConfiguration(preference.getContext());
            }
        });
    }

    /**
     * The search is depth-first. The break only stops the loop of the group that holds the match,
     * so enclosing groups keep scanning their later children.
     */
    private void clearListenerInViewGroup(ViewGroup vg) {
        if (vg == null) {
            return;
        }
        int numChild = vg.getChildCount();
        for (int index = 0; index < numChild; index++) {
            View v = vg.getChildAt(index);
            if (v instanceof Switch) {
                ((Switch) v).setOnCheckedChangeListener(null);
                break;
            } else if (v instanceof ViewGroup) {
                clearListenerInViewGroup((ViewGroup) v);
            }
        }
    }

    private boolean checkAllConfiguration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(SettingsFragment.KEY_DEVICE, context.getString(R.string.settings_car_shield_default_value));
        String mac = prefs.getString(SettingsFragment.KEY_MAC, context.getString(R.string.settings_mac_default_value));
        MyLog.i("Device: "+id, MyLog.INFORMATION);
        MyLog.i("Mac: "+mac, MyLog.INFORMATION);
        boolean res;
        String msg = null;
        // The device id is checked before the MAC, so when both are unset only the id message is
        // shown. A value equal to its resource default counts as unset.
        if (id.equals(context.getString(R.string.settings_car_shield_default_value))) {
            msg = context.getString(R.string.settings_check_id);
            res = false;
        } else if (mac.equals(context.getString(R.string.settings_mac_default_value))) {
            msg = context.getString(R.string.settings_check_mac);
            res = false;
        } else {
            res = true;
        }
        if(msg!=null){
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return res;
    }
}
