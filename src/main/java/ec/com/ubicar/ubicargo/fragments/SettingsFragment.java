/*
 * Settings screen built from R.xml.preferences, with validation and control of the tracking
 * service. In onCreate it writes the XML defaults, shows each stored value as its summary, and
 * attaches change listeners that reject bad input with a toast. While the fragment is resumed,
 * onSharedPreferenceChanged refreshes summaries and starts or stops tracking when the status key
 * flips. Starting checks runtime location and storage permissions first; if any are missing it
 * requests them and resumes in onRequestPermissionsResult. A successful start locks the editable
 * fields and broadcasts a start action to AutostartReceiver unless TrackingService is already
 * running; stopping broadcasts a stop action, unlocks the fields and stores status false.
 */
package ec.com.ubicar.ubicargo.fragments;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.geo.TrackingService;
import ec.com.ubicar.ubicargo.receivers.AutostartReceiver;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Provides functionalities for managing the application configuration.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys must match the keys in R.xml.preferences, because findPreference returns null for
     * an unknown key and every call below dereferences the result. CustomSwitchPreference also
     * reads KEY_DEVICE and KEY_MAC.
     */
    public static final String KEY_DEVICE = "id";
    public static final String KEY_URL = "url";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_TEMPERATURE_MIN = "temperatureMin";
    public static final String KEY_HUMIDITY = "humidity";
    public static final String KEY_HUMIDITY_MIN = "humidityMin";
    public static final String KEY_MAC = "mac";
    public static final String KEY_EVENT = "event";
    public static final String KEY_REGISTER = "register";
    public static final String KEY_STATUS = "status";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_ANGLE = "angle";
    public static final String KEY_PROVIDER = "provider";

    /**
     * The request code sent with requestPermissions. onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 2;

    private static final String TAG = "SettingsFragment";
    /**
     * Assigned in onCreate before initPreferences, and shared by the validators, the summaries and
     * the start and stop paths.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field must be set and the XML added before initPreferences and the findPreference
        // calls below run.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addPreferencesFromResource(R.xml.preferences);

        initPreferences();

        //Sets a validating listener for each editable preference
        findPreference(KEY_DEVICE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false from any of these listeners rejects the edit, and the value is
                // not stored. A null value is rejected without a toast.
                return newValue != null && validateKeyDevice(newValue.toString());
            }
        });

        findPreference(KEY_URL).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateServerURL(newValue.toString());
            }
        });
        findPreference(KEY_TEMPERATURE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The range check runs first and short-circuits. For example, 60 fails the 0 to 50
                // range and only the range toast appears. A value of 30 with a stored minimum of
                // 10 passes both checks.
                return newValue != null && validateMinMaxTemperature(newValue.toString()) &&
                        validateMaxValue(newValue.toString(), KEY_TEMPERATURE);
            }
        });

        findPreference(KEY_HUMIDITY).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateMinMaxHumidity(newValue.toString()) &&
                        validateMaxValue(newValue.toString(), KEY_HUMIDITY);
            }
        });

        findPreference(KEY_TEMPERATURE_MIN).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The minimum must also be below the stored maximum. A minimum of 40 against a
                // stored maximum of 30 passes the range check but fails here.
                return newValue != null && validateMinMaxTemperature(newValue.toString()) &&
                    validateMinValue(newValue.toString(), KEY_TEMPERATURE_MIN);
            }
        });

        findPreference(KEY_HUMIDITY_MIN).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateMinMaxHumidity(newValue.toString()) &&
                        validateMinValue(newValue.toString(), KEY_HUMIDITY_MIN);
            }
        });

        findPreference(KEY_EVENT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateMinMaxSampling(newValue.toString());
            }
        });

        findPreference(KEY_MAC).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateMAC(newValue.toString());
            }
        });

        findPreference(KEY_REGISTER).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return newValue != null && validateMinMaxRegister(newValue.toString());
            }
        });

        // If tracking was left on, opening the screen runs the start path again, which can show
        // the permission prompt.
        if (sharedPreferences.getBoolean(KEY_STATUS, false)) {
            startTrackingService(true, false);
        }
    }

    /**
     * Determines if the specified service class is running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // The service counts as running when any running service's class name equals the given
        // class's name. A null ActivityManager is treated as not running.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *Initializes the values for configuration.
     */
    private void initPreferences() {
        // With readAgain false, the XML defaults are written only for keys that have no stored
        // value, and only if defaults have not been applied before. This runs ahead of the
        // contains checks so defaulted keys also get summaries.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

        // A key with no stored value keeps the summary given in the XML.
        if (sharedPreferences.contains(KEY_DEVICE)) {
            findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, null));
        }
        if (sharedPreferences.contains(KEY_URL)) {
            findPreference(KEY_URL).setSummary(sharedPreferences.getString(KEY_URL, null));
        }
        if(sharedPreferences.contains(KEY_MAC)){
            findPreference(KEY_MAC).setSummary(sharedPreferences.getString(KEY_MAC,null));
        }
        if (sharedPreferences.contains(KEY_TEMPERATURE)) {
            findPreference(KEY_TEMPERATURE).setSummary(sharedPreferences.getString(KEY_TEMPERATURE, null));
        }
        if (sharedPreferences.contains(KEY_TEMPERATURE_MIN)) {
            findPreference(KEY_TEMPERATURE_MIN).setSummary(sharedPreferences.getString(KEY_TEMPERATURE_MIN, null));
        }
        if (sharedPreferences.contains(KEY_HUMIDITY)) {
            findPreference(KEY_HUMIDITY).setSummary(sharedPreferences.getString(KEY_HUMIDITY, null));
        }
        if (sharedPreferences.contains(KEY_HUMIDITY_MIN)) {
            findPreference(KEY_HUMIDITY_MIN).setSummary(sharedPreferences.getString(KEY_HUMIDITY_MIN, null));
        }
        if (sharedPreferences.contains(KEY_EVENT)) {
            findPreference(KEY_EVENT).setSummary(sharedPreferences.getString(KEY_EVENT, null));
        }
        if (sharedPreferences.contains(KEY_REGISTER)) {
            findPreference(KEY_REGISTER).setSummary(sharedPreferences.getString(KEY_REGISTER, null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes stored while paused neither
        // update summaries nor start or stop the service here.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Locks or unlocks the editable fields while tracking runs. KEY_STATUS is not in the list, so
     * the switch stays usable for stopping.
     */
    private void setPreferencesEnabled(boolean enabled) {
        findPreference(KEY_DEVICE).setEnabled(enabled);
        findPreference(KEY_URL).setEnabled(enabled);
        findPreference(KEY_REGISTER).setEnabled(enabled);
        findPreference(KEY_TEMPERATURE).setEnabled(enabled);
        findPreference(KEY_HUMIDITY).setEnabled(enabled);
        findPreference(KEY_TEMPERATURE_MIN).setEnabled(enabled);
        findPreference(KEY_HUMIDITY_MIN).setEnabled(enabled);
        findPreference(KEY_EVENT).setEnabled(enabled);
        findPreference(KEY_MAC).setEnabled(enabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys without a case are ignored. Each summary case shows the newly stored string.
        switch (key) {
            case KEY_STATUS:
                // The stored value has already changed, so reading it gives the new switch state.
                if (sharedPreferences.getBoolean(KEY_STATUS, false)) {
                    MyLog.i(TAG, "Start Service ", MyLog.INFORMATION);
                    startTrackingService(true, false);
                } else {
                    MyLog.i(TAG, "Stop Service ", MyLog.INFORMATION);
                    stopTrackingService();
                }
                break;
            case KEY_DEVICE:
                findPreference(KEY_DEVICE).setSummary(sharedPreferences.getString(KEY_DEVICE, null));
                break;
            case KEY_URL:
                findPreference(KEY_URL).setSummary(sharedPreferences.getString(KEY_URL, null));
                break;
            case KEY_MAC:
                findPreference(KEY_MAC).setSummary(sharedPreferences.getString(KEY_MAC,null));
                break;
            case KEY_EVENT:
                findPreference(KEY_EVENT).setSummary(sharedPreferences.getString(KEY_EVENT, null));
                break;
            case KEY_TEMPERATURE:
                findPreference(KEY_TEMPERATURE).setSummary(sharedPreferences.getString(KEY_TEMPERATURE, null));
                break;
            case KEY_TEMPERATURE_MIN:
                findPreference(KEY_TEMPERATURE_MIN).setSummary(sharedPreferences.getString(KEY_TEMPERATURE_MIN, null));
                break;
            case KEY_HUMIDITY:
                findPreference(KEY_HUMIDITY).setSummary(sharedPreferences.getString(KEY_HUMIDITY, null));
                break;
            case KEY_HUMIDITY_MIN:
                findPreference(KEY_HUMIDITY_MIN).setSummary(sharedPreferences.getString(KEY_HUMIDITY_MIN, null));
                break;
            case KEY_REGISTER:
                findPreference(KEY_REGISTER).setSummary(sharedPreferences.getString(KEY_REGISTER, null));
                break;
        }
    }

    /**
     *Starts the service to begin tracking the information.
     */
    private void startTrackingService(boolean checkPermission, boolean ok) {
        // Runtime permissions are checked only above API 22. When checkPermission is false on
        // newer versions, the caller's ok decides the outcome.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (checkPermission) {
                // Collects only the permissions not yet granted, so a second request asks for the
                // missing ones alone.
                Set<String> permissionsRequest = new HashSet<>();

                int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (!permissionsRequest.isEmpty()) {
                    // The start is suspended here. onRequestPermissionsResult calls back with
                    // checkPermission false and ok set to whether all were granted.
                    requestPermissions(permissionsRequest.toArray(new String[permissionsRequest.size()]),
                            PERMISSIONS_REQUEST_LOCATION);
                    return;
                } else {
                    ok = true;
                }
            }
        } else {
            ok = true;
            MyLog.i(TAG, "SDK Version minor than LOLLIPOP_MR1 CheckPermission not needed", MyLog.INFORMATION);
        }
        // On success the fields are locked even when the service is already running.
        if (ok) {
            setPreferencesEnabled(false);

            if (isMyServiceRunning(TrackingService.class)) {
                MyLog.i(TAG, "Service Running", MyLog.INFORMATION);
            } else {
                // The start request is sent as a broadcast with the start action and a boolean
                // extra, not as a direct service start.
                Intent intent = new Intent(getActivity(), AutostartReceiver.class);
                intent.setAction(AppConstants.START_SERVICE_ACTION);
                intent.putExtra("show", true);
                getActivity().sendBroadcast(intent);
            }
        } else {
            // On failure both the stored flag and the on-screen switch are set off so that they
            // agree.
            sharedPreferences.edit().putBoolean(KEY_STATUS, false).apply();
            ((TwoStatePreference) findPreference(KEY_STATUS)).setChecked(false);
        }
    }

    /**
     *Stops the service to no tracking information.
     */
    private void stopTrackingService() {
        MyLog.i(TAG, "Stop Service *", MyLog.INFORMATION);
        // The stop broadcast is sent whether or not the service is running.
        Intent intent = new Intent(getActivity(), AutostartReceiver.class);
        intent.setAction(AppConstants.STOP_SERVICE_ACTION);
        getActivity().sendBroadcast(intent);
        // The fields are unlocked and status is stored false. When called from the status
        // listener, the stored value is already false.
        setPreferencesEnabled(true);
        sharedPreferences.edit().putBoolean(KEY_STATUS, false).apply();
        ((TwoStatePreference) findPreference(KEY_STATUS)).setChecked(false);
    }

    /**
     *Handles the result of the request for location and storage permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION:
                // Starts false for an empty result array and becomes false at the first denied
                // entry.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                // Any single denied permission, or an empty result from a cancelled request, makes
                // the start fail and turns the switch off.
                startTrackingService(false, allGranted);
                break;
        }
    }

    /**
     *Validates the value of key_device introduced by the user.
     */
    private boolean validateKeyDevice(String newValue) {
        // Accepts three uppercase letters followed by three or four digits. "ABC123" and "ABC1234"
        // pass, while "abc123" and "ABC12" fail.
        Pattern p = Pattern.compile("^[A-Z]{3}[0-9]{3,4}$");
        if (p.matcher(newValue).matches()) {
            return true;
        }
        Toast.makeText(getActivity(), R.string.error_msg_invalid_key_device, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     *Validates the value of the URL entered by the user.
     */
    private boolean validateServerURL(String newValue) {
        int port = Uri.parse(newValue).getPort();
        if (URLUtil.isValidUrl(newValue) && (port == -1 || (port > 0 && port <= 65535)) &&
                (URLUtil.isHttpUrl(newValue) || URLUtil.isHttpsUrl(newValue))) {
            return true;
        }
        Toast.makeText(getActivity(), R.string.error_msg_invalid_url, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Validates the value of the temperatures entered by the user.
     */
    private boolean validateMinMaxTemperature(String stemperature) {
        // Accepts integers from 0 to 50 inclusive. "25" passes, "-1" fails the range, and "2.5"
        // throws NumberFormatException, which is logged and treated as invalid.
        boolean ret = false;
        try {
            if (stemperature != null) {
                int temp = Integer.parseInt(stemperature);
                if (temp >= 0 && temp <= 50) {
                    ret = true;
                }
            }
        } catch (NumberFormatException nfe) {
            Log.w(TAG, nfe);
        }
        if (!ret) {
            Toast.makeText(getActivity(), R.string.error_msg_invalid_temp, Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    /**
     *Validates the value of the maximum temperatures and humidity entered by the user.
     */
    private boolean validateMaxValue(String value, String type){
        // The new maximum must be strictly greater than the stored minimum, so a maximum of 30
        // with a stored minimum of 30 fails.
        boolean ret = false;
        String msg = "";
        if(value != null) {
            try {
                int val = Integer.parseInt(value);
                String key;
                String defValue;
                // Any type other than KEY_TEMPERATURE is handled as humidity.
                if (type.equals(KEY_TEMPERATURE)) {
                    msg = getString(R.string.error_msg_invalid_max_value, "temperatura");
                    key = KEY_TEMPERATURE_MIN;
                    defValue = getString(R.string.settings_temp_min_default_value);
                } else {
                    msg = getString(R.string.error_msg_invalid_max_value, "humedad");
                    key = KEY_HUMIDITY_MIN;
                    defValue = getString(R.string.settings_hum_min_default_value);
                }
                // Compares against the value already stored for the counterpart, or its resource
                // default when unset, not against an edit in progress. A non-numeric stored value
                // throws, is caught, and the check fails.
                int valMin = Integer.parseInt(sharedPreferences.getString(key,defValue));
                if (val > valMin) {
                    ret = true;
                }
            } catch (NumberFormatException nfe) {
                Log.w(TAG, nfe);
            }
            if (!ret) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
        return ret;
    }

    /**
     *Validates the value of the minimum temperatures and humidity entered by the user.
     */
    private boolean validateMinValue(String value, String  type){
        // Mirrors validateMaxValue: the stored maximum must be strictly greater than the new
        // minimum, so equal values fail.
        boolean ret = false;
        String msg = "";
        if(value != null) {
            try {
                int val = Integer.parseInt(value);
                String key;
                String defValue;
                if (type.equals(KEY_TEMPERATURE_MIN)) {
                    msg = getString(R.string.error_msg_invalid_min_value, "temperatura");
                    key = KEY_TEMPERATURE;
                    defValue = getString(R.string.settings_temp_default_value);
                } else {
                    msg = getString(R.string.error_msg_invalid_min_value, "humedad");
                    key = KEY_HUMIDITY;
                    defValue = getString(R.string.settings_hum_default_value);
                }
                // Reads the stored maximum, or the resource default when it is unset.
                int valMax = Integer.parseInt(sharedPreferences.getString(key, defValue));
                if (valMax > val) {
                    ret = true;
                }
            } catch (NumberFormatException nfe) {
                Log.w(TAG, nfe);
            }
            if (!ret) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
        return ret;
    }

    /**
     * Validates the value of humidity entered by the user.
     */
    private boolean validateMinMaxHumidity(String shumidity) {
        // Accepts integers from 0 to 100 inclusive; a non-numeric value is logged and rejected.
        boolean ret = false;
        try {
            if (shumidity != null) {
                int hum = Integer.parseInt(shumidity);
                if (hum >= 0 && hum <= 100) {
                    ret = true;
                }
            }
        } catch (NumberFormatException nfe) {
            Log.w(TAG, nfe);
        }
        if (!ret) {
            Toast.makeText(getActivity(), R.string.error_msg_invalid_humi, Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    /**
     * Validates the value of the minimum sampling entered by the user.
     */
    private boolean validateMinMaxSampling(String ssampling) {
        boolean ret = false;
        // The lower bound is the resource default minus 4. For a default of 10, values of 6 and
        // above pass. This parse is outside the try block, so a non-numeric default is not caught
        // here.
        int defValue = Integer.parseInt(getString(R.string.settings_sampling_default_value));
        int minValue = defValue - 4;
        try {
            if (ssampling != null) {
                int sample = Integer.parseInt(ssampling);
                if (sample >= minValue) {
                    ret = true;
                }
            }
        } catch (NumberFormatException nfe) {
            Log.w(TAG, nfe);
        }
        if (!ret) {
            // The error message includes the computed lower bound.
            String msg = getString(R.string.error_msg_invalid_sampling_time, Integer.toString(minValue));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    /**
     * Validates the value of the minimum registration interval entered by the user.
     */
    private boolean validateMinMaxRegister(String sregister) {
        // The lower bound is the default interval itself. That value is parsed inside the try
        // block, so a non-numeric default makes every input fail.
        String sDefValue = getString(R.string.settings_register_default_value);
        boolean ret = false;
        try {
            if (sregister != null) {
                int reg = Integer.parseInt(sregister);
                if (reg >= Integer.parseInt(sDefValue)) {
                    ret = true;
                }
            }
        } catch (NumberFormatException nfe) {
            Log.w(TAG, nfe);
        }
       if (!ret) {
            String msg = getString(R.string.error_msg_invalid_interval, sDefValue);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    /**
     * Validates the MAC address entered by the user.
     */
    private boolean validateMAC(String newValue) {
        // Accepts six hex pairs separated by ':' or '-', with either case allowed.
        // "aa:bb:cc:dd:ee:ff" passes and mixed separators such as "AA:BB-CC:DD:EE:FF" also pass,
        // while "AABBCCDDEEFF" fails.
        Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
        if (p.matcher(newValue).matches()) {
            return true;
        }
        Toast.makeText(getActivity(), R.string.error_msg_invalid_mac, Toast.LENGTH_LONG).show();
        return false;
    }

}
