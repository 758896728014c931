/*
 * Gathers constants shared across the app: a notification id, intent action strings, the
 * boot-completed action name, retry and short delays in milliseconds, and a buffer size of five.
 */
package ec.com.ubicar.ubicargo;

public abstract class AppConstants
{
    public static final int NOTIFICATION_ID = 1;

    public static final String START_SERVICE_ACTION =  "ec.com.ubicar.ubicargo.receivers.START_SERVICE";
    public static final String STOP_SERVICE_ACTION = "ec.com.ubicar.ubicargo.receivers.STOP_SERVICE";
    public static final String DATA_ACTION = "ec.com.ubicar.ubicargo.DATA";
    public static final String STATUS_ACTION = "ec.com.ubicar.ubicargo.STATUS";
    public static final String RESET_ACTION = "ec.com.ubicar.ubicargo.RESET";

    /**
     * Same string as the platform's boot-completed broadcast action.
     */
    public static final String STAR_SERVICE_BY_BOOTING = "android.intent.action.BOOT_COMPLETED";

    public static final int RETRY_DELAY = 5000; // 5 Seconds
    public static final int DELAY_10MS = 10;
    public static final int DELAY_200MS = 200;
    public static final int CIRCULAR_FIFO_BUFFER_SIZE = 5;
}
