/*
 * Sends each request string as an HTTP POST on its own new thread and reports back on the main
 * thread, through RequestHandler, whether the server answered 200. All data travels in the URL, as
 * ProtocolFormatter.formatRequest builds it, and no body is written.
 */
package ec.com.ubicar.ubicargo.communication;

import android.os.Handler;
import android.os.Looper;

import ec.com.ubicar.ubicargo.utils.MyLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends requests to the tracking server over HTTP.
 */
public abstract class RequestManager {

    private static final String TAG = "RequestManager";
    /**
     * Fifteen seconds for connecting and again for reading, so one failed request can hold its
     * thread for about 30 seconds.
     */
    private static final int TIMEOUT = 15 * 1000;

    public interface RequestHandler {
        /**
         * Called on the main thread; success means the server answered 200.
         */
        void onComplete(boolean success);
    }

    private static boolean sendRequest(String request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            // getResponseCode sends the request; any status but 200, including other 2xx codes,
            // counts as failure.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            // Malformed URLs, timeouts and I/O errors all end here, and the caller sees false
            // after the log line.
            MyLog.e(TAG, "Request failed: " + request + " " + e.toString(), MyLog.WARNING);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Performs the request on a worker thread and reports the result on the main thread.
     */
    public static void sendRequestAsync(final String request, final RequestHandler handler) {
        // Built on the calling thread but bound to the main looper, so onComplete runs on the main
        // thread whichever thread called this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = sendRequest(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(success);
                    }
                });
            }
        }).start();
    }
}
