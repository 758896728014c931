/*
 * Shows live temperature and humidity readings from a Bluetooth tracking sensor, colours them
 * against limits kept in default shared preferences, and offers an SOS button that sends a
 * position with the values on screen. onStart asks for Bluetooth, registers MyReceiver for data,
 * status and reset broadcasts, and hands this fragment to the application's BluetoothController as
 * its BluetoothAccess callback. It then starts the tracking service through AutostartReceiver if
 * that service is not running. onResume reads the "status" preference to show the pulsing
 * indicator and load the limits, or to grey out SOS. Data broadcasts enable SOS and fill the
 * readings, while failure callbacks and status broadcasts reset them to placeholders. The Files
 * menu entry opens only when SOS is enabled and a flag set 12 seconds after each resume is up.
 */
package ec.com.ubicar.ubicargo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.activities.AboutActivity;
import ec.com.ubicar.ubicargo.activities.FilesActivity;
import ec.com.ubicar.ubicargo.activities.SettingsActivity;
import ec.com.ubicar.ubicargo.activities.StatusActivity;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothAccess;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.geo.TrackingService;
import ec.com.ubicar.ubicargo.geo.model.OnePosition;
import ec.com.ubicar.ubicargo.receivers.AutostartReceiver;
import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Main layout fragment
 */
public class MainFragment extends Fragment implements View.OnClickListener, BluetoothAccess {

    /**
     * Log tag passed to MyLog and Log in every message from this class.
     */
    private final static String TAG = "MainFragment";

    /**
     * Request code handled in onActivityResult, where a cancel finishes the host activity and any
     * other result is ignored.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code used by onStart and the reset broadcast; on RESULT_OK the host activity is
     * finished and relaunched with its own intent, and on cancel it is only finished.
     */
    private static final int REQUEST_ENABLE_BT_WITH_RESTART = 2;

    // Thresholds
    private int iLimitMaxTemp;
    /**
     * Limits are loaded from string preferences by initializeValueThresholds and read by
     * MyReceiver's colour methods; a limit whose preference is absent keeps its previous value, 0
     * on a new fragment.
     */
    private int iLimitMaxHum;
    private int iLimitMinTemp;
    private int iLimitMinHum;

    // UI
    private TextView textViewServiceStatus;
    /**
     * Filled by MyReceiver and reset by initDefaultTextViews; sendAlarm and restartTrackingService
     * read their text back, so the shown format matters.
     */
    private TextView textViewTempe;
    private TextView textViewHume;
    /**
     * Sensor label: set to the sensor_one string by stopPulsingAnimation, suffixed with the sensor
     * id on resume and once with the firmware version by data broadcasts.
     */
    private TextView textTrackSensor;

    /**
     * Its enabled state doubles as the link indicator: data broadcasts enable it with white text,
     * each disconnect or reset path disables it with grey text, and the Files menu checks it.
     */
    private Button buttonSOS;

    // Pulsing (Service status)
    protected PulsingView pulsingView;
    /**
     * Looked up only on a resume with status on, so before that the pulsing helpers leave the
     * layout alone.
     */
    private ViewGroup parentPulsingView;

    // Bluetooth
    private BluetoothAccess bluetoothAccessActivity;

    /**
     * Bound to the looper of the thread that creates the fragment; it only runs accessSyncTimeOut.
     */
    final Handler syncHandler = new Handler();
    /**
     * Gate for FilesActivity: false until 12 seconds after a resume, and set back to false each
     * time the Files screen is opened.
     */
    boolean accessActivity = false;

    /**
     * Removing its own callbacks also drops copies posted by earlier resumes that have not fired
     * yet, so one firing covers them.
     */
    private Runnable accessSyncTimeOut = new Runnable() {
        @Override
        public void run() {
            accessActivity = true;
            syncHandler.removeCallbacks(accessSyncTimeOut);
        }
    };

    // Other
    private SharedPreferences sharedPreferences;
    /**
     * Application context taken in onCreate; used for toasts and for mBTReceiver, which has to be
     * unregistered on this same context in onDestroy.
     */
    private Context context;
    /**
     * A new instance is made and registered on the activity in every onStart and unregistered in
     * onStop.
     */
    private MyReceiver myReceiver;
    View screen;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment add the main menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Kept so onStart can pass this fragment to BluetoothController as its callback.
        bluetoothAccessActivity = this;
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        screen = inflater.inflate(R.layout.activity_main, container, false);

        buttonSOS = screen.findViewById(R.id.btnSOS);
        buttonSOS.setOnClickListener(this);
        textViewServiceStatus = screen.findViewById(R.id.service_status_text);
        textViewTempe = screen.findViewById(R.id.tempe_value_text);
        textViewHume = screen.findViewById(R.id.hum_value_text);
        textTrackSensor = screen.findViewById(R.id.sensor_title);

        // Register for broadcasts on Bluetooth state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with the unregister in onDestroy; this receiver only logs adapter state changes.
        context.registerReceiver(mBTReceiver, filter);

        return screen;
    }

    @Override
    public void onResume() {
        super.onResume();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An absent preference reads as off, so the stopped state shows until the switch is turned
        // on.
        Boolean pStatus = sharedPreferences.getBoolean("status", false);

        if (pStatus) {
            // A fresh PulsingView is made on each resume; the previous one was removed from its
            // parent by stopPulsingAnimation in onPause.
            parentPulsingView = screen.findViewById(R.id.servicestatus);
            pulsingView = new PulsingView(getActivity());
            String str = getString(R.string.settings_status_on_summary);
            textViewServiceStatus.setText(str);
            startPulsingAnimation();

            // The label was reset in onPause, so the sensor id is appended to a fresh label and
            // does not pile up over repeated resumes.
            initializeValueThresholds();
        } else {
            String str = getString(R.string.settings_status_off_summary);
            textViewServiceStatus.setText(str);
            stopPulsingAnimation();
            buttonSOS.setEnabled(false);
            buttonSOS.setTextColor(Color.parseColor("#DADADA"));
            initDefaultTextViews();
        }

        // Files access opens 12000 ms after this resume; until then the Files entry shows the
        // waiting-for-sync message.
        syncHandler.postDelayed(accessSyncTimeOut, 12000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLog.e(TAG, "onPause", MyLog.INFORMATION);
        // Also resets the sensor label, dropping any appended id and firmware text.
        stopPulsingAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver registered in onStart is kept while the fragment is only paused.
        try {
            MyLog.e(TAG, "Un-registering receiver", MyLog.INFORMATION);
            // Unregistered on the same activity it was registered on in onStart; the catch covers
            // a receiver that is not registered.
            getActivity().unregisterReceiver(myReceiver);
        } catch (Exception e) {
            MyLog.i(TAG, TAG + "Receiver not registered", MyLog.INFORMATION);
        }
    }

    // METHODS FOR PROTOCOL ACTION
    @Override
    public void OnProtocolTimeOut() {

        // Treats a protocol timeout like a lost link for the display, but unlike OnStatusBluetooth
        // it does not try to restart the tracking service.
        MyLog.i(TAG, "PROTOCOL TIME OUT", MyLog.SEVERE);
        Toast.makeText(context, "PROTOCOL TIME OUT", Toast.LENGTH_LONG).show();

        // 1. RESTART APP TEXT FIELDS TO INITIAL VALUES
        initDefaultTextViews();

        // 2. OFF SOS BUTTON
        buttonSOS.setEnabled(false);
        buttonSOS.setTextColor(Color.parseColor("#DADADA"));

    }

    @Override
    public void OnSDCardFail() {
        // Only logs and shows a toast; readings and SOS stay as they are.
        MyLog.e(TAG, "MF Fail in SD card! restart device ", MyLog.SEVERE);
        Toast.makeText(context, R.string.error_msg_dev_sdcard_fail, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty: this fragment shows no progress for received file lines.
     */
    @Override
    public void OnFileReceivedLine(int lineCounter) {

    }

    @Override
    public void OnSensorFail() {
        // Resets the readings to placeholders but leaves the SOS button state unchanged.
        MyLog.i(TAG, "FALLA EN EL SENSOR", MyLog.SEVERE);
        Toast.makeText(context, "FALLA EN EL SENSOR", Toast.LENGTH_LONG).show();
        initDefaultTextViews();
    }


    @Override
    public void OnRestoreByRES() {

        // Same display reset as a sensor failure, with a device error log and toast.
        MyLog.i(TAG, getString(R.string.error_msg_dev), MyLog.SEVERE);
        Toast.makeText(context, "ERROR EN EL DISPOSITIVO", Toast.LENGTH_LONG).show();
        initDefaultTextViews();
    }

    @Override
    public void OnRestoreByBT() {
        // Only logged; no display or service change.
        MyLog.e(TAG, "MF: Leak memory in device", MyLog.SEVERE);
    }

    @Override
    public void OnStatusBluetooth(boolean status) {
        // Only a lost link (false) acts; true is just logged. On loss the readings reset, SOS is
        // disabled and, if the adapter is still on, the tracking service is started when it is not
        // running.
        MyLog.i(TAG, "CONNECTION WITH TRACKSENSOR DEVICE " + status, MyLog.INFORMATION);

        // Used for logging only: the controller can call back while the fragment has no activity.
        if (getActivity() != null) {
            MyLog.i(TAG, "FOCUS  " + getActivity().hasWindowFocus(), MyLog.INFORMATION);
        } else {
            MyLog.i(TAG, "ON BACKGROUND - NO ACTIVITY", MyLog.INFORMATION);
        }

        if (!status) {
            initDefaultTextViews();
            buttonSOS.setEnabled(false);
            buttonSOS.setTextColor(Color.parseColor("#DADADA"));

            if (isBluetoothEnabled()) {
                restartTrackingService();
            } else {
                // With Bluetooth off nothing is restarted; onStart or a reset broadcast asks the
                // user to enable it again.
                MyLog.e(TAG, "BT was manually disabled", MyLog.SEVERE);
            }
        }
    }

    @Override
    public void OnListRequestItem() {

    }

    @Override
    public void OnListRequestEnd(String itemStr) {
    }

    @Override
    public void OnListRequestError() {

    }

    @Override
    public void OnFileRequestEnd(String path) {

    }

    @Override
    public void OnFileWrongDataStructur() {

    }

    // END PROTOCOL ACTION

    // BROADCAST RECEIVERS METHODS
    private class MyReceiver extends BroadcastReceiver {

        /**
         * Example: "23.45" becomes "23.4 °C"; null gives the default_temperature_value string.
         * Needs an attached fragment, since it calls getActivity.
         */
        private String getTemperatureFormat(String temperature) {

            String defaultTemp = getActivity().getString(R.string.default_temperature_value);

            if (temperature != null) {
                temperature = getValue(temperature, 4) + " \u00B0" + "C";
            } else {
                temperature = defaultTemp;
            }

            return temperature;
        }

        /**
         * Returns at most maxLength leading characters: ("23.45", 4) gives "23.4" and ("7.5", 4)
         * gives "7.5". A null input throws, so both callers check for null first.
         */
        private String getValue(String substr, int maxLength) {
            String temp;

            if (substr.length() >= maxLength) {
                temp = substr.substring(0, maxLength);
            } else {
                temp = substr.substring(0, substr.length());
            }

            return temp;
        }

        /**
         * Example: "65.20" becomes "65.2 %"; null gives the default_humidity_value string.
         */
        private String getHumidityFormat(String humidity) {

            String defaultHum = getActivity().getString(R.string.default_humidity_value);

            if (humidity != null) {
                humidity = getValue(humidity, 4) + " %";
            } else {
                humidity = defaultHum;
            }

            return humidity;

        }

        /**
         * Parses and truncates toward zero, so "-2.50" counts as -2 and "7.90" as 7. With max 8:
         * below min gives the under-limit colour, 4 or 5 medium, 6 to 8 on-limit, above 8
         * over-limit, anything else value_ok. The first match wins, so a value below min is
         * under-limit even inside a max band.
         */
        private int getColorTempValue(String temperature) {

            int iTemperature = (int) Float.parseFloat(temperature);
            int color = ContextCompat.getColor(getActivity(), R.color.value_ok);

            if (iTemperature < iLimitMinTemp) {
                color = ContextCompat.getColor(getActivity(), R.color.color_temperature_under_limit);
            } else if ((iTemperature > iLimitMaxTemp - 5) && (iTemperature < iLimitMaxTemp - 2)) {
                color = ContextCompat.getColor(getActivity(), R.color.value_medium);
            } else if ((iTemperature >= iLimitMaxTemp - 2) && (iTemperature <= iLimitMaxTemp)) {
                color = ContextCompat.getColor(getActivity(), R.color.value_on_limit);
            } else if (iTemperature > iLimitMaxTemp) {
                color = ContextCompat.getColor(getActivity(), R.color.value_over_limit);
            }

            return color;

        }

        /**
         * Same scheme with wider bands; with max 80: 71 to 74 medium, 75 to 80 on-limit, above 80
         * over-limit, below min the humidity under-limit colour, otherwise value_ok.
         */
        private int getColorHumValue(String humidity) {

            int iHumidity = (int) Float.parseFloat(humidity);
            int color = ContextCompat.getColor(getActivity(), R.color.value_ok);

            if (iHumidity < iLimitMinHum) {
                color = ContextCompat.getColor(getActivity(), R.color.color_humidity_under_limit);
            } else if ((iHumidity > iLimitMaxHum - 10) && (iHumidity < iLimitMaxHum - 5)) {
                color = ContextCompat.getColor(getActivity(), R.color.value_medium);
            } else if ((iHumidity >= iLimitMaxHum - 5) && (iHumidity <= iLimitMaxHum)) {
                color = ContextCompat.getColor(getActivity(), R.color.value_on_limit);
            } else if (iHumidity > iLimitMaxHum) {
                color = ContextCompat.getColor(getActivity(), R.color.value_over_limit);
            }

            return color;
        }

        /**
         * Only five-character strings such as "23.45" or "-2.50" get a threshold colour; null or
         * any other length keeps value_ok, though the text is still shown.
         */
        private boolean checkValue(String data) {

            boolean isValid = false;

            if (data != null && data.length() == 5) {
                isValid = true;
            }

            return isValid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without an action are ignored.
            String action = intent.getAction();

            if (action != null) {

                switch (action) {

                    case AppConstants.STATUS_ACTION:
                        // A missing extra reads as false, meaning disconnected; only false changes
                        // the display.
                        boolean status = intent.getBooleanExtra("STATUS", false);

                        if (!status) {
                            initDefaultTextViews();
                            buttonSOS.setEnabled(false);
                            buttonSOS.setTextColor(Color.parseColor("#DADADA"));
                        }

                        break;

                    case AppConstants.RESET_ACTION:
                        // Only a false or missing RESET extra acts; besides the display reset it
                        // asks to enable Bluetooth when an adapter exists but is off, and
                        // onActivityResult then relaunches or finishes the activity.
                        boolean reset = intent.getBooleanExtra("RESET", false);

                        if (!reset) {
                            // reset application and try to init from start
                            initDefaultTextViews();
                            buttonSOS.setEnabled(false);
                            buttonSOS.setTextColor(Color.parseColor("#DADADA"));

                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if ((mBluetoothAdapter != null) && (!mBluetoothAdapter.isEnabled())) {

                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, REQUEST_ENABLE_BT_WITH_RESTART);
                            }
                        }

                        break;

                    case AppConstants.DATA_ACTION:

                        String temperature = intent.getStringExtra("TEMPERATURE");
                        String humidity = intent.getStringExtra("HUMIDITY");
                        String firmwareVersion = intent.getStringExtra("FIRMWARE");

                        // Any data broadcast marks the link as live by enabling SOS, even when
                        // both values are null.
                        buttonSOS.setEnabled(true);
                        buttonSOS.setTextColor(Color.parseColor("#FFFFFF"));

                        // Colours kept when a value fails checkValue.
                        int colorTemp = ContextCompat.getColor(getActivity(), R.color.value_ok);
                        int colorHum = ContextCompat.getColor(getActivity(), R.color.value_ok);

                        MyLog.i(TAG, "Temp_r: " + temperature, MyLog.INFORMATION);
                        MyLog.i(TAG, "Hum_r: " + humidity, MyLog.INFORMATION);

                        if (checkValue(temperature)) {
                            colorTemp = getColorTempValue(temperature);
                        }

                        if (checkValue(humidity)) {
                            colorHum = getColorHumValue(humidity);
                        }

                        textViewTempe.setText(getTemperatureFormat(temperature));
                        textViewTempe.setTextColor(colorTemp);
                        textViewHume.setText(getHumidityFormat(humidity));
                        textViewHume.setTextColor(colorHum);

                        //Firmware
                        String s = textTrackSensor.getText().toString();
                        // Adds the firmware once and only after a sensor id was appended, since
                        // the ":" comes from initializeValueThresholds; the marker check stops
                        // repeats until stopPulsingAnimation resets the label.
                        if (s.contains(":") && !s.contains("               Firm. V")) {
                            s = s + "               Firm. V" +firmwareVersion;
                            textTrackSensor.setText(s);
                        }

                        break;
                }
            }
        }
    }
    // END BROADCAST METHODS


    // Bluetooth
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing state extra reads as ERROR and falls to the default branch.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e(TAG, "BT IS OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e(TAG, "Turning Bluetooth off...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e(TAG, "BT ON...");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e(TAG, "Turning Bluetooth on...");
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made on the application context in onCreateView; myReceiver is
        // handled in onStop instead.
        Log.e(TAG, "onDestroy");

        // Unregister broadcast listeners
        context.unregisterReceiver(mBTReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Two gates: SOS enabled means data arrived since the last disconnect, and accessActivity
        // means 12 s passed since resume. The flag is cleared after launching, so the next opening
        // waits for another resume.
        if (item.getItemId() == R.id.files) {

            if (buttonSOS.isEnabled()) {
                if (accessActivity) {
                    startActivity(new Intent(getActivity(), FilesActivity.class));
                    accessActivity = false;
                } else {
                    Toast.makeText(context, R.string.main_msg_waiting_bt_sync, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(context, R.string.main_msg_waiting_bt_paring, Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (item.getItemId() == R.id.status) {
            startActivity(new Intent(getActivity(), StatusActivity.class));
            return true;
        } else if (item.getItemId() == R.id.settings) {

            // Settings opens only when the app is exempt from battery optimization; otherwise
            // checkBatteryOptimization has already sent the user to the exemption settings.
            if (checkBatteryOptimization()) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }

            return true;
        } else if (item.getItemId() == R.id.about) {
            startActivity(new Intent(getActivity(), AboutActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the values as shown, not stored ones: "23.4 °C" yields "23.4" and "65.2 %" yields
     * "65.2"; placeholder text yields its first word. With the status preference off only a log
     * and toast follow.
     */
    private void sendAlarm() {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        MyLog.i(TAG, "Sending Alarm on background", MyLog.INFORMATION);
        if (mySharedPreferences.getBoolean("status", false)) {
            String temperature = textViewTempe.getText().toString().split(" ")[0];
            String humidity = textViewHume.getText().toString().split(" ")[0];
            OnePosition mOnePosition = new OnePosition(context, temperature, humidity);
            mOnePosition.getCurrentLocation();
        } else {
            MyLog.i(TAG, context.getString(R.string.settings_status_off_summary), MyLog.INFORMATION);
            Toast.makeText(context, R.string.settings_status_off_summary, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null checks cover views never created when status was off. The label reset also clears text
     * added by initializeValueThresholds and data broadcasts.
     */
    protected void stopPulsingAnimation() {

        if (pulsingView != null) {
            pulsingView.animateButton(false);
        }

        if (parentPulsingView != null) {
            parentPulsingView.removeView(pulsingView);
        }

        String str = context.getString(R.string.sensor_one);
        textTrackSensor.setText(str);
    }

    /**
     * Removing first keeps addView from failing when the same view already has this parent; the
     * view fills the whole status area.
     */
    protected void startPulsingAnimation() {

        if (parentPulsingView != null) {
            parentPulsingView.removeView(pulsingView);
            parentPulsingView.addView(pulsingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Order: Bluetooth request, receiver registration, controller callback and service start, then
     * the location check.
     */
    @Override
    public void onStart() {
        super.onStart();
        MyLog.e(TAG, "ON START FRAGMENT", MyLog.INFORMATION);
        // Check Bluetooth is available and request to enable it if not.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            String sErrorNotAvailable = getString(R.string.error_msg_bt_not_supported);
            Toast.makeText(getActivity(), sErrorNotAvailable, Toast.LENGTH_LONG).show();
        }

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result goes to onActivityResult, which relaunches the host activity on success
            // and finishes it on cancel.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT_WITH_RESTART);
        }

        // Registering broadcast receiver
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AppConstants.DATA_ACTION);
        intentFilter.addAction(AppConstants.STATUS_ACTION);
        intentFilter.addAction(AppConstants.RESET_ACTION);

        // Registered on the activity so onStop can unregister it on the same object.
        getActivity().registerReceiver(myReceiver, intentFilter);

        // Setting Bluetooth callback interface
        MainApplication myApplication = (MainApplication) context;

        if (myApplication != null) {
            MyLog.i(TAG, "ubiCargo Application ok", MyLog.INFORMATION);
            BluetoothController bluetoothController = myApplication.getBluetoothController();

            if (bluetoothController != null) {
                MyLog.i(TAG, "Bluetooth controller instance ok", MyLog.INFORMATION);
                // From here controller callbacks such as OnStatusBluetooth and OnProtocolTimeOut
                // reach this fragment.
                bluetoothController.setBluetoothAccess(bluetoothAccessActivity);

                if (isBluetoothEnabled()) {
                    restartTrackingService();
                } else {
                    Log.i(TAG, "Bluetooth disabled");
                }
            } else {
                MyLog.i(TAG, "Bluetooth controller instance null", MyLog.INFORMATION);
                // Without a controller the display is reset and SOS disabled, but the service is
                // still started when Bluetooth is on.
                initDefaultTextViews();
                buttonSOS.setEnabled(false);
                buttonSOS.setTextColor(Color.parseColor("#DADADA"));

                if (isBluetoothEnabled()) {
                    restartTrackingService();
                } else {
                    Log.i(TAG, "Bluetooth disabled");
                }
            }
        } else {
            MyLog.i(TAG, "UbiCargo Application null", MyLog.INFORMATION);
        }

        // When location is off the system location settings screen is opened on top.
        if (!isLocationEnabled(context)) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * False when the device has no Bluetooth adapter as well as when it is turned off.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * On KitKat and later reads LOCATION_MODE, treating a missing setting as off; earlier versions
     * count location as on when the allowed-providers list is non-empty.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * True means the caller may go on. On Android 6+ without an exemption it shows a toast, opens
     * the battery optimization settings and returns false; older versions or a missing
     * PowerManager return true.
     */
    private boolean checkBatteryOptimization() {

        // Battery Optimization => Is Doze mode (save battery Android 6+)?
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final String myPackageName = getActivity().getPackageName();
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                MyLog.i(TAG, " White list: " + powerManager.isIgnoringBatteryOptimizations(myPackageName), MyLog.INFORMATION);
                if (!powerManager.isIgnoringBatteryOptimizations(myPackageName)) {
                    Toast.makeText(getActivity(), R.string.main_msg_app_optimization, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    getActivity().startActivity(intent);
                    return false;
                } else {
                    MyLog.i("OK! Aplicación en lista blanca", MyLog.INFORMATION);
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelling either Bluetooth request closes the host activity; only the restart request
        // acts on success.
        switch (requestCode) {
            case REQUEST_ENABLE_BT_WITH_RESTART:
                switch (resultCode) {
                    // User enabled Bluetooth, restart activity
                    case Activity.RESULT_OK:
                        // Finishes the host activity and starts it again with its launch intent,
                        // so onStart runs with Bluetooth on.
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                        break;

                    case Activity.RESULT_CANCELED:
                        String sErrorNotAvailable = getString(R.string.error_msg_bt_disabled);
                        Toast.makeText(getActivity(), sErrorNotAvailable, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                        break;
                    default:
                        break;

                }
                break;

            case REQUEST_ENABLE_BT:

                switch (resultCode) {
                    // User did not enable Bluetooth BT
                    case Activity.RESULT_CANCELED:
                        String sErrorNotAvailable = getString(R.string.error_msg_bt_disabled);
                        Toast.makeText(getActivity(), sErrorNotAvailable, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Only the SOS button is wired to this listener.
        if (view.getId() == R.id.btnSOS) {
            sendAlarm();
        }
    }

    /**
     * Preferences are stored as strings: "temperature" = "8" gives iLimitMaxTemp 8. Absent keys
     * leave a field as it was; Integer.parseInt throws NumberFormatException on text such as
     * "8.5".
     */
    private void initializeValueThresholds() {

        // Max Thresholds
        String temperatureLimit = sharedPreferences.getString("temperature", null);

        if (temperatureLimit != null) {
            iLimitMaxTemp = Integer.parseInt(temperatureLimit);
        }

        String humidityLimit = sharedPreferences.getString("humidity", null);

        if (humidityLimit != null) {
            iLimitMaxHum = Integer.parseInt(humidityLimit);
        }

        // Min Thresholds
        String temperatureMinLimit = sharedPreferences.getString("temperatureMin", null);

        if (temperatureMinLimit != null) {
            iLimitMinTemp = Integer.parseInt(temperatureMinLimit);
        }

        String humidityMinLimit = sharedPreferences.getString("humidityMin", null);

        if (humidityMinLimit != null) {
            iLimitMinHum = Integer.parseInt(humidityMinLimit);
        }

        // Set Sensor ID
        String sensorId = sharedPreferences.getString("id", null);
        // Appends ": " and the id to the current label text, which stopPulsingAnimation resets on
        // each pause.
        if (sensorId != null) {
            sensorId = textTrackSensor.getText() + ": " + sensorId;
            textTrackSensor.setText(sensorId);
        }
    }

    @Override
    public void OnWrongID() {
        Toast.makeText(context, "Identificador Incorrecto!", Toast.LENGTH_SHORT).show();
    }

    /**
     * isAdded guard, since getString and getActivity need an attached fragment and callbacks may
     * arrive after detach.
     */
    private void initDefaultTextViews() {

        if (isAdded()) {
            textViewTempe.setText(getString(R.string.default_temperature_value));
            textViewTempe.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDisabledText));
            textViewHume.setText(getString(R.string.default_humidity_value));
            textViewHume.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorDisabledText));
        } else {
            MyLog.i(TAG + " CALLING IS ADDED", MyLog.INFORMATION);
        }

    }

    /**
     * Called from onStart and from OnStatusBluetooth; only starts the service when it is not
     * already running.
     */
    private void restartTrackingService() {

        if (isMyServiceRunning(TrackingService.class)) {

            MyLog.i(TAG, "Service Running", MyLog.INFORMATION);

            try {
                // A placeholder reading means no data yet, so SOS stays disabled while the service
                // runs; the catch only logs.
                if (textViewTempe.getText().equals(getString(R.string.default_temperature_value))) {
                    buttonSOS.setEnabled(false);
                }

            } catch (Exception ex) {
                Log.e(TAG, "Error initializing app fields");
            }

        } else {

            MyLog.i(TAG, "Service NO Running *", MyLog.INFORMATION);

            try {
                // Starts the service indirectly with an explicit broadcast to AutostartReceiver
                // carrying START_SERVICE_ACTION and "show" set to false.
                Intent intent = new Intent(context, AutostartReceiver.class);
                intent.setAction(AppConstants.START_SERVICE_ACTION);
                intent.putExtra("show", false);
                context.sendBroadcast(intent);
            } catch (Exception ex) {
                MyLog.i(TAG, "Exception service NO running", MyLog.INFORMATION);
            }

        }

    }

    /**
     * Matches running services by full class name; no ActivityManager or any exception gives
     * false, which leads restartTrackingService to send the start broadcast.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }

        } catch (Exception e) {
            MyLog.i(TAG, "Manager Exception", MyLog.INFORMATION);
            return false;
        }
    }
}
