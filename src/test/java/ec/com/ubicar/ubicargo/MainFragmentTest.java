/*
 * Checks the main screen's sensor panel, SOS button and files menu entry against broadcasts and a
 * test rig. Each test first stores temperature and humidity limits in preferences, then opens the
 * activity. Readings arrive as DATA_ACTION broadcasts followed by a main looper idle, so each
 * assertion sees the screen after the receiver has run. SOS tests click the button, feed a fix
 * through the rig, wait for the result toast and then inspect the query parameters the rig's
 * server recorded.
 */
package ec.com.ubicar.ubicargo;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.TextView;

import ec.com.ubicar.ubicargo.activities.FilesActivity;
import ec.com.ubicar.ubicargo.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * Gives the application, the recorded server requests and the location manager; a new rig is
     * built for every test and closed after it.
     */
    private TrackingRig rig;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView temperature;
    private TextView humidity;
    private Button sos;

    @Before
    public void setUp() throws Exception {
        rig = new TrackingRig();
        // Limits of 10 to 30 for temperature and 20 to 80 for humidity; commit rather than apply,
        // so they are stored before open reads them.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("temperature", "30").putString("temperatureMin", "10")
                .putString("humidity", "80").putString("humidityMin", "20").commit();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void open() {
        // setup runs the activity through resume, so the screen is live before the first
        // broadcast.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        temperature = activity.findViewById(R.id.tempe_value_text);
        humidity = activity.findViewById(R.id.hum_value_text);
        sos = activity.findViewById(R.id.btnSOS);
    }

    private void data(String temperature, String humidity) {
        // Readings go as strings with two decimals, and FIRMWARE 7 is what the title shows as
        // Firm. V7.
        rig.app.sendBroadcast(new Intent(AppConstants.DATA_ACTION)
                .putExtra("TEMPERATURE", temperature).putExtra("HUMIDITY", humidity).putExtra("FIRMWARE", "7"));
        // Delivers the broadcast and runs what it posts before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    @Test
    public void readingsShowWithThresholdColours() {
        open();
        // SOS stays disabled until the first reading arrives.
        assertFalse(sos.isEnabled());
        data("23.50", "60.00");

        assertTrue(sos.isEnabled());
        // 23.50 is shown with one decimal and the degree sign.
        assertEquals("23.5 \u00B0C", temperature.getText().toString());
        assertEquals("60.0 %", humidity.getText().toString());
        // Both readings lie inside their limits, so both get value_ok.
        assertEquals(color(R.color.value_ok), temperature.getCurrentTextColor());
        assertEquals(color(R.color.value_ok), humidity.getCurrentTextColor());
        TextView title = activity.findViewById(R.id.sensor_title);
        // The title must hold the sensor name at the start and the firmware from the broadcast at
        // the end.
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Sensor 1: ABC123") && title.getText().toString().endsWith("Firm. V7"));
        assertEquals(activity.getString(R.string.settings_status_on_summary),
                ((TextView) activity.findViewById(R.id.service_status_text)).getText().toString());

        // A dialog over the screen pauses it without stopping it.
        controller.pause().resume();
        // A reading after pause and resume still updates the screen, so a pause alone does not
        // stop the updates.
        data("24.50", "61.00");
        assertEquals("24.5 \u00B0C", temperature.getText().toString());
    }

    @Test
    public void limitsAndStatusChangeTheReadings() {
        open();
        // 31 is above the maximum of 30 and 15 is below the minimum of 20, which gives the over
        // and under colours.
        data("31.00", "15.00");
        assertEquals(color(R.color.value_over_limit), temperature.getCurrentTextColor());
        assertEquals(color(R.color.color_humidity_under_limit), humidity.getCurrentTextColor());
        // 29 and 73 are inside the limits but nearer the maximums than 23.5 and 60, and they get
        // the on-limit and medium colours.
        data("29.00", "73.00");
        assertEquals(color(R.color.value_on_limit), temperature.getCurrentTextColor());
        assertEquals(color(R.color.value_medium), humidity.getCurrentTextColor());

        // A status-off broadcast disables SOS and puts the default text back.
        rig.app.sendBroadcast(new Intent(AppConstants.STATUS_ACTION).putExtra("STATUS", false));
        ShadowLooper.idleMainLooper();
        assertFalse(sos.isEnabled());
        assertEquals(activity.getString(R.string.default_temperature_value), temperature.getText().toString());
    }

    @Test
    public void sosSendsAnAlarmWithPositionAndReadings() throws Exception {
        open();
        data("23.50", "60.00");
        // The click asks for a location, and giveFix answers it with latitude -0.18 and longitude
        // -78.48.
        sos.performClick();
        rig.giveFix(-0.18, -78.48);
        // The request completes off the main thread, so the test waits for the success toast
        // before reading the server.
        Wait.until("the success toast", () -> ShadowToast.showedToast(activity.getString(R.string.status_send_success)));

        // The first recorded request is the alarm, as query parameters by name.
        Map<String, String> alarm = rig.server.requests().get(0);
        assertEquals("sos", alarm.get("alarm"));
        assertEquals("-0.18", alarm.get("lat"));
        // Temperature and humidity come from the last reading, sent as 23.5 and 60.0 after the
        // 23.50 and 60.00 strings are parsed.
        assertEquals("23.5", alarm.get("temperature"));
        assertEquals("60.0", alarm.get("humidity"));
        assertEquals(TrackingRig.ID, alarm.get("id"));
    }

    @Test
    public void sosWithStatusOffSendsNothing() throws Exception {
        // With status false the service counts as off, so SOS must do nothing but show the
        // status-off toast.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("status", false).commit();
        open();
        data("23.50", "60.00");
        sos.performClick();
        // Gives any stray request time to appear before the test asserts that none did.
        Wait.run(300);

        assertEquals(activity.getString(R.string.settings_status_off_summary), ShadowToast.getTextOfLatestToast());
        // No location listener was registered, so no fix was asked for.
        assertTrue(rig.locationManager().getLocationUpdateListeners().isEmpty());
        assertTrue(rig.server.requests().isEmpty());
    }

    @Test
    public void unreachableServerGivesTheFailureToast() throws Exception {
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("url", "http://127.0.0.1:1/").commit();
        open();
        data("23.50", "60.00");
        sos.performClick();
        rig.giveFix(-0.18, -78.48);
        Wait.until("the failure toast", () -> ShadowToast.showedToast(activity.getString(R.string.status_send_fail)));
    }

    @Test
    public void sosWithoutAnyFixReportsUnknownLocation() throws Exception {
        open();
        data("23.50", "60.00");
        sos.performClick();
        // Waits until the activity has asked for a location, then lets a long wait pass with no
        // fix given.
        Wait.until("a location request", () -> !rig.locationManager().getLocationUpdateListeners().isEmpty());
        Wait.run(25000);
        Wait.until("the unknown location toast", () -> ShadowToast.showedToast(activity.getString(R.string.status_alarm_location_unknow)));

        // Without a position no alarm is sent.
        assertTrue(rig.server.requests().isEmpty());
    }

    @Test
    public void filesOpensOnlyWithLiveDataAfterTheSyncWait() {
        open();
        // Drains the activities started at launch, so the later check sees only what the menu
        // opened.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // The permission request and the location settings opened at the start.
        }
        shadowOf(activity).clickMenuItem(R.id.files);
        // Before any reading the files entry only shows the pairing message.
        assertEquals(activity.getString(R.string.main_msg_waiting_bt_paring), ShadowToast.getTextOfLatestToast());
        data("23.50", "60.00");
        shadowOf(activity).clickMenuItem(R.id.files);
        // With live data but too soon after it, the entry shows the sync message and opens
        // nothing.
        assertEquals(activity.getString(R.string.main_msg_waiting_bt_sync), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Twelve simulated seconds on the main looper, long enough for the sync wait to end.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(12));
        shadowOf(activity).clickMenuItem(R.id.files);
        // After the wait, the same menu click opens FilesActivity.
        assertEquals(FilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
