package ec.com.ubicar.ubicargo.utils;

/**
 * Application-wide switches and the default log tag.
 */
public abstract class Settings
{
    /**
     * Licenses.HasAValidLicense checks the device's IMEI only while this is true.
     */
    public static final boolean LICENSES_ENABLED = true;

    public static final String TAG = "UbiCargo";
}
