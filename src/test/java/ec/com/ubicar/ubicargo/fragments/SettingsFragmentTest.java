/*
 * Drives SettingsFragment inside SettingsActivity without dialogs. enter calls a preference's
 * change listener and stores the text only if the listener accepts it, and clickStatus clicks the
 * first list row, the status switch, and returns its switch view. Valid id, url and mac plus
 * granted permissions let the switch start TrackingService and lock the id field, and a second
 * click turns tracking off. A default id, bad values and a permission denial each leave status
 * false and start no service.
 */
package ec.com.ubicar.ubicargo.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.activities.SettingsActivity;
import ec.com.ubicar.ubicargo.geo.TrackingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment sits in the activity's android.R.id.content container. Idling the looper
        // lets its pending view and preference work finish.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ShadowLooper.idleMainLooper();
    }

    /**
     * What the preference's dialog does with the text entered: stores it if the listener agrees.
     */
    private boolean enter(String key, String value) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        // The listener both validates and shows the error toasts that
        // badValuesAreRefusedWithTheirToasts reads.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted) {
            preference.setText(value);
        }
        return accepted;
    }

    /**
     * populateItems is needed so getChildAt(0) returns a real row view after the click, and the
     * switch found in it reports the current checked state.
     */
    private SwitchCompat clickStatus() {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(0).findViewById(R.id.custom_switch_item);
    }

    @Test
    public void configuredSwitchStartsTrackingAndLocksSettings() {
        // The permissions are granted up front so the switch can start tracking at once, without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(enter("id", "ABC123"));
        assertTrue(enter("url", "http://127.0.0.1:5055/"));
        assertTrue(enter("mac", "00:11:22:AA:BB:CC"));
        assertEquals("ABC123", fragment.findPreference("id").getSummary());

        assertTrue(clickStatus().isChecked());

        assertTrue(preferences.getBoolean("status", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        // While tracking runs, id is locked but status stays enabled, so it can still be switched
        // off.
        assertFalse(fragment.findPreference("id").isEnabled());
        assertTrue(fragment.findPreference("status").isEnabled());

        // The same row clicked again unchecks the switch and stores status=false.
        assertFalse(clickStatus().isChecked());
        assertFalse(preferences.getBoolean("status", true));
    }

    @Test
    public void switchIsRefusedWhileIdIsTheDefault() {
        // Only mac is set, so id keeps its default and the switch is refused with the check-id
        // toast.
        enter("mac", "00:11:22:AA:BB:CC");
        clickStatus();

        assertFalse(preferences.getBoolean("status", false));
        assertEquals(app.getString(R.string.settings_check_id), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void badValuesAreRefusedWithTheirToasts() {
        // A MAC missing its sixth byte is refused with the invalid-MAC toast.
        assertFalse(enter("mac", "00:11:22:AA:BB"));
        assertEquals(app.getString(R.string.error_msg_invalid_mac), ShadowToast.getTextOfLatestToast());
        assertTrue(enter("temperatureMin", "10"));
        // A maximum of 10 equal to the minimum of 10 is refused, and the toast names
        // "temperatura".
        assertFalse(enter("temperature", "10"));
        assertEquals(app.getString(R.string.error_msg_invalid_max_value, "temperatura"), ShadowToast.getTextOfLatestToast());
        assertFalse(enter("id", "abc123"));

        // Refused values are never written, so mac and temperature still hold their defaults.
        assertEquals(app.getString(R.string.settings_mac_default_value), preferences.getString("mac", null));
        assertEquals(app.getString(R.string.settings_temp_default_value), preferences.getString("temperature", null));
    }

    @Test
    public void deniedPermissionsLeaveStatusOff() {
        enter("id", "ABC123");
        enter("mac", "00:11:22:AA:BB:CC");
        // No permission was granted, so the click leads to a request that is then answered with a
        // denial under code 2.
        clickStatus();
        fragment.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(preferences.getBoolean("status", true));
        assertFalse(((TwoStatePreference) fragment.findPreference("status")).isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
