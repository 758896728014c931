/*
 * Keeps a serial link over an RFCOMM socket to a sensor unit at a configured MAC address and acts
 * on the text frames it sends. start() runs ConnectBT, an AsyncTask that opens the socket and
 * starts ConnectedThread. That thread gathers bytes until it sees CRLF, maps the frame header to a
 * message code and posts it to mIncomingHandler. IncomingHandlerCallback then updates SensorData,
 * syncs the last position and a pending database register, replies to the device, and reports
 * events to the optional BluetoothAccess listener. A failed connect schedules retry(), and a 20
 * second protocol timer fires when no complete frame arrives. The connection state, the handler
 * and the reader thread are static fields, so every instance shares them.
 */
package ec.com.ubicar.ubicargo.bluetooth;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import ec.com.ubicar.ubicargo.AppConstants;
import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.Modes;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.activities.FilesActivity;
import ec.com.ubicar.ubicargo.activities.StatusActivity;
import ec.com.ubicar.ubicargo.communication.ProtocolFormatter;
import ec.com.ubicar.ubicargo.data.RegisterItem;
import ec.com.ubicar.ubicargo.data.SensorData;
import ec.com.ubicar.ubicargo.data.TSensorFile;
import ec.com.ubicar.ubicargo.geo.TrackingController;
import ec.com.ubicar.ubicargo.geo.TrackingService;
import ec.com.ubicar.ubicargo.geo.model.OnePosition;
import ec.com.ubicar.ubicargo.geo.model.Position;
import ec.com.ubicar.ubicargo.receivers.AutostartReceiver;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * BluetoothManager reports adapter on/off changes back through onBluetoothUpdate, which keeps
 * isOnline current for start() and the retry loop.
 */
public class BluetoothController implements BluetoothManager.BluetoothHandler{
    private final static String 			TAG = BluetoothController.class.getSimpleName();
    private BluetoothDevice 				device;
    /**
     * Service record UUID for the insecure RFCOMM socket in ConnectBT; the UUIDs the device
     * advertises are only logged, never used to connect.
     */
    private static final UUID 				SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Null until setBluetoothAccess is called; the guarded paths skip the callback when it is
     * still null.
     */
    private BluetoothAccess				    bluetoothAccess;
    /**
     * Codes passed to IncomingHandlerCallback by the reader thread, and SAVE_MESSAGE by
     * saveRegister; each value must be unique.
     */
    private final static int NOCONNECTION_MESSAGE 					= 0;
    /**
     * The reader maps headers to codes: >BT; to 0, >VA; to 1, >SVK; to 3, >FL; to 4, >EDL; to 5,
     * >NDL; to 6, >FLE; to 7, >OK; to 8, >RES; to 9, >SDN; to 10, >NOK; to 11, >SER; to 12, >NFE;
     * to 13 and >W; to 14; frames with any other header are dropped.
     */
    private final static int VALUE_MESSAGE		 					= 1;
    private final static int SAVE_MESSAGE							= 2;
    private final static int SAVE_ACK_MESSAGE						= 3;
    private final static int	RECEIVING_LIST						= 4;
    private final static int	RECEIVED_CMP_LIST					= 5;
    private final static int	RECEIVED_UCP_LIST  					= 6;
    private final static int	RECEIVING_FILE	     				= 7;
    private final static int RECEIVED_FILE 							= 8;
    private final static int RESTORE								= 9;
    private final static int SDCARD_FAIL		 					= 10;
    private final static int RECEIVING_FILE_FAIL					= 11;
    private final static int SENSOR_FAIL 							= 12;
    private final static int FILE_NOT_EXIST 						= 13;
    private final static int WRONG_ID								= 14;

    // Responses
    private final static String RX_OK                    			= "0";
    /**
     * Result codes sent as the payload of >ERR and >AOK and passed to OnListRequestEnd and
     * OnFileRequestEnd; RX_OK_NOT_FILE_FOUND is used only when the device answers >NFE.
     */
    private final static String RX_FAILED                			= "1";
    private final static String RX_OK_NOT_FILE_FOUND     			= "2";

    // Connection states
    public static final int STATE_LISTEN 							= 1;
    private static final int STATE_CONNECTING 						= 2;
    private static final int STATE_CONNECTED 						= 3;
    private static final int STATE_NONE  							= 0;

    // Bluetooth
    private static int mState 										= STATE_NONE;
    @SuppressLint("HandlerLeak")
    private static Handler                    mIncomingHandler;
    /**
     * Assigned only after socket.connect() succeeds; sendMessage dereferences it inside its try,
     * so a send made before any connection is logged and dropped.
     */
    private static ConnectedThread            mConnectedThread;
    private BluetoothSocket                     btSocket         	= null;
    /**
     * Set true in onPostExecute on success and false in Disconnect; while it is true and a socket
     * exists, ConnectBT opens no new socket.
     */
    private boolean                             isBtConnected 		= false;
    /**
     * Gates the replies to value frames; it is set from outside through setDeviceStarted and
     * cleared by Disconnect.
     */
    private boolean								isDeviceStarted		= false;

    //data
    private StringBuilder 					stringBuilder 			= new StringBuilder();
    /**
     * Register line queued by saveRegister and sent with >SV; updateTimeInFrame needs it to hold
     * at least nine semicolon-separated fields.
     */
    private String                          newDataValue;
    private SensorData 	                    sensorOneData;
    private BluetoothManager		    	bluetoothManager;
    private PowerManager.WakeLock       	wakeLock;
    /**
     * Supplies the >VAK payload; if it is unset when a value frame arrives outside file mode, the
     * exception is caught and logged in VALUE_MESSAGE.
     */
    private RegisterItem				    registerItem;
    /**
     * Target of the current file download; getFile replaces it, so it must run before the >FLE;
     * and >OK; frames for that file arrive.
     */
    private TSensorFile								tSensorFile;

    // Handler for connection retries
    private Handler 						handler;
    private Runnable						retry;

    // Position data to update
    private Position 						currentPosition;
    private boolean							currentUpdate;

    // Internal flags
    private boolean							isOnline;
    /**
     * Pending-save flag: SAVE_MESSAGE sets it; an >SVK; ack, a >BT; greeting, a RESTORE outside
     * file mode, or the keep-alive after a save clears it.
     */
    private boolean                         isToUpdate = false;
    private boolean							isWaiting;

    // App preferences and data
    private String							macAddress;
    private String							carShield;
    /**
     * Private preferences file that holds the last synced position as strings.
     */
    private SharedPreferences 			    locationPreferences;
    private Context 					    context;

    //time
    private String							currentDate;
    private String							currentTime;

    //TrackingService
    private TrackingService 				service;

    //Save Database
    private TSensorFile					    dbSensorFile;
    /**
     * 0 means no >SV has gone out yet for the pending save; after >SV it is 1, so the next value
     * frame sends >AL instead and clears isToUpdate.
     */
    private int                                 saveCounterChecker = 0;
    /**
     * Consecutive bad list or file lines; a file transfer is aborted with RX_FAILED on the third
     * error, and a good line resets it.
     */
    private int									countRcvLinesError = 0;
    /**
     * Counts every >FL; frame, valid or not, so it can be checked against the total the device
     * reports in >EDL;.
     */
    private int									countRcvFilesFromList = 0;
    /**
     * Numeric payload of the last >BT; greeting, broadcast as FIRMWARE by UpdateUI.
     */
    private String							    currentFirmwareVersion;

    //Application
    private final MainApplication 			trackSensor;

    /**
     * Created at field init, so the timeout runs on the looper of the thread that built this
     * controller, even though the reader thread resets it.
     */
    private Handler                             handlerProtocolTimeOut = new Handler();
    /**
     * 20000 ms, that is 20 seconds without a complete frame.
     */
    private final static long                   DISCONNECT_TIMEOUT = 20000;
    /**
     * Runs only if no reset came within DISCONNECT_TIMEOUT; the listener decides what a timeout
     * does.
     */
    private Runnable                            protocolTimeOut = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAccess != null){
                bluetoothAccess.OnProtocolTimeOut();
            }
        }
    };

    /**
     * Removing before posting keeps at most one timeout pending; the reader calls this for every
     * complete frame, so the 20 s window restarts after each one.
     */
    private void resetProtocolTimeOutTimer() {
        handlerProtocolTimeOut.removeCallbacks(protocolTimeOut);
        handlerProtocolTimeOut.postDelayed(protocolTimeOut, DISCONNECT_TIMEOUT);
    }

    /**
     * Called from Disconnect so a closed link does not report a timeout later.
     */
    private void stopProtocolTimeOutTimer() {
        handlerProtocolTimeOut.removeCallbacks(protocolTimeOut);
    }

    /**
     * Posts without removing first; it runs once after a successful connect, and later frames go
     * through resetProtocolTimeOutTimer.
     */
    private void startProtocolTimeOutTimer() {
        handlerProtocolTimeOut.postDelayed(protocolTimeOut, DISCONNECT_TIMEOUT);
    }

    /**
     * The context must be the TrackingService, because it is cast to that type; setup reads the
     * MAC and id preferences, takes the adapter state once, snapshots date and time, and registers
     * the controller with the application.
     */
    public BluetoothController(Context context){
        this.context		 		= context;
        service 	 		 		= (TrackingService) context;
        sensorOneData		 		= new SensorData(context);
        handler			 			= new Handler();
        SharedPreferences data 		= PreferenceManager.getDefaultSharedPreferences(context);

        locationPreferences 	 	= context.getSharedPreferences("App_location", Context.MODE_PRIVATE);

        bluetoothManager		 	= new BluetoothManager(context, this);
        // Initial adapter state only; onBluetoothUpdate keeps it current afterwards.
        isOnline 					= bluetoothManager.isOnline();
        macAddress 			 		= data.getString("mac", context.getString(R.string.settings_mac_default_value));
        carShield 			 		= data.getString("id", context.getString(R.string.settings_car_shield_default_value));
        currentDate	    	 		= DataUtils.getCurrentDate();
        currentTime		 	 		= DataUtils.getCurrentTime();

        PowerManager powerManager   = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Partial wake lock tagged with the class name, created only when the power service is
            // available.
            wakeLock                = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        trackSensor             =   (MainApplication) context.getApplicationContext();
        trackSensor.setBluetoothController(this);
        // Save data
        String saveName				= carShield + "_DB.txt";
        dbSensorFile 			    = new TSensorFile(saveName);
    }
    /**
     * Connects only when the adapter was reported online, then starts the manager either way so
     * later adapter changes reach onBluetoothUpdate.
     */
    public void start(){
        if(isOnline) {
            Log.e(TAG, "BT IS ONLINE");
            connect();
        } else
            Log.e(TAG, "BT IS NOT ONLINE");

        // Bluetooth starts
        bluetoothManager.start();
    }
    /**
     * Order matters: stop the manager, interrupt the reader, drop its queued frames, set NONE,
     * broadcast STATUS false, wait 200 ms on the calling thread, close the socket, then drop
     * pending retries. With the state at NONE, a retry runnable that is still running will not
     * reconnect.
     */
    public void stop(){
        // Bluetooth stops
        bluetoothManager.stop();
         // Connection
         MyLog.i(TAG, "Stop BT Communication", MyLog.INFORMATION);
         // Interrupting alone does not end a blocked read; closing the socket in Disconnect makes
         // that read fail, which ends the loop through its catch.
         if (mConnectedThread != null) {
            mConnectedThread.interrupt();
         }

         if (mIncomingHandler != null) {
            mIncomingHandler.removeCallbacksAndMessages(null);
         }
         setState(STATE_NONE);

         Intent bintent = new Intent(AppConstants.STATUS_ACTION);
         bintent.putExtra("STATUS", false);
        context.sendBroadcast(bintent);
        try {
            Thread.sleep(AppConstants.DELAY_200MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
         // Disconnect and stop the socket
         Disconnect();
         // remove all data coming from device
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Same teardown as stop(), except that it broadcasts RESET_ACTION with RESET false instead of
     * the status broadcast.
     */
    public void restart() {
        // Bluetooth stops
        bluetoothManager.stop();
        // Connection
        MyLog.i(TAG, "Stop BT Communication restart", MyLog.INFORMATION);
        if (mConnectedThread != null) {
            mConnectedThread.interrupt();
        }
        if (mIncomingHandler != null) {
            mIncomingHandler.removeCallbacksAndMessages(null);
        }
        setState(STATE_NONE);
        Intent bintent = new Intent(AppConstants.RESET_ACTION);
        bintent.putExtra("RESET", false);
        context.sendBroadcast(bintent);
        try {
            Thread.sleep(AppConstants.DELAY_200MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Disconnect and stop the socket
        Disconnect();
        // remove all data coming from device
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onBluetoothUpdate(boolean status) {
        StatusActivity.addMessage(context.getString(R.string.status_connectivity_change));
        if(!status){
            MyLog.i(TAG, "Bluetooth Connectivity changed to false", MyLog.INFORMATION);
            if(bluetoothAccess!= null) {
                bluetoothAccess.OnStatusBluetooth(status);
            } else {
                MyLog.i(TAG, "Bluetooth update: BT Access null", MyLog.INFORMATION);
            }
        }
        isOnline = status;
    }
    ////////////////////////////////
    //  CONNECTION WITH DEVICE
    ////////////////////////////////

    @SuppressLint("HandlerLeak")
    private void connect() {
        // Created on every call, even when no MAC is set, so saveRegister has a target; it uses
        // the looper of whichever thread calls connect().
        mIncomingHandler 				= new Handler(new IncomingHandlerCallback());
        // A null or empty MAC leaves the state unchanged and starts no connection attempt.
        if (macAddress != null && macAddress.length() > 0 ){
            MyLog.i(TAG,"Connect " + getState(), MyLog.INFORMATION);
            setState(STATE_CONNECTING);
            // A new task each time because an AsyncTask instance can run only once.
            new ConnectBT().execute();
        }
    }
    private void setState(int state) {
        mState = state;
    }

    public void setDeviceStarted(boolean deviceStarted) {
        isDeviceStarted = deviceStarted;
    }

    private boolean isDeviceStarted() {
        return isDeviceStarted;
    }

    // Waits until the previous message is sent, then writes a formatted message
    private void sendMessage(String header, String message) {
        // Polls every 10 ms while the previous write is flagged; write() sets the flag and only
        // this method clears it, after a 200 ms wait. Any exception here, including one from a
        // missing reader thread, is logged and the message is lost.
        try {
            while(mConnectedThread.isDataSending()) {
                DataUtils.delay(AppConstants.DELAY_10MS);
            }
            // ProtocolFormatter builds the framed text from header and payload; write sends its
            // bytes in the platform default charset.
            mConnectedThread.write(ProtocolFormatter.formatMessage(header, message));
            DataUtils.delay(AppConstants.DELAY_200MS); // to wait until flush
            mConnectedThread.SetDataSending(false);
        } catch (Exception e){
            MyLog.e(TAG, "Error 01: by sending message" + e.toString(), MyLog.SEVERE);
        }
    }

    /**
     * The payload is counter;id;date;time, built from a fresh date and time rather than the stored
     * ones; the first string is only logged. With counter 5 and id "ABC1" it becomes "5;ABC1;"
     * followed by today's date and time.
     */
    private void sendBTKMessage(){
        String dataOriginal = RegisterItem.instanceCounter + ";" + carShield + ";" + currentDate+ ";"+ currentTime;
        String dataCorregida = DataUtils.getCurrentDate();
        String timeCorregida = DataUtils.getCurrentTime();
        MyLog.i(TAG, "Original  data: " + dataOriginal, MyLog.INFORMATION);
        dataOriginal = RegisterItem.instanceCounter + ";" + carShield + ";" + dataCorregida + ";" + timeCorregida;
        MyLog.i(TAG, "Correcting data: " + dataOriginal, MyLog.INFORMATION);
        sendMessage(">BTK", dataOriginal);
    }

    /**
     * Returns the shared SensorData that value frames update; the connection check only picks the
     * log line.
     */
    public SensorData getSensorOneData() {
        if (isBtConnected) {
            MyLog.e(TAG, "BT conectado", MyLog.INFORMATION);
        } else {
            MyLog.e(TAG, "BT NO conectado", MyLog.INFORMATION);
        }
        return sensorOneData;
    }

    //////////////////////////////////////////////////////////////
    //  USER BLUETOOTH COMMUNICATION THREAD
    //////////////////////////////////////////////////////////////
    class ConnectedThread extends Thread {
        /**
         * If the socket streams can't be obtained they stay null, the first read in run() throws,
         * and the catch reports a lost connection.
         */
        private final InputStream 			mmInStream;
        private final OutputStream 			mmOutStream;
        private boolean                     dataSending = false;
        ConnectedThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn 			= socket.getInputStream();
                tmpOut 			= socket.getOutputStream();
            } catch (IOException e) {
                MyLog.e(TAG, "Temp sockets not created." + e.toString(), MyLog.SEVERE);
            }
            mmInStream 			= tmpIn;
            mmOutStream 		= tmpOut;
        }
        /**
         * Loops until interrupted or an error occurs; every exit path except a plain interrupt
         * goes through connectionLost, which stops the service.
         */
        public void run() {

            String rcv;
            int bytes 			= 0;
            // Reads up to 256 bytes at a time, so a long frame can span several reads before its
            // CRLF arrives.
            byte[] mmBuffer 	= new byte[256];

            while (!currentThread().isInterrupted()) {
                try {
                    // read() blocks; at end of stream it returns -1, and new String then throws,
                    // which also lands in the catch.
                    bytes = mmInStream.read(mmBuffer);
                    rcv = new String(mmBuffer, 0, bytes);
                    stringBuilder.append(rcv);
                    // A complete frame ends with CRLF; dispatch it by its header
                    if (stringBuilder.indexOf("\r\n") >= 0){
                        String data = stringBuilder.toString();
                        // Only complete frames count as activity for the protocol timeout.
                        resetProtocolTimeOutTimer();
                        Log.e(TAG, "Receiving " + data);
                        if (data.startsWith(">BT;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = NOCONNECTION_MESSAGE;
                            // The payload is everything after the first ';', with the trailing
                            // CRLF kept; a frame ">X;a;b\r\n" gives "a;b\r\n".
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">VA;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = VALUE_MESSAGE;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">SVK;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = SAVE_ACK_MESSAGE;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">FL;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RECEIVING_LIST;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">EDL;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RECEIVED_CMP_LIST;
                            // Trimmed here so the count in the payload parses with
                            // Integer.parseInt in RECEIVED_CMP_LIST.
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length()).trim();
                            mIncomingHandler.sendMessage(msg);
                        }  else if (data.startsWith(">NDL;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RECEIVED_UCP_LIST;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length()).trim();
                            mIncomingHandler.sendMessage(msg);
                        }  else if (data.startsWith(">FLE;")) {
                                Message msg = mIncomingHandler.obtainMessage();
                                msg.what = RECEIVING_FILE;
                                msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                                mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">OK;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RECEIVED_FILE;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);

                        } else if (data.startsWith(">NFE;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = FILE_NOT_EXIST;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">RES;")) {
                            // The >RES; frame is logged here and handled as RESTORE on the handler
                            // thread.
                            MyLog.i(TAG, "REINICIANDO DISPOSITIVO", MyLog.INFORMATION);
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RESTORE;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">SDN;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = SDCARD_FAIL;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">SER;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = SENSOR_FAIL;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">NOK;")) {
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = RECEIVING_FILE_FAIL;
                            msg.obj = data.substring(data.indexOf(";") + 1, data.length());
                            mIncomingHandler.sendMessage(msg);
                        } else if (data.startsWith(">W;")){
                            Message msg = mIncomingHandler.obtainMessage();
                            msg.what = WRONG_ID;
                            msg.obj = data.substring(data.indexOf(";") + 1,data.length());
                            mIncomingHandler.sendMessage(msg);
                        }
                        // Clears the collected text and the read buffer, matched or not, so every
                        // frame is handled at most once.
                        stringBuilder.delete(0, stringBuilder.length());
                        Arrays.fill(mmBuffer, (byte) 0);
                        Log.e(TAG, "receiving end");
                    }
                    // Waits 100 ms between reads; an interrupt during this sleep throws, and the
                    // catch then runs connectionLost.
                    Thread.sleep(100);
                } catch (Exception e) {
                    MyLog.e(TAG, "Connection lost: " + e.toString(), MyLog.INFORMATION);
                    connectionLost();
                    break;
                }
            }
            MyLog.i(TAG, "Bluetooth Communication Thread destroyed", MyLog.INFORMATION);
            // Detaches the controller from the application once the reader is gone.
            trackSensor.setBluetoothController(null);
        }
        /**
         * Formats the first length bytes as signed decimals separated by spaces; bytes {65, -1}
         * with length 2 give "65 -1".
         */
        public String split_in_string(byte[] in, int length) {
            StringBuilder builder = new StringBuilder();
            String sep = "";
            for (int i = 0; i < length; i++) {
                builder.append(sep).append(Integer.toString(in[i]));
                sep = " ";
            }
            return builder.toString();
        }
        /**
         * Writes under the thread's own lock and sets dataSending first; an IOException is only
         * logged, and the flag stays set until sendMessage clears it.
         */
        void write(String data) {
            byte[] byteMessage = data.getBytes();
            try {
                synchronized (this) {
                    dataSending = true;
                    mmOutStream.write(byteMessage);
                    mmOutStream.flush();
                }
            } catch (IOException e) {
                MyLog.e(TAG, "Error data send: " + e.getMessage(), MyLog.SEVERE);
            }
        }
        private void SetDataSending(boolean value) {
            this.dataSending = value;
        }
        private boolean isDataSending() {return this.dataSending;}
    }

    /**
     * Runs on the looper of the thread that called connect(), so frames are handled one at a time
     * in the order the reader posted them.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        /**
         * Returns false when the day has changed, after storing the new date and time and setting
         * RegisterItem.instanceCounter to 0; on the same day it returns true and changes nothing.
         */
        private boolean checkCurrentDate() {
            String newDate      = DataUtils.getCurrentDate();
            if(!newDate.equals(currentDate)){
                currentDate 	= newDate;
                currentTime 	= DataUtils.getCurrentTime();
                RegisterItem.instanceCounter = 0;
                return false;
            }
            return true;
        }
        /**
         * Broadcasts the temperature and humidity computed from SensorData, plus the firmware
         * value from the last greeting.
         */
        void UpdateUI() {
            Intent bintent = new Intent(AppConstants.DATA_ACTION);
            bintent.putExtra("TEMPERATURE", sensorOneData.calculateCurrentTemperature());
            bintent.putExtra("HUMIDITY", sensorOneData.calculateCurrentHumidity());
            bintent.putExtra("FIRMWARE", currentFirmwareVersion);
            context.sendBroadcast(bintent);
        }

        /**
         * An alarm goes out only while the "status" preference is true; preferencesUpdate sets it
         * false when location is unavailable, which also stops alarms.
         */
        private void sendAlarm() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            MyLog.i(TAG, "Sending Alarm on background", MyLog.INFORMATION);
            if (preferences.getBoolean("status", false)) {
                OnePosition oneAlarm = new OnePosition(context, sensorOneData);
                oneAlarm.getCurrentLocation();
            } else {
                MyLog.i(TAG, context.getString(R.string.settings_status_off_summary), MyLog.INFORMATION);
            }
        }

        /**
         * Sends an alarm whenever SensorData reports an event for sensor 1.
         */
        void CheckSensors() {
            //sensor 1
            if (sensorOneData.checkEventSensor()) {
                MyLog.e(TAG, "ENVIAR ALARMA", MyLog.INFORMATION);
                StatusActivity.addMessage("Envio alarma sensor 1");
                sendAlarm();
            }
        }
        /**
         * Replaces fields 3 and 4 with the stored date and time, turning ';' into ':' in the time,
         * and rebuilds from the first nine fields only. "a;b;c;d;e;f;g;h;i" becomes "a;b;c;"
         * followed by date;time;f;g;h;i. Fewer than nine fields throws, and VALUE_MESSAGE catches
         * it.
         */
        void updateTimeInFrame() {
            String data[] = newDataValue.split(";");
            data[3] = currentDate;
            data[4] = currentTime.replace(";", ":");
            newDataValue = data[0] + ";" + data[1] + ";" + data[2] + ";" + data[3] + ";" + data[4] + ";" + data[5] + ";" + data[6] + ";" + data[7] + ";" + data[8];
        }
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Greeting from the device: it cancels any pending save, and in file mode the
                // listener is told the device restored.
                case NOCONNECTION_MESSAGE:
                    String data = (String) msg.obj;
                    MyLog.i(TAG, "MESSAGE: " + data, MyLog.INFORMATION);
                    isToUpdate = false;
                    if (trackSensor.getMode() == Modes.MD_FILE && bluetoothAccess != null) {
                        bluetoothAccess.OnRestoreByBT();
                    }
                    // Called for its side effect only, which resets the counter on a new day
                    // before the >BTK reply.
                    checkCurrentDate();
                    // A bare CRLF payload carries no number, so the current counter is sent as it
                    // is.
                    if (data.equals("\r\n")) {
                        sendBTKMessage();
                    } else {
                        // The character class removes CR, LF and '|'; "42\r\n" becomes "42", which
                        // sets the counter to 42. A payload that isn't a number gets no >BTK
                        // reply.
                        data = data.replaceAll("([\\r|\\n])", "");
                        try {
                            RegisterItem.instanceCounter = Integer.parseInt(data);
                            currentFirmwareVersion = data;
                            sendBTKMessage();
                        } catch (Exception e) {
                            MyLog.e(TAG, "Error de conversi\u00f3n en BT " + e.toString(), MyLog.SEVERE);
                        }
                    }
                    break;
                case VALUE_MESSAGE:
                    // The payload is counter;temperature;humidity; an empty first field keeps the
                    // current counter.
                    data = (String) msg.obj;
                    try {
                        if (!data.split(";")[0].equals("")) {
                            RegisterItem.instanceCounter = Integer.parseInt(data.split(";")[0]);
                        }
                        sensorOneData.updateTemp(data.split(";")[1]);
                        sensorOneData.updateHum(data.split(";")[2]);

                        // Update Object with position to be fresh
                        boolean update = SyncPosition();
                        // Without a started device no reply is sent, but the UI, the alarm check
                        // and the database sync below still run.
                        if (isDeviceStarted()){
                            // Service
                            if(service.isLocationServiceRunning()) {
                                MyLog.i(TAG, "Location service is running ", MyLog.INFORMATION);
                                sendMessage(">AL", "stay alive");
                            } else {
                                if (isToUpdate) {
                                    MyLog.e(TAG, "Time to update ", MyLog.INFORMATION);

                                    // UPDATE DUE TIME
                                    if (saveCounterChecker == 0) {
                                        // In file mode a pending save is not sent; the device is
                                        // asked to switch to file mode instead.
                                        if (trackSensor.getMode() == Modes.MD_FILE) {
                                            changeDeviceMode("MDF");
                                        } else {
                                            // On a new day the >BTK with the reset counter goes
                                            // first and the pending line's date and time are
                                            // rewritten; the checker stays 0, so the next value
                                            // frame sends the >SV.
                                            if (!checkCurrentDate()) {
                                                sendBTKMessage();
                                                updateTimeInFrame();
                                            } else {
                                                MyLog.i(TAG, "Sending saving message " + newDataValue, MyLog.INFORMATION);
                                                sendMessage(">SV", newDataValue);
                                                saveCounterChecker++;
                                            }
                                        }
                                    } else {
                                        MyLog.e(TAG, "Sending stay alive after saving", MyLog.INFORMATION);
                                        sendMessage(">AL", "stay alive");
                                        // Clears the pending save even if no >SVK; ack has
                                        // arrived.
                                        isToUpdate = false;
                                    }
                                } else {
                                    // No pending update
                                    if (trackSensor.getMode() == Modes.MD_FILE) {
                                        changeDeviceMode("MDF");
                                    } else {
                                        // Regular acknowledgement carrying the current register;
                                        // every value frame without a pending save resets both
                                        // counters below.
                                        sendMessage(">VAK", registerItem.getRegisterAsString());
                                    }
                                    saveCounterChecker = 0;
                                    countRcvFilesFromList = 0;
                                }
                            }
                        } else {
                            MyLog.e(TAG, "Force to offline", MyLog.INFORMATION);
                        }
                        // Update UI
                        if(update) {
                            UpdateUI();
                        }

                        // Check sensors
                        CheckSensors();

                        // Check if exists
                        SyncDBFile();

                    } catch (Exception e){
                        MyLog.e(TAG, "Crash in value: " + e.toString(), MyLog.SEVERE);
                    }
                    break;
                case SAVE_MESSAGE:
                    // Stores the register line queued by saveRegister and marks it pending for the
                    // next value frames.
                    newDataValue = (String) msg.obj;
                    isToUpdate = true;
                    break;
                case SAVE_ACK_MESSAGE:
                    // The device confirmed the save, so the next value frame gets a regular >VAK.
                    isToUpdate = false;
                    break;
                case RECEIVING_LIST:
                    // Every item counts toward the total, valid or not; a valid line is listed
                    // with its last field removed, so "A;B;C\r\n" is shown as "A;B", and >NXT asks
                    // for the next item.
                    data = (String) msg.obj;
                    countRcvFilesFromList++;
                    if (TSensorFile.isValidLine(data)){
                        FilesActivity.addFile(data.substring(0, data.lastIndexOf(";")));
                        countRcvLinesError  = 0;
                        bluetoothAccess.OnListRequestItem();
                        sendMessage(">NXT", "nxt");
                    } else {
                        MyLog.e(TAG, "Receiving list failed: " + data, MyLog.INFORMATION);
                        DataUtils.delay(20);
                        countRcvLinesError++;
                        // For lists the error count only wraps back to 0 after three errors; the
                        // transfer is never aborted and each bad line gets >ERR.
                        if (countRcvLinesError > 2) {
                            countRcvLinesError = 0;
                        }
                        sendMessage(">ERR", RX_FAILED);
                    }
                    break;
                case RECEIVED_CMP_LIST:
                    MyLog.i(TAG, "List completed ", MyLog.INFORMATION);
                    data = (String) msg.obj;
                    try {
                        // The device's total is compared with the local count: 10 reported and 10
                        // received gives "0", 9 received gives "1". A total that doesn't parse is
                        // passed to the listener unchanged.
                        int rcvItemsBT = Integer.parseInt(data);
                        data =  (rcvItemsBT == countRcvFilesFromList) ? RX_OK : RX_FAILED;
                    } catch (Exception e){
                        MyLog.e(TAG, "In list: can't convert "  + data + "into integer", MyLog.SEVERE);
                    }
                    if(bluetoothAccess!= null){
                        bluetoothAccess.OnListRequestEnd(data);
                    }
                    countRcvFilesFromList = 0;
                    break;
                case RECEIVED_UCP_LIST:
                    // Incomplete list from the device: the request ends as failed and the count is
                    // reset for the next listing.
                    MyLog.e(TAG, "Fail: List uncompleted ", MyLog.INFORMATION);
                    bluetoothAccess.OnListRequestEnd(RX_FAILED);
                    countRcvFilesFromList = 0;
                    break;
                case RECEIVING_FILE:
                    // With no download started, the payload is echoed back in >ERR.
                    data = (String) msg.obj;
                    if (tSensorFile == null) {
                        sendMessage(">ERR", data);
                    } else if (tSensorFile.isValidData(data) && trackSensor.getMode() != Modes.MD_SENSE) {
                        if (tSensorFile.getDataStatus()) {
                            Log.e(TAG, "Received: "+ data);
                            tSensorFile.AppendDataInCSVFile();
                        } else {
                            Log.e(TAG, "REPEATED: "+ data);
                        }
                        countRcvLinesError = 0;
                        sendMessage(">NXT", "nxt");
                        bluetoothAccess.OnFileReceivedLine(tSensorFile.getReceivedBytes());
                    } else {
                        MyLog.e(TAG, "Fail: Receiving file: " + tSensorFile.getLineData().split(";").length, MyLog.SEVERE);
                        // A line that doesn't split into nine fields is also reported as a
                        // structure error; on the third consecutive bad line the transfer ends
                        // with RX_FAILED and the count is reset.
                        if (tSensorFile.getLineData().split(";").length != 9 && bluetoothAccess != null) {
                            bluetoothAccess.OnFileWrongDataStructur();
                        }
                        countRcvLinesError++;
                        if (countRcvLinesError > 2) {
                            bluetoothAccess.OnFileRequestEnd(RX_FAILED);
                            countRcvLinesError = 0;
                        }
                        sendMessage(">ERR", RX_FAILED);
                    }
                    break;

                case RECEIVED_FILE:
                    data = (String) msg.obj;
                    String response;
                    // A checksum mismatch deletes the partial file and resets the checksum; a
                    // match copies the file into the database. Either way the same result goes to
                    // the listener and to the device in >AOK.
                    if (!tSensorFile.isValidChSum(data)){
                        MyLog.i(TAG, "Fail: Received file ", MyLog.INFORMATION);
                        if (tSensorFile.deleteTSensorFile()){
                            MyLog.e(TAG, "File deleted!", MyLog.SEVERE);
                        }
                        DataUtils.delay(AppConstants.DELAY_200MS);
                        response = RX_FAILED;
                        tSensorFile.resetCheckSum();
                    } else {
                        MyLog.i(TAG, "Received file OK", MyLog.INFORMATION);
                        DataUtils.delay(AppConstants.DELAY_200MS);
                        response = RX_OK;
                        // Copy file to DataBase.
                        if (tSensorFile.copyTSensorFile()) {
                            MyLog.i(TAG, "File is registered!", MyLog.INFORMATION);
                        }
                    }
                    bluetoothAccess.OnFileRequestEnd(response);
                    sendMessage(">AOK", response);
                    break;

                case FILE_NOT_EXIST:
                    // The device has no such file; this is reported as a distinct result and
                    // acknowledged with code "2".
                    bluetoothAccess.OnFileRequestEnd(RX_OK_NOT_FILE_FOUND);
                    tSensorFile.resetCheckSum();
                    sendMessage(">AOK", RX_OK_NOT_FILE_FOUND);
                    break;

                case RESTORE:
                    // Both branches ask the listener to restore; only outside file mode is the
                    // pending save dropped as well.
                    if (trackSensor.getMode() == Modes.MD_FILE) {
                        // Try to restore the device
                        if (bluetoothAccess != null) {
                            bluetoothAccess.OnRestoreByRES();
                        }
                    } else {
                        // Try to restore the device
                        isToUpdate = false;
                        if (bluetoothAccess != null) {
                            bluetoothAccess.OnRestoreByRES();
                        }
                    }
                    break;
                case RECEIVING_FILE_FAIL:
                    // The device aborted the transfer: the partial file is deleted, the checksum
                    // is reset and the abort is acknowledged with "1".
                    MyLog.i(TAG, "Receiving file failed", MyLog.INFORMATION);
                    if (bluetoothAccess != null) {
                        bluetoothAccess.OnFileRequestEnd(RX_FAILED);
                    }
                    if (tSensorFile != null) {
                        if (tSensorFile.deleteTSensorFile()) {
                            MyLog.i(TAG, "Deleted existing ubicargo sensor file!", MyLog.INFORMATION);
                        }
                        tSensorFile.resetCheckSum();
                    }
                    sendMessage(">AOK", RX_FAILED);
                    break;

                case SDCARD_FAIL:
                    // SD card, sensor and wrong-id errors are only passed on to the listener;
                    // nothing is sent back.
                    if (bluetoothAccess != null) {
                        bluetoothAccess.OnSDCardFail();
                    }
                    break;
                case SENSOR_FAIL:
                    if(bluetoothAccess != null){
                        bluetoothAccess.OnSensorFail();
                    }
                    break;
                case WRONG_ID:
                    if(bluetoothAccess != null){
                        bluetoothAccess.OnWrongID();
                    }
                    break;
                default:
                    break;
            }
            // Returns true so the handler treats every message as consumed.
            return true;
        }
    }

    /**
     * Runs on the reader thread; stopping the service ends the tracking service that owns this
     * controller.
     */
    private void connectionLost() {
        setState(STATE_NONE);
        if (mConnectedThread != null) {
            mConnectedThread.interrupt();
        }

        service.stopSelf();
    }

    /**
     * Only an open socket is torn down: the timer stops, the device is marked not started, and
     * either the listener hears false or, with no listener and the adapter on, the tracking
     * service is started again if it isn't running.
     */
    private void Disconnect() {
        MyLog.i(TAG,"Disconnecting", MyLog.INFORMATION);
        if (btSocket != null) //If the btSocket is busy
        {
            try {
                stopProtocolTimeOutTimer();
                setDeviceStarted(false);
                if(bluetoothAccess != null) {
                    MyLog.i(TAG, "Bluetooth Access ok", MyLog.INFORMATION);
                    bluetoothAccess.OnStatusBluetooth(false);
                } else {
                    MyLog.e(TAG, "Bluetooth Access null", MyLog.INFORMATION);
                    if(isBluetoothEnabled()){
                        restartTrackingService();
                    }
                }
                isBtConnected = false;
                // A failure to close is only logged; isBtConnected is already false at that point.
                btSocket.close(); //close connection
            } catch (IOException e) {
                MyLog.e(TAG, "Error 03 by disconnecting"+ e.toString(), MyLog.SEVERE);
            }
        } else {
            MyLog.i(TAG, "Bluetooth socket is null", MyLog.INFORMATION);
        }
    }

    private boolean isBluetoothEnabled(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Sends START_SERVICE_ACTION to AutostartReceiver with show false, but only when no
     * TrackingService is found running.
     */
    private void restartTrackingService() {
        if (isMyServiceRunning(TrackingService.class)){
            MyLog.i(TAG,"Service Running", MyLog.INFORMATION);
        } else {
            MyLog.i(TAG,"Service NO Running", MyLog.INFORMATION);
            Intent intent = new Intent(context, AutostartReceiver.class);
            intent.setAction(AppConstants.START_SERVICE_ACTION);
            intent.putExtra("show", false);
            context.sendBroadcast(intent);
        }
    }
    /**
     * Matches by class name against the running services the ActivityManager reports; it returns
     * false when that manager isn't available.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refreshes the stored time, and on a new day the date with a counter reset, then schedules
     * one reconnect attempt after RETRY_DELAY.
     */
    private void retry(){
        MyLog.i(TAG,"retry  " + getState(), MyLog.INFORMATION);

        String date = DataUtils.getCurrentDate();
        String time = DataUtils.getCurrentTime();
        if (!time.equals(currentTime)){
            currentTime = time;
        }
        if (!date.equals(currentDate)){
            currentDate = date;
            currentTime = DataUtils.getCurrentTime();
            RegisterItem.instanceCounter = 0;
        }
        retry = new Runnable() {
            @Override
            public void run() {
                MyLog.i(TAG,"Online " + isOnline + " State" + getState(), MyLog.INFORMATION);

                // A failed ConnectBT leaves the state at CONNECTING, so this keeps looping
                // connect, fail, retry until the adapter goes offline or stop() sets NONE.
                if (isOnline && (getState() == STATE_CONNECTING || getState() == STATE_CONNECTED)) {
                    if(getState() == STATE_CONNECTING) {
                        MyLog.i(TAG,"State connecting", MyLog.INFORMATION);
                        // While still connecting, the UI is told the link is down and the local
                        // database is synced, so stored registers still go out without the device.
                        Intent bintent = new Intent(AppConstants.STATUS_ACTION);
                        bintent.putExtra("STATUS", false);
                        context.sendBroadcast(bintent);
                        SyncDBFile();
                    } else {
                        MyLog.i(TAG,"State connected!", MyLog.INFORMATION);
                    }
                    connect();
                } else {
                    // Not online or not connecting: this runnable is removed and the loop ends.
                    handler.removeCallbacks(this);
                }
            }
        };
        handler.postDelayed(retry, AppConstants.RETRY_DELAY);
    }

    private class ConnectBT extends AsyncTask<Void, Void, Void>
    {
        private BluetoothAdapter mBluetoothAdapter;
        /**
         * Starts true and only an IOException during the connect sets it false, which is what
         * makes onPostExecute call retry().
         */
        private boolean ConnectSuccess = true;

        @Override
        protected void onPreExecute(){
            MyLog.i(TAG, "Connecting...Please wait!!!", MyLog.INFORMATION);
        }

        @Override
        protected Void doInBackground(Void... devices) // the connection is done in background
        {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With the adapter off, no socket is opened and the task returns without an error.
            if(mBluetoothAdapter.isEnabled()) {

                Log.i(TAG,"BT Adapter is enabled");
                try
                {
                    if (btSocket == null){
                        Log.i(TAG,"BT Socket is null");
                    }
                    if (isBtConnected) {
                        Log.i(TAG,"BT is connected*");
                    } else {
                        Log.i(TAG,"BT is NOT paired");
                    }

                    // A new socket is made only when there is none or the last one isn't marked
                    // connected.
                    if (btSocket == null || !isBtConnected)
                    {
                        Log.i(TAG,"BT Socket is null or not connected");
                        device = bluetoothManager.getRemoteDevice(macAddress); // gets the device for the configured address
                        Log.i(TAG,"Device: "+ device.getAddress());
                        // Get device uuid.
                        ParcelUuid[] device_uuids = device.getUuids();
                        // Diagnostics only; any failure here, such as no socket yet or no
                        // advertised UUIDs, is logged and the connect goes on.
                        try {
                            MyLog.i(TAG,"Name: " + btSocket.getRemoteDevice().getName(), MyLog.INFORMATION);
                            MyLog.i(TAG,"UUID List: "+ device_uuids.length, MyLog.INFORMATION);

                            // Log the first UUID of the device
                            UUID uuid_temp = UUID.fromString(device_uuids[0].toString());
                            MyLog.i(TAG,"UUID: "+ uuid_temp.toString(), MyLog.INFORMATION);
                        } catch (Exception e){
                            MyLog.i(TAG,"UUID exception: "+ e.toString(), MyLog.INFORMATION);
                        }
                        btSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);    //create a RFCOMM (SPP) connection
                        // Discovery is cancelled first because a running scan slows RFCOMM
                        // connects.
                        mBluetoothAdapter.cancelDiscovery();
                        // Blocks this background thread until the link is up or an IOException is
                        // thrown.
                        btSocket.connect();

                        // The state is set before the reader starts, so frames handled right away
                        // see CONNECTED.
                        setState(STATE_CONNECTED);
                        // Start a thread called only when BT state is connected.
                        mConnectedThread = new ConnectedThread(btSocket);
                        mConnectedThread.start();
                    }
                }
                catch (IOException e)
                {
                    ConnectSuccess = false; // could not connect
                    // The socket is closed and set to null, so the next attempt builds a fresh
                    // one; the database is still synced after a failed attempt.
                    if (btSocket != null) { // if the btSocket is busy
                        try {
                            btSocket.close();
                        } catch (IOException e2) {
                            MyLog.e(TAG, "Error socket bt" + e2.toString(), MyLog.SEVERE);
                        }
                        btSocket = null;
                    }
                    MyLog.e(TAG, "Connecting exception!!! MAC: " + macAddress + e.toString(), MyLog.SEVERE);
                    SyncDBFile();
                    return null;
                }
            } else {
                Log.i(TAG,"BT Adapter is not enabled");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread: a failure schedules a retry; success informs the listener,
            // marks the link connected and starts the protocol timer.
            super.onPostExecute(result);

            if (!ConnectSuccess)
            {
                MyLog.i(TAG, "Bluetooth connection failed. Try again.", MyLog.INFORMATION);
                retry();
            }
            else
            {
                MyLog.i(TAG, "Connected.", MyLog.INFORMATION);
                if(bluetoothAccess!= null) {
                    bluetoothAccess.OnStatusBluetooth(true);
                }
                isBtConnected = true;
                startProtocolTimeOutTimer();
            }
        }
    }
    /**
     * Returns true only when both a tracking controller and a position exist; then it stores eight
     * location fields as strings in App_location. Without them, if both GPS and network providers
     * are off, or the position is null, it broadcasts STOP_SERVICE_ACTION and turns the "status"
     * preference off. Any exception returns false.
     */
    private boolean SyncPosition() {
        boolean update = false;
        TrackingController tracking = trackSensor.getTrackingController();
        try {
            if ((tracking != null && getCurrentPosition() != null)){
                // The position is forwarded to the tracking controller only when onPositionUpdate
                // marked it as not new.
                if (!getCurrentUpdateStatus()) {
                    MyLog.i(TAG, "Updaten current position", MyLog.INFORMATION);
                    tracking.onPositionUpdate(getCurrentPosition());
                }
                SharedPreferences.Editor editor = locationPreferences.edit();
                editor.putString("LOCATION_LAT", String.valueOf(getCurrentPosition().getLatitude())).apply();
                editor.putString("LOCATION_LON", String.valueOf(getCurrentPosition().getLongitude())).apply();
                editor.putString("LOCATION_PROVIDER", getCurrentPosition().getLocation().getProvider()).apply();
                editor.putString("LOCATION_TIME", String.valueOf(getCurrentPosition().getLocation().getTime())).apply();
                editor.putString("LOCATION_ALTITUD", String.valueOf(getCurrentPosition().getLocation().getAltitude())).apply();
                editor.putString("LOCATION_SPEED", String.valueOf(getCurrentPosition().getLocation().getSpeed())).apply();
                editor.putString("LOCATION_BEARING", String.valueOf(getCurrentPosition().getLocation().getBearing())).apply();
                editor.putString("LOCATION_ACURRANCY", String.valueOf(getCurrentPosition().getLocation().getAccuracy())).apply();
                editor.apply();
                update = true;
            } else {
            // GPS off or Service stop
                MyLog.i(TAG, "**SINCRONIZANDO POSICION NULL**", MyLog.INFORMATION);
                if (tracking == null) {
                    MyLog.e(TAG, "Tracking es null", MyLog.INFORMATION);
                }
                if (getCurrentPosition() == null) {
                    MyLog.e(TAG, "Current Position is null", MyLog.INFORMATION);
                }
                LocationManager locationManager =  (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    Log.e(TAG,"Manager no null");
                    if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                        MyLog.e(TAG, "Location deactivated service", MyLog.INFORMATION);
                        Intent intent = new Intent(context, AutostartReceiver.class);
                        intent.setAction(AppConstants.STOP_SERVICE_ACTION);
                        context.sendBroadcast(intent);
                        preferencesUpdate();
                    }
                    if (getCurrentPosition() == null) {
                        MyLog.e(TAG, "GPS sleeping", MyLog.INFORMATION);
                        Intent intent = new Intent(context, AutostartReceiver.class);
                        intent.setAction(AppConstants.STOP_SERVICE_ACTION);
                        context.sendBroadcast(intent);
                        preferencesUpdate();
                    }
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Error by synchronizing position update " + e.toString(), MyLog.SEVERE);
        }
        return update;
    }
    /**
     * Turns off the "status" preference, which also stops sendAlarm from requesting a location.
     */
    private void preferencesUpdate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("status", false);
        editor.apply();
    }

    /**
     * Synchronized because it is called from the ConnectBT background thread as well as the
     * handler thread. It needs both the file and a tracking controller, pushes one register per
     * call, and deletes the file once none is left.
     */
    private synchronized void SyncDBFile() {
        TrackingController tracking = trackSensor.getTrackingController();
        try {
            if (dbSensorFile.existsFile() && tracking != null) {
                String dataToUpdate = dbSensorFile.getRegisterToUpdate();
                if (dataToUpdate != null) {
                    dbSensorFile.updateRegisterInDataBase(tracking, dataToUpdate);
                } else {
                    dbSensorFile.deleteTSensorFile();
                }
            }
        } catch (IOException e){
            MyLog.e(TAG, "Error by synchronizing data base file " + e.toString(), MyLog.SEVERE);
        }
    }

    /**
     * Reports the adapter state from BluetoothManager, not whether the socket is connected.
     */
    public boolean getBluetoothStatus() {
        return isOnline;
    }

    public int getState() {
        return mState;
    }

    public void setBluetoothAccess(BluetoothAccess BluetoothAccess) {
        this.bluetoothAccess = BluetoothAccess;
    }

    public void setRegisterItem(RegisterItem registerItem) {
        this.registerItem = registerItem;
    }

    /**
     * Hands a register line to the SAVE_MESSAGE case, so a following value frame sends it in >SV.
     */
    public void saveRegister(String register) {
        // Before the first connect() there is no handler, and the register is dropped.
        if (mIncomingHandler != null) {
            mIncomingHandler.obtainMessage(SAVE_MESSAGE, register).sendToTarget();
        }
    }

    /**
     * Only stored; SyncPosition uses the value on the next value frame.
     */
    public void onPositionUpdate(Position position, boolean isNew) {
        Log.e(TAG, "On Position Update: " + isNew);
        currentPosition     = position;
        currentUpdate       = isNew;
    }

    private Position getCurrentPosition() {
        return currentPosition;
    }
    private boolean getCurrentUpdateStatus() {
        return currentUpdate;
    }

    /**
     * Callback type for receiving a single Location.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }

    public void getFileList(){
        // The device answers with >FL; items, each acknowledged with >NXT, and finishes with >EDL;
        // or >NDL;.
        MyLog.i(TAG,"Get the file list", MyLog.INFORMATION);
        sendMessage(">LS", "list");
    }
    public void changeDeviceMode(String mode) {
        // "MDF" sends >MDF; any other string is sent as the payload of >MDS.
        if (mode.equals("MDF")) {
            MyLog.i(TAG, "Changing to Device Mode File", MyLog.INFORMATION);
            sendMessage(">MDF", mode);
        } else {
            MyLog.i(TAG, "Changing to Device Mode Sense", MyLog.INFORMATION);
            sendMessage(">MDS", mode);
        }
    }
    public void getFile(String file) {
        // Only the first field of a "name;..." entry is used, and a fresh TSensorFile is created
        // before the request so incoming lines land in it.
        String data[] = file.split(";");
        MyLog.i(TAG, "Getting file " + data[0], MyLog.INFORMATION);
        tSensorFile = new TSensorFile(data[0]);
        sendMessage(">FLE", data[0]);
    }
    //bluetooth manager
    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }
}
