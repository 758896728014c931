/*
 * Sends every message to the Android log and appends it, with a timestamp and level name, to one
 * log file in the app's Log folder. appendLog returns early while that folder is missing, so
 * nothing reaches the file until createLogDir has made it. appendLog and CheckLogFileSize are
 * synchronized on the class, so a rotation cannot happen in the middle of an append.
 */
package ec.com.ubicar.ubicargo.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to the Android log and appends the same lines to the log file LogFile.txt, once
 * createLogDir has made its folder.
 */
public abstract class MyLog
{
    public static final int INFORMATION = 0;
    public static final int WARNING = 1;
    public static final int SEVERE = 2;
    /**
     * Appends a separator line instead of a message.
     */
    public static final int HLINE = 3;

    private static final String LOG_FILE_NAME = "LogFile.txt";
    /**
     * 2 MiB, that is 2,097,152 bytes. It is checked only when CheckLogFileSize runs, so the file
     * can grow past it between checks.
     */
    private static final long MAX_LOG_FILE_SIZE = 2 * 1024 * 1024;
    /**
     * Indexed by level; HLINE never reaches this array because it writes a separator instead.
     */
    private static final String[] LEVEL_NAMES = {"INFO", "WARNING", "SEVERE"};

    public static void i(String msg, int level)
    {
        // Messages without a tag are logged under Settings.TAG.
        i(Settings.TAG, msg, level);
    }

    public static void i(String tag, String msg, int level)
    {
        Log.i(tag, msg);
        appendLog(tag + ": " + msg, level);
    }

    public static void e(String tag, String msg, int level)
    {
        // Differs from i only in the Android log priority; the file line has the same form.
        Log.e(tag, msg);
        appendLog(tag + ": " + msg, level);
    }

    public static synchronized void appendLog(String text, int level)
    {
        File logFile = new File(DataUtils.getLogFilePath(LOG_FILE_NAME));
        // Without the folder the message reaches only the Android log; appendLog never creates the
        // folder.
        if (!logFile.getParentFile().isDirectory()) {
            return;
        }
        // Opened in append mode and closed after each line, so each call's line is written out
        // before the next call.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            if (level == HLINE) {
                writer.write("------------------------------------------------------------\n");
            } else {
                // Built per call because SimpleDateFormat is not thread-safe; Locale.US keeps the
                // digits ASCII.
                String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
                writer.write(time + " " + LEVEL_NAMES[level] + " " + text + "\n");
            }
        } catch (IOException e) {
            Log.w(Settings.TAG, "Log file not written: " + e.toString());
        }
    }

    public static void createLogDir()
    {
        File logDir = new File(DataUtils.getLogFilePath(LOG_FILE_NAME)).getParentFile();
        // mkdirs is tried only when the folder is missing; if it fails, the failure is logged and
        // later appends keep returning early.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            Log.w(Settings.TAG, "Log folder not created: " + logDir);
        }
    }

    /**
     * Keeps the log bounded: past MAX_LOG_FILE_SIZE it is moved to LogFile_truckID.txt, replacing
     * the previous one, and a new log starts.
     */
    public static synchronized void CheckLogFileSize(String truckID)
    {
        File logFile = new File(DataUtils.getLogFilePath(LOG_FILE_NAME));
        if (logFile.length() > MAX_LOG_FILE_SIZE) {
            // Named after the truck, so truckID T7 gives LogFile_T7.txt in the same folder.
            File oldLog = new File(DataUtils.getLogFilePath("LogFile_" + truckID + ".txt"));
            if (oldLog.exists() && !oldLog.delete() || !logFile.renameTo(oldLog)) {
                Log.w(Settings.TAG, "Log file not rotated");
            }
        }
    }

    public static void LogToast(String msg, int duration, Context context)
    {
        // Also written to the log file at INFORMATION level, under the default tag.
        i(msg, INFORMATION);
        Toast.makeText(context, msg, duration).show();
    }
}
