/*
 * Runs as a foreground service that owns one BluetoothController and one TrackingController for as
 * long as it lives. onCreate shows the ongoing notification first. It then builds both
 * controllers, publishes the TrackingController through MainApplication, and starts tracking
 * before the Bluetooth link. onDestroy stops both, withdraws the published controller and removes
 * the notification.
 */
package ec.com.ubicar.ubicargo.geo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Foreground service that runs the link with the sensor device and the position tracking.
 */
public class TrackingService extends Service {

    private static final String TAG = "TrackingService";
    private static final String CHANNEL_ID = "tracking";

    private BluetoothController bluetoothController;
    private TrackingController trackingController;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.i(TAG, "Service created", MyLog.INFORMATION);
        // Notification channels exist only from Android 8.0 (API 26), and NotificationCompat
        // ignores the channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Done in onCreate because a service started with startForegroundService must call
        // startForeground soon after, or the system stops it.
        startForeground(AppConstants.NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.settings_status_on_summary))
                .build());

        bluetoothController = new BluetoothController(this);
        // The tracking controller reads sensor data from this Bluetooth controller and hands
        // registers to it, so it is built second.
        trackingController = new TrackingController(this, bluetoothController);
        ((MainApplication) getApplication()).setTrackingController(trackingController);
        trackingController.start();
        bluetoothController.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; a repeated start
        // only returns here, since the controllers are built once in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the tracking controller is shared through MainApplication instead.
        return null;
    }

    @Override
    public void onDestroy() {
        MyLog.i(TAG, "Service destroyed", MyLog.INFORMATION);
        // Removes the tracking controller's pending fix task before the Bluetooth link stops.
        trackingController.stop();
        bluetoothController.stop();
        ((MainApplication) getApplication()).setTrackingController(null);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * True while a position fix is being taken.
     */
    public boolean isLocationServiceRunning() {
        // False before onCreate has built the controller, and while no fix request is outstanding.
        return trackingController != null && trackingController.isLocationPending();
    }
}
