package ec.com.ubicar.ubicargo.utils;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import ec.com.ubicar.ubicargo.MainApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Folder names and paths of the app's files, the device protocol's date and time, and the line
 * checksum.
 */
public abstract class DataUtils
{
    private static final String ROOT_DIRECTORY = "UbiCargo";
    private static final String REGISTER_DIRECTORY = "Register";
    private static final String BACKUP_DIRECTORY = "Backup";
    private static final String LOG_DIRECTORY = "Log";

    /**
     * External storage path, ending in a separator.
     */
    public static String getExternalPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    public static String getRootDirectory()
    {
        return ROOT_DIRECTORY;
    }

    public static String getRegisterDirectory()
    {
        return REGISTER_DIRECTORY;
    }

    public static String getBackRegisterDirectory()
    {
        return BACKUP_DIRECTORY;
    }

    private static String getFullPathRootDirectory()
    {
        return getExternalPath() + MainApplication.PACKAGE_NAME + File.separator + ROOT_DIRECTORY + File.separator;
    }

    public static String getFullPathRegisterDirectory()
    {
        return getFullPathRootDirectory() + REGISTER_DIRECTORY + File.separator;
    }

    public static String getFullPathBackupDirectory()
    {
        return getFullPathRootDirectory() + BACKUP_DIRECTORY + File.separator;
    }

    /**
     * Path of a file in the log folder, which MyLog.createLogDir creates.
     */
    public static String getLogFilePath(String fileName)
    {
        return getFullPathRootDirectory() + LOG_DIRECTORY + File.separator + fileName;
    }

    /**
     * Today as ddMMyyyy, the date field of a register.
     */
    public static String getCurrentDate()
    {
        return new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date());
    }

    /**
     * The time as the device protocol sends it, HH;mm.
     */
    public static String getCurrentTime()
    {
        return new SimpleDateFormat("HH;mm", Locale.US).format(new Date());
    }

    public static void delay(int milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checksum of a frame line: the XOR of all its bytes, as a signed byte. The device computes
     * the same.
     */
    public static byte checkSum(byte[] data)
    {
        byte sum = 0;
        for (byte b : data) {
            sum ^= b;
        }
        return sum;
    }

    /**
     * Asks the media scanner to index the files, so a file explorer shows them.
     */
    public static void updateAndroidExplorer(Activity activity, List<String> paths)
    {
        MediaScannerConnection.scanFile(activity, paths.toArray(new String[paths.size()]), null, null);
    }
}
