/*
 * Runs TrackingService end to end through a fresh TrackingRig per test. Device readings combined
 * with GPS fixes become requests to the server and registers saved on the device. A backup file of
 * registers is sent line by line and then deleted. Readings out of range with event "1" send an
 * sos alarm that StatusActivity lists. Other cases cover firmware that is not a number, a
 * sensor-failure frame, and reconnecting after a failed first connect.
 */
package ec.com.ubicar.ubicargo.geo;

import ec.com.ubicar.stubs.SensorDeviceStub;
import ec.com.ubicar.stubs.ShadowSensorDevice;
import ec.com.ubicar.ubicargo.TrackingRig;
import ec.com.ubicar.ubicargo.Wait;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.activities.MainActivity;
import ec.com.ubicar.ubicargo.activities.StatusActivity;
import ec.com.ubicar.ubicargo.utils.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowSensorDevice links the service's device class to rig.device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorDevice.class)
public class TrackingServiceTest {

    private TrackingRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new TrackingRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void readingsAndFixReachDeviceAndServer() throws Exception {
        rig.startService();
        Wait.until(">BTK", () -> !rig.device.received().isEmpty());
        // A reading of "--.--" arriving before any fix must not produce a request, and the final
        // count of 1 checks this.
        rig.device.sendReading("--.--", "--.--");
        Wait.run(300);
        rig.giveFix(-0.18, -78.48);

        rig.device.sendReading("23.50", "60.00");
        Wait.until("one request", () -> rig.server.requests().size() == 1);
        Wait.until(">SV", () -> !rig.device.savedRegisters().isEmpty());
        // The second reading after the fix must lead to a >VAK frame.
        rig.device.sendReading("23.50", "60.00");
        Wait.until(">VAK", () -> rig.device.received().stream().anyMatch(f -> f.startsWith(">VAK;")));

        Map<String, String> request = rig.server.requests().get(0);
        assertEquals(TrackingRig.ID, request.get("id"));
        assertEquals("-0.18", request.get("lat"));
        assertEquals("-78.48", request.get("lon"));
        // "23.50" and "60.00" reach the server as 23.5 and 60.0, printed as double values.
        assertEquals("23.5", request.get("temperature"));
        assertEquals("60.0", request.get("humidity"));
        List<String> frames = rig.device.received();
        assertTrue(frames.get(0), frames.get(0).startsWith(">BTK;7;" + TrackingRig.ID + ";"));
        String register = rig.device.savedRegisters().get(0);
        // A saved register has the same nine fields as a file line, with coordinates at five
        // decimals, so -0.18 becomes -0.18000.
        assertEquals(register, 9, register.split(";").length);
        assertTrue(register, register.contains("-0.18000;-78.48000"));
        Wait.run(300);
        // After 300 ms more there is still only one request, although two readings arrived after
        // the fix.
        assertEquals(1, rig.server.requests().size());
    }

    @Test
    public void registerFileLinesGoToServerAndFileIsDeleted() throws Exception {
        File dbFile = new File(DataUtils.getFullPathBackupDirectory() + TrackingRig.ID + "_DB.txt");
        dbFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(dbFile)) {
            // The second line has a tenth field, "extra".
            writer.write("1;-0.10000;-78.40000;16122026;10:15;G;80;4.50;70.00\n"
                    + "2;-0.20000;-78.50000;16122026;10:20;N;79;5.00;71.00;extra\n"
                    + "3;-0.30000;-78.60000;16122026;10:25;G;78;5.50;72.00\n");
        }
        rig.startService();
        rig.giveFix(-0.18, -78.48);
        for (int i = 0; i < 4; i++) {
            rig.device.sendReading("5.00", "70.00");
        }
        Wait.until("the file to be deleted", () -> !dbFile.exists());

        List<Map<String, String>> requests = rig.server.awaitRequests(3, 5000);
        assertEquals(3, requests.size());
        List<String> fromFile = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (!request.get("lat").equals("-0.18")) {
                fromFile.add(request.get("id") + " " + request.get("lat") + " " + request.get("temperature"));
            }
        }
        assertEquals(Arrays.asList("ABC123 -0.1 4.5", "ABC123 -0.3 5.5"), fromFile);
    }

    @Test
    public void readingsBeyondLimitsRaiseAnSosAlarm() throws Exception {
        // The "event" preference is set to "1" before the service starts, so the service reads it
        // from the start.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("event", "1").commit();
        rig.startService();
        rig.giveFix(-0.18, -78.48);
        for (int i = 0; i < 11; i++) {
            rig.device.sendReading("45.00", "60.00");
        }
        // A second fix follows the eleven readings at 45.00, and the alarm must carry its
        // latitude, -0.19, rather than the first one.
        rig.giveFix(-0.19, -78.49);

        Map<String, String> alarm = rig.server.awaitRequests(2, 5000).get(1);
        assertEquals("sos", alarm.get("alarm"));
        assertEquals("45.0", alarm.get("temperature"));
        assertEquals("-0.19", alarm.get("lat"));
        // The message list is StatusActivity's first content child, and the alarm note must be its
        // last item.
        ListView messages = (ListView) ((ViewGroup) Robolectric.buildActivity(StatusActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        Adapter adapter = messages.getAdapter();
        assertEquals("Envio alarma sensor 1", adapter.getItem(adapter.getCount() - 1));
    }

    @Test
    public void nonNumericFirmwareGetsNoBtk() throws Exception {
        // The default rig is closed first, which resets the device state and stops its server
        // before a rig with firmware "X1" is built.
        rig.close();
        rig = new TrackingRig("X1");
        rig.startService();
        rig.giveFix(-0.18, -78.48);
        rig.device.sendReading("23.50", "60.00");
        Wait.until(">SV", () -> !rig.device.savedRegisters().isEmpty());

        // With firmware "X1", the first frame the device gets is >SV, not >BTK.
        assertTrue(rig.device.received().get(0).startsWith(">SV;"));
    }

    @Test
    public void sensorFailureResetsTheMainScreen() throws Exception {
        rig.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A bare ">SER;" frame must show the failure toast and put the temperature field back to
        // its default text.
        rig.device.sendFrame(">SER;");
        Wait.until("the sensor failure toast", () -> ShadowToast.showedToast("FALLA EN EL SENSOR"));

        TextView temperature = activity.findViewById(R.id.tempe_value_text);
        assertEquals(activity.getString(R.string.default_temperature_value), temperature.getText().toString());
    }

    @Test
    public void failedConnectRetriesAfterFiveSeconds() throws Exception {
        File dbFile = new File(DataUtils.getFullPathBackupDirectory() + TrackingRig.ID + "_DB.txt");
        dbFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(dbFile)) {
            // This line leaves the seventh field empty.
            writer.write("1;-0.10000;-78.40000;16122026;10:15;G;;4.50;70.00\n");
        }
        // After reset there is no device at the MAC, so the service's first connect fails.
        SensorDeviceStub.reset();
        rig.startService();
        Wait.run(300);
        SensorDeviceStub device = new SensorDeviceStub(TrackingRig.MAC, "7");
        // The device exists again, and moving the looper's clock 5 s ahead lets the delayed retry
        // run, which this device must then see as a >BTK frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Wait.until(">BTK", () -> !device.received().isEmpty());
    }
}
