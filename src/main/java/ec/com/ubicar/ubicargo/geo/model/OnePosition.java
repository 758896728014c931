/*
 * Gets one position and sends it as an sos alarm request together with temperature and humidity
 * readings, reporting the outcome in a toast. Acquisition follows the same pattern as NowPosition.
 * getCurrentLocation posts getLocation to handler's thread, which registers GPS and network
 * listeners and schedules a GetLastLocation fallback on a Timer. The first live fix cancels the
 * timer and removes both listeners; otherwise the fallback delivers the newer last-known fix, or
 * null. currentLocationResult turns a fix into a request through ProtocolFormatter and
 * RequestManager, and turns null into an unknown-location toast.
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
import android.widget.Toast;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.communication.ProtocolFormatter;
import ec.com.ubicar.ubicargo.communication.RequestManager;
import ec.com.ubicar.ubicargo.data.SensorData;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class OnePosition {

    /**
     * Alarm type passed to ProtocolFormatter.formatRequest for every request this class sends.
     */
    private static final String ALARM_SOS = "sos";
    private static final String TAG = "OnePosition";
    /**
     * Written by getLocation and read by GetLastLocation to decide which providers' last-known
     * fixes to query.
     */
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    private Timer timer;
    private BluetoothController.LocationResult locationResult;
    private Context m_context;
    private LocationManager lm;
    /**
     * Kept as the strings supplied at construction and parsed only when a fix is sent.
     */
    private String humidity;
    private String temperature;
    private Handler handler;

    /**
     * The first live fix from either provider cancels the fallback timer and unregisters both
     * listeners, so only one fix is delivered per request.
     */
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Sends the fix as an alarm, reading the device id and target url from the default
     * preferences; both default to null when unset.
     */
    private BluetoothController.LocationResult currentLocationResult = new BluetoothController.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(m_context);
            if (location != null) {
                String status = "Preparing to send an alarm";
                MyLog.i(TAG, status, MyLog.INFORMATION);
                Position position = new Position(sharedPreferences.getString("id", null), location, PositionProvider.getBatteryLevel(m_context));
                // Both values are parsed in one try. If temperature fails to parse, humidity is
                // skipped as well; for example, a temperature of "n/a" throws before setHumidity
                // runs, and the position is sent with neither value. A null string also throws in
                // parseDouble, so a missing reading is handled the same way.
                try {
                    MyLog.i(TAG + " Temp " + temperature, MyLog.INFORMATION);
                    MyLog.i(TAG + " Hum " + humidity, MyLog.INFORMATION);
                    position.setTemperature(Double.parseDouble(temperature));
                    position.setHumidity(Double.parseDouble(humidity));
                } catch (Exception ex) {
                    MyLog.i(TAG + "Error conversion: " + ex.toString(), MyLog.SEVERE);
                }
                // The request is built from the stored url, the position and the sos alarm type,
                // then sent asynchronously; onComplete reports only success or failure.
                String request =
                        ProtocolFormatter.formatRequest(sharedPreferences.getString("url", null), position, ALARM_SOS);
                RequestManager.sendRequestAsync(request, new RequestManager.RequestHandler() {
                    @Override
                    public void onComplete(boolean success) {
                        // The url is re-read so the failure log names the address that was used.
                        String url = sharedPreferences.getString("url", null);
                        if (success) {
                            String status = m_context.getString(R.string.status_send_success);
                            MyLog.e(TAG, status, MyLog.INFORMATION);
                            Toast.makeText(m_context, R.string.status_send_success, Toast.LENGTH_SHORT).show();
                        } else {
                            String status = m_context.getString(R.string.status_send_fail) + " " + url;
                            MyLog.i(TAG, status, MyLog.INFORMATION);
                            Toast.makeText(m_context, R.string.status_send_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                String status = m_context.getString(R.string.status_alarm_location_unknow);
                MyLog.i(TAG, status, MyLog.INFORMATION);
                // The fallback reports from the Timer thread, which has no Looper for a toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(m_context, R.string.status_alarm_location_unknow, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };


    /**
     * Copies the current temperature and humidity from sensorData at construction, so later sensor
     * changes are not reflected. Must run on a thread with a Looper, because the Handler is bound
     * to it.
     */
    public OnePosition(Context context, SensorData sensorData){
        m_context = context;
        this.temperature = sensorData.getCurrentTemp();
        this.humidity = sensorData.getCurrentHum();
        this.handler = new Handler();
    }


    /**
     * Same as the SensorData constructor, but takes the readings directly as strings.
     */
    public OnePosition(Context context, String temp, String hum) {
        m_context = context;
        this.temperature = temp;
        this.humidity = hum;
        this.handler = new Handler();
    }

    /**
     * Returns at once. The started thread only posts back to handler, so getLocation and the
     * listener registration run on handler's thread, and the try covers only starting that thread.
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
                                MyLog.i(TAG, "Geolocalización  OK ", MyLog.INFORMATION);
                            } else {
                                MyLog.i(TAG, "Geolocalización Error", MyLog.SEVERE);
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
     * Returns false when, on Android M or later, neither fine nor coarse location is granted, when
     * no LocationManager exists, or when both providers are disabled. Otherwise it registers
     * listeners, schedules the fallback and returns true.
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

        // The LocationManager is cached, so repeated requests reuse it.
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

        if (gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if (network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        // Each call cancels the previous Timer and creates a new one. The fallback waits 25 s,
        // longer than the 10 s used in NowPosition, and cancels the timer when it runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new GetLastLocation(), 25000);
        return true;
    }

    /**
     * Fallback on the Timer thread. Unlike NowPosition it has no stored-location step, and it ends
     * by delivering null so the user still sees a result.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Cancels the timer and unregisters both listeners so that a late live fix cannot
            // trigger a second alarm.
            timer.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc = null, gps_loc = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission( m_context, Manifest.permission.ACCESS_FINE_LOCATION ) !=
                            PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission( m_context,
                            Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                // If permissions have been revoked, nothing is delivered, so neither a request nor
                // a toast follows.
                return;
            }

            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            //if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                if (gps_loc.getTime() > net_loc.getTime()) {
                    locationResult.gotLocation(gps_loc);
                } else {
                    locationResult.gotLocation(net_loc);
                }
                return;
            }
            if (gps_loc != null) {
                locationResult.gotLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                locationResult.gotLocation(net_loc);
                return;
            }
            // Null reaches currentLocationResult's else branch, which posts the unknown-location
            // toast to handler's thread.
            locationResult.gotLocation(null);
        }
    }
}
