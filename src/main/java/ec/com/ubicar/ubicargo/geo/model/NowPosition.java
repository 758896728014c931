/*
 * Gets one current position and hands it, as a Position, to the PositionInterface given at
 * construction. getCurrentLocation starts a short-lived thread that only posts back to handler, so
 * getLocation runs on the constructing thread. There it registers GPS and network listeners and
 * starts a 10 s Timer. A live fix cancels the timer and removes both listeners. If the timer fires
 * first, GetLastLocation removes the listeners and delivers the newest last-known fix, or one
 * rebuilt from stored preferences. Both paths deliver through locationResult, and isLastLocation
 * tells currentLocationResult which path supplied the fix.
 */
package ec.com.ubicar.ubicargo.geo.model;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NowPosition {
    private static final String TAG = "NowPosition";
    /**
     * Set by getLocation and read later by GetLastLocation to choose which last-known fixes to
     * query. If isProviderEnabled throws, the flag keeps its value from the previous call.
     */
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Receives every delivered fix, from either listener or from the fallback task; getLocation
     * sets it, and the shown code always passes currentLocationResult.
     */
    private BluetoothController.LocationResult locationResult;
    private Context m_context;
    private LocationManager lm;
    private PositionInterface positionInterface;
    /**
     * Read once in the constructor from the default preferences key "id", falling back to
     * "undefined"; a later change to that preference is not picked up by this instance.
     */
    private String deviceId;
    private Timer timer;
    /**
     * True only when GetLastLocation supplied the fix and false when a live listener did;
     * currentLocationResult passes it to Position as the quota flag.
     */
    private boolean isLastLocation;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that built this object.
     */
    private Handler handler;

    /**
     * GPS listener. The first fix ends the whole request.
     */
    private LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "GPS location received");
            if(location==null)
                Log.e(TAG, "GPS location received is null");
            // Reset before delivering so a live fix is never marked as a fallback fix left over
            // from an earlier request.
            isLastLocation = false;
            // Cancelling the timer keeps GetLastLocation from delivering a second fix for the same
            // request.
            timer.cancel();
            locationResult.gotLocation(location);
            // Both listeners are removed, so at most one live fix is delivered per request even
            // when both providers were registered.
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Network listener, the mirror of the GPS one; whichever provider answers first removes the
     * other's listener too.
     */
    private LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "Network location received");
            if(location==null)
                Log.e(TAG, "Network location received is null");
            isLastLocation = false;
            timer.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Converts a delivered fix into a Position stamped with deviceId and the current battery
     * level, and passes it to positionInterface. The call can arrive on handler's thread for a
     * live fix or on the Timer thread for the fallback.
     */
    private BluetoothController.LocationResult currentLocationResult = new BluetoothController.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            if (location != null) {
                String posString = "Processing current position " + location.getLatitude() + " " + location.getLongitude();
                MyLog.i(TAG, posString, MyLog.INFORMATION);
                // The pattern gives day, month and year without separators, then hours and
                // minutes, formatted with Locale.US; it is used only for logging.
                String dateString = new SimpleDateFormat("ddMMyyyy HH:mm", Locale.US).format(location.getTime());
                MyLog.i(TAG, "Processing location time " + dateString, MyLog.INFORMATION);
                // Captured here because the flag marks whether this fix came from the last-known
                // or stored fallback rather than a live update.
                boolean quota = isLastLocation;
                Position position = new Position(deviceId, location, PositionProvider.getBatteryLevel(m_context), quota);
                positionInterface.onNowLocationUpdate(position);
            } else {
                // A null fix is only logged; positionInterface is not called, so the caller
                // receives nothing for this request.
                String status = m_context.getString(R.string.status_alarm_location_unknow);
                MyLog.i(TAG, status, MyLog.INFORMATION);
            }
        }
    };

    /**
     * Must run on a thread with a Looper, since the Handler created here is bound to it, and
     * getLocation later runs on that same thread.
     */
    public NowPosition(Context context, PositionInterface positionEvent) {
        m_context = context;
        handler = new Handler();
        positionInterface = positionEvent;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        deviceId = prefs.getString("id", "undefined");
    }

    /**
     * Returns immediately, and the result arrives later through positionInterface. The worker
     * thread does nothing but post to handler, so the try only covers creating and starting that
     * thread. Exceptions thrown inside getLocation are not caught here.
     */
    public void getCurrentLocation() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getLocation(m_context, currentLocationResult)) {
                                MyLog.i(TAG, "Geo-localization  OK ", MyLog.INFORMATION);
                            } else {
                                MyLog.i(TAG, "Geo-localization Error", MyLog.SEVERE);
                            }
                        }
                    });
                }
            };
            new Thread(runnable).start();
        } catch (Exception exception) {
            MyLog.i("The location could not be get " + exception.toString(), MyLog.SEVERE);
        }
    }

    /**
     * Returns false without registering anything when running on Android M or later with neither
     * fine nor coarse location granted, when no LocationManager is available, or when neither
     * provider is enabled. Otherwise it registers listeners, starts the fallback timer and returns
     * true. Holding just one of the two permissions is enough to proceed.
     */
    private boolean getLocation(Context context, BluetoothController.LocationResult result) {
        MyLog.i(TAG, "Getting Location ", MyLog.INFORMATION);
        locationResult = result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission( context,
                        Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return false;
        }

        // The LocationManager is fetched once and reused by later calls and by the listeners and
        // fallback task.
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            MyLog.i(TAG, "Location manager NULL or Location Service off", MyLog.SEVERE);
            return false;
        }
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            MyLog.e(TAG, "GPS provider disabled " + TAG, MyLog.SEVERE);
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            MyLog.e(TAG, "NET provider disabled " + TAG, MyLog.SEVERE);
        }
        //don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return false;

        // A minimum time and distance of 0 ask for every update; the first one received ends the
        // request anyway.
        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);

        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);

        // Each call cancels the previous Timer and creates a new one. Its task runs on the timer's
        // own thread, not on handler, and cancels the timer when it runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The delay is 10000 ms, so the fallback runs if no listener has produced a fix within 10
        // s.
        timer.schedule(new GetLastLocation(), 10000);
        return true;
    }

    /**
     * Fallback run on the Timer thread when no live fix arrived in time. It delivers exactly one
     * fix unless the permission check fails.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            MyLog.i(TAG, "Get last know location ", MyLog.INFORMATION);
            // Stops this timer thread. The listeners are removed next so that a late live fix is
            // not delivered as well.
            timer.cancel();
            // Set before any delivery so currentLocationResult marks whichever fix follows as a
            // fallback.
            isLastLocation = true;
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            // If the permissions have been revoked since the request, the task returns without
            // delivering, so no Position is produced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission( m_context, Manifest.permission.ACCESS_FINE_LOCATION ) !=
                            PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( m_context,
                            Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                return;
            }

            // Only providers found enabled when the request started are queried.
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                Log.e(TAG, "Get last location 1");
                if (gps_loc.getTime() > net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }

            Log.e(TAG, "Get last location 2");
            if (gps_loc != null) {
                Log.e(TAG, "Get last location 3");
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                Log.e(TAG, "Get last location 4");
                locationResult.gotLocation(net_loc);
                return;
            }
            MyLog.e(TAG, "Get last location 5", MyLog.INFORMATION);

            // Last resort when neither provider has a last-known fix: a Location is rebuilt from
            // string values in the private "App_location" preferences, using the defaults shown
            // for missing keys. Each stored value must be a numeric string, because it is parsed
            // with parseDouble, parseFloat or parseLong.
            SharedPreferences prefs = m_context.getSharedPreferences("App_location", Context.MODE_PRIVATE);
            String storedLatitude = prefs.getString("LOCATION_LAT", "-0.147490");
            String storedLongitude = prefs.getString("LOCATION_LON", "-78.5");
            // The stored provider is only logged; the rebuilt Location is always created with the
            // network provider name.
            String storedProvider = prefs.getString("LOCATION_PROVIDER", "network");
            String storedTime = prefs.getString("LOCATION_TIME", null);
            String storedAltitude = prefs.getString("LOCATION_ALTITUD", "0");
            String storedSpeed = prefs.getString("LOCATION_SPEED", "0");
            String storedBearing = prefs.getString("LOCATION_BEARING", "0");
            String storedAccuracy = prefs.getString("LOCATION_ACURRANCY", "0");
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(storedLatitude));
            location.setLongitude(Double.parseDouble(storedLongitude));

            // With no stored time, the rebuilt fix is stamped with the current time.
            if (storedTime != null) {
                location.setTime(Long.parseLong(storedTime));
            } else {
                location.setTime(System.currentTimeMillis());
            }

            location.setAltitude(Double.parseDouble(storedAltitude));
            location.setSpeed(Float.parseFloat(storedSpeed));
            location.setBearing(Float.parseFloat(storedBearing));
            location.setAccuracy(Float.parseFloat(storedAccuracy));

            Log.e(TAG, "Last lat: " + storedLatitude);
            Log.e(TAG, "Last lon: " + storedLongitude);
            Log.e(TAG, "Last pro: " + storedProvider);
            Log.e(TAG, "Last time: " + storedTime);
            Log.e(TAG, "Last altitud: " + storedAltitude);
            Log.e(TAG, "Last speed: " + storedSpeed);
            Log.e(TAG, "Last bearing: " + storedBearing);
            Log.e(TAG, "Last accurrancy: " + storedAccuracy);

            // Delivered with isLastLocation already true, so the resulting Position carries the
            // quota flag.
            locationResult.gotLocation(location);
        }
    }
}
