/*
 * Reads a device value that goes into a Position: the battery charge, from the system battery
 * broadcast.
 */
package ec.com.ubicar.ubicargo.geo.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public abstract class PositionProvider {

    /**
     * The battery charge in percent, from the sticky battery broadcast; 0 when there is none.
     */
    public static double getBatteryLevel(Context context) {
        // With a null receiver nothing is registered, and the call only returns the last sticky
        // broadcast.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            // Scaled to percent: level 45 on scale 50 gives 90.0, and the 100.0 keeps the division
            // in floating point.
            return (level * 100.0) / scale;
        }
        return 0;
    }
}
