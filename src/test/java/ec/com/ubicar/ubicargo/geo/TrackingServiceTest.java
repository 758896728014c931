package ec.com.ubicar.ubicargo.geo;

import ec.com.ubicar.stubs.ShadowSensorDevice;
import ec.com.ubicar.ubicargo.TrackingRig;
import ec.com.ubicar.ubicargo.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        rig.giveFix(-0.18, -78.48);

        rig.device.sendReading("23.50", "60.00");
        Wait.until("one request", () -> rig.server.requests().size() == 1);
        Wait.until(">SV", () -> !rig.device.savedRegisters().isEmpty());
        rig.device.sendReading("23.50", "60.00");
        Wait.until(">VAK", () -> rig.device.received().stream().anyMatch(f -> f.startsWith(">VAK;")));

        Map<String, String> request = rig.server.requests().get(0);
        assertEquals(TrackingRig.ID, request.get("id"));
        assertEquals("-0.18", request.get("lat"));
        assertEquals("-78.48", request.get("lon"));
        assertEquals("23.5", request.get("temperature"));
        assertEquals("60.0", request.get("humidity"));
        List<String> frames = rig.device.received();
        assertTrue(frames.get(0), frames.get(0).startsWith(">BTK;7;" + TrackingRig.ID + ";"));
        String register = rig.device.savedRegisters().get(0);
        assertEquals(register, 9, register.split(";").length);
        assertTrue(register, register.contains("-0.18000;-78.48000"));
        Wait.run(300);
        assertEquals(1, rig.server.requests().size());
    }
}
