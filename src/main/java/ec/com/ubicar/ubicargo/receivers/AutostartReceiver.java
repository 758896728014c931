/*
 * Maps three broadcast actions onto the tracking service. The start action starts it in the
 * foreground, with an optional toast. The stop action stops it. The boot action starts it only
 * when the status preference is true. Any other action is only logged.
 */
package ec.com.ubicar.ubicargo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.geo.TrackingService;
import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Starts and stops the tracking service, and starts it after booting when "status" is on.
 */
public class AutostartReceiver extends BroadcastReceiver {

    private static final String TAG = "AutostartReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MyLog.i(TAG, "Action " + action, MyLog.INFORMATION);
        Intent service = new Intent(context, TrackingService.class);
        if (AppConstants.START_SERVICE_ACTION.equals(action)) {
            // From Android 8.0 a background start needs startForegroundService; the compat call
            // uses startService on older versions.
            ContextCompat.startForegroundService(context, service);
            // Senders set this to get a toast; when the extra is absent no toast is shown.
            if (intent.getBooleanExtra("show", false)) {
                Toast.makeText(context, R.string.settings_status_on_summary, Toast.LENGTH_SHORT).show();
            }
        } else if (AppConstants.STOP_SERVICE_ACTION.equals(action)) {
            context.stopService(service);
        } else if (AppConstants.STAR_SERVICE_BY_BOOTING.equals(action)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status", false)) {
            // A missing status preference counts as off, so after a fresh install nothing starts
            // at boot.
            ContextCompat.startForegroundService(context, service);
        }
    }
}
