/*
 * Holds process-wide state that outlives any one screen: the controllers, the current operation
 * mode, and the app version read once at start. TrackingService stores its TrackingController here
 * in its onCreate and sets it back to null in its onDestroy, so code reading getTrackingController
 * must handle null while the service is not running. The two activity methods only log the
 * activity name together with the current mode.
 */
package ec.com.ubicar.ubicargo;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.geo.TrackingController;
import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Application state shared by the screens and the tracking service: the running controllers and
 * the operation mode.
 */
public class MainApplication extends Application
{
    private static final String TAG = "MainApplication";

    public static final String PACKAGE_NAME = "ec.com.ubicar.ubicargo";
    /**
     * Filled in onCreate from the package's versionName; if the lookup fails it keeps its initial
     * value.
     */
    public static String APP_VERSION = "";

    private BluetoothController bluetoothController;
    private TrackingController trackingController;
    /**
     * Starts as MD_SENSE in every new process, and setMode changes it only in memory, so after a
     * process restart it is MD_SENSE again.
     */
    private Modes mode = Modes.MD_SENSE;

    @Override
    public void onCreate()
    {
        super.onCreate();
        try {
            // Flags 0 asks for no extra package data, since only versionName is read.
            APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e(TAG, "Version not found " + e.toString(), MyLog.WARNING);
        }
    }

    public BluetoothController getBluetoothController()
    {
        return bluetoothController;
    }

    public void setBluetoothController(BluetoothController bluetoothController)
    {
        this.bluetoothController = bluetoothController;
    }

    public TrackingController getTrackingController()
    {
        return trackingController;
    }

    public void setTrackingController(TrackingController trackingController)
    {
        this.trackingController = trackingController;
    }

    public Modes getMode()
    {
        return mode;
    }

    public void setMode(Modes mode)
    {
        this.mode = mode;
    }

    public void onActivityPaused(Activity activity)
    {
        MyLog.i(TAG, activity.getLocalClassName() + " paused, mode " + mode, MyLog.INFORMATION);
    }

    public void onActivityStopped(Activity activity)
    {
        MyLog.i(TAG, activity.getLocalClassName() + " stopped, mode " + mode, MyLog.INFORMATION);
    }
}
