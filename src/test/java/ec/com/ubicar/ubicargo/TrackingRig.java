/*
 * Sets up one Robolectric tracking scenario: a SensorDeviceStub with a fixed MAC and a chosen
 * firmware, a TrackingServerStub, preferences that point the app at both with tracking switched
 * on, granted location and storage permissions, Bluetooth on and the GPS provider enabled. The
 * intended order is to construct, call startService, then call giveFix, and to finish with close.
 * giveFix only works once the started service has registered a GPS listener. close destroys the
 * service only if startService ran, then clears the device class's shared state and stops the
 * server, so the next test starts empty.
 */
package ec.com.ubicar.ubicargo;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import ec.com.ubicar.stubs.SensorDeviceStub;
import ec.com.ubicar.stubs.TrackingServerStub;
import ec.com.ubicar.ubicargo.geo.TrackingService;
import ec.com.ubicar.ubicargo.receivers.AutostartReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A configured truck: settings, the sensor device and tracking server stand-ins, location on.
 */
public class TrackingRig {

    /**
     * Tests reuse MAC and ID to build file names such as ID + "_DB.txt" and to match frames such
     * as ">BTK;7;ABC123;".
     */
    public static final String MAC = "00:11:22:AA:BB:CC";
    public static final String ID = "ABC123";

    public final Application app = RuntimeEnvironment.getApplication();
    public final TrackingServerStub server;
    public final SensorDeviceStub device;
    /**
     * Stays null until startService runs, which is why close checks it.
     */
    private ServiceController<TrackingService> service;

    public TrackingRig() throws Exception {
        // Firmware "7" is what TrackingServiceTest expects to see in the first ">BTK;7;" frame.
        this("7");
    }

    public TrackingRig(String firmware) throws Exception {
        device = new SensorDeviceStub(MAC, firmware);
        server = new TrackingServerStub(0, false);
        // commit writes the preferences synchronously, so the service reads id, mac, url and
        // status=true as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("id", ID).putString("mac", MAC).putString("url", server.url())
                .putBoolean("status", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationManager().setLocationEnabled(true);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Looks the LocationManager up on every call and returns its Robolectric shadow, which giveFix
     * uses both to wait for listeners and to push locations.
     */
    public ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Sends START_SERVICE to AutostartReceiver and runs the service it starts.
     */
    public TrackingService startService() throws Exception {
        // The broadcast goes explicitly to AutostartReceiver, and Wait.run(50) turns the main
        // looper so the receiver runs and asks for the service.
        app.sendBroadcast(new Intent(app, AutostartReceiver.class).setAction(AppConstants.START_SERVICE_ACTION));
        Wait.run(50);
        // Robolectric only records startService intents and runs no service, so the recorded
        // intent is checked and then driven by hand through create and startCommand with flags 0
        // and startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Gives the pending position request a live GPS fix.
     */
    public void giveFix(double latitude, double longitude) throws Exception {
        // simulateLocation only reaches listeners that are already registered, so this waits, up
        // to Wait's 20 s limit, until the service has requested GPS updates.
        Wait.until("a location request", () -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locationManager().simulateLocation(location);
        // Turns the looper for 100 ms so the listener callback and any work it posts run before
        // the caller continues.
        Wait.run(100);
    }

    public void close() {
        if (service != null) {
            service.destroy();
        }
        // reset is static, so it clears device state shared across instances, including devices a
        // test built itself.
        SensorDeviceStub.reset();
        server.stop();
    }
}
