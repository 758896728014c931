package ec.com.ubicar.ubicargo.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.communication.ProtocolFormatter;
import ec.com.ubicar.ubicargo.communication.RequestManager;
import ec.com.ubicar.ubicargo.data.RegisterItem;
import ec.com.ubicar.ubicargo.data.SensorData;
import ec.com.ubicar.ubicargo.geo.model.NowPosition;
import ec.com.ubicar.ubicargo.geo.model.Position;
import ec.com.ubicar.ubicargo.geo.model.PositionInterface;
import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Takes a position fix at start and then every "register" seconds, hands it to the
 * BluetoothController as the register to save on the device, and sends positions to the server.
 */
public class TrackingController implements PositionInterface {

    private static final String TAG = "TrackingController";

    private final Context context;
    private final BluetoothController bluetoothController;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private boolean locationPending;

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            locationPending = true;
            new NowPosition(context, TrackingController.this).getCurrentLocation();
            handler.postDelayed(this, interval);
        }
    };

    public TrackingController(Context context, BluetoothController bluetoothController) {
        this.context = context;
        this.bluetoothController = bluetoothController;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        interval = Long.parseLong(preferences.getString("register",
                context.getString(R.string.settings_register_default_value))) * 1000;
    }

    public void start() {
        handler.post(positionTask);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    /**
     * A new fix: it becomes the register saved on the device and the position sent at the next
     * value frame.
     */
    @Override
    public void onNowLocationUpdate(final Position position) {
        // Fallback fixes arrive on NowPosition's timer thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                locationPending = false;
                RegisterItem registerItem = new RegisterItem(position, bluetoothController.getSensorOneData());
                bluetoothController.setRegisterItem(registerItem);
                bluetoothController.setDeviceStarted(true);
                bluetoothController.onPositionUpdate(position, false);
                bluetoothController.saveRegister(registerItem.getRegisterAsString());
            }
        });
    }

    /**
     * Sends the position with the current sensor averages, and marks it sent.
     */
    public void onPositionUpdate(Position position) {
        SensorData sensorData = bluetoothController.getSensorOneData();
        position.setTemperature(Double.parseDouble(sensorData.calculateCurrentTemperature()));
        position.setHumidity(Double.parseDouble(sensorData.calculateCurrentHumidity()));
        send(position);
        bluetoothController.onPositionUpdate(position, true);
    }

    /**
     * Sends a position read from a register file.
     */
    public void writeFromFile(Position position) {
        send(position);
    }

    private void send(final Position position) {
        String request = ProtocolFormatter.formatRequest(preferences.getString("url", null), position, null);
        RequestManager.sendRequestAsync(request, new RequestManager.RequestHandler() {
            @Override
            public void onComplete(boolean success) {
                MyLog.i(TAG, "Position " + position.getTime() + " sent: " + success, MyLog.INFORMATION);
            }
        });
    }
}
