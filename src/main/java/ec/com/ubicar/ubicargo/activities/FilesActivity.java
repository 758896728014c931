package ec.com.ubicar.ubicargo.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.MainApplication;
import ec.com.ubicar.ubicargo.Modes;
import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothAccess;
import ec.com.ubicar.ubicargo.bluetooth.BluetoothController;
import ec.com.ubicar.ubicargo.geo.TrackingController;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;
import ec.com.ubicar.ubicargo.utils.VersionHelper;
import ec.com.ubicar.ubicargo.utils.dialogs.UbiCarDialogType;
import ec.com.ubicar.ubicargo.utils.dialogs.UbiCarStandardDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that provides the bluetooth file mode options
 */

public class FilesActivity extends AppCompatActivity implements BluetoothAccess, UbiCarStandardDialog.UbiCarDialogInterface {
    private static final String TAG = "FilesActivity";
    private static final String TX_OK = "0";
    private static final String TX_FAILED = "1";
    private static final String TX_NO_FILE_FOUND = "2";
    private static final long DISCONNECT_TIMEOUT = 30000; // 30 sec
    private static final long LIST_TIMEOUT = 4000; // 4 sec for the list request
    private static final int LIMIT = 30;
    /**
     * Shared by all instances and filled through the static methods. Every adapter registered in
     * adapters is refreshed on each change.
     */
    private static final LinkedList<String> files = new LinkedList<>();
    private static final Set<ArrayAdapter<String>> adapters = new HashSet<>();
    private ArrayAdapter<String> adapter;
    private Context context;
    private MainApplication mainApplication;
    private BluetoothController bluetoothController;
    private TrackingController trackingController;
    private ColorStateList orgTextViewColors;
    private ProgressBar progressBar; //progress indicator
    private boolean isListToReceived = true;

    private MenuItem explorerItem;
    private ArrayList<View> viewArrayList = new ArrayList<>();
    private ListView listView;

    private TextView selectedFileName;
    private TextView selectedFileDate;
    private TextView selectedFileSize;
    private ImageView selectedFileIcon;

    private String selectedFile;
    private String selectedFileFromList;
    private String carShield;
    private int posSelectedItem;

    private int mReceivedBytes = 0;

    private int fileSize;
    private int porcentage;
    private boolean onSyncronization;
    private boolean updateBar = true;
    private DownloadAsyncTask mTask = null;

    private ProgressBar lineal_progress_bar; //ProgressBar for process certain file

    private boolean isFileDowloading = false;
    private boolean isFoundFile = false;

    /**
     * Handler for timeOut to get response of route list request.
     */
    Handler handlerListTimeOut = new Handler();

    private Runnable listTimeOut = new Runnable() {
        @Override
        public void run() {

            // Shows message that device not responding files.
            Toast.makeText(context, R.string.error_msg_dev_sync_md_list, Toast.LENGTH_LONG).show();
            MyLog.e(TAG, "Fallo en modo archivo al solicitar la lista", MyLog.SEVERE);

            // Sends MDF to the device again.
            bluetoothController.changeDeviceMode("MDF");

        }
    };

    /**
     * Handler for timeOut of UI files
     */
    Handler handlerScreenTimeOut = new Handler();
    private Runnable screenTimeOut = new Runnable() {
        @Override
        public void run() {
            // The screen timeout always finishes the activity. The toast appears only if a
            // download was in progress.
            if (isFileDownloading()) {
                Toast.makeText(context, R.string.error_msg_dev_sync_md_file, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    };

    /**
     * This method smoothly animates sync progress on actionBar
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The spinner is sized 64 by 64 with a 150 left margin in the action bar. It
                // starts hidden and is shown only while a list or file is requested. Any failure
                // here is ignored.
                final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(64, 64);
                lp.setMargins(150, 0, 0, 0);
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
                progressBar.setIndeterminateDrawable((ContextCompat.getDrawable(context, R.drawable.progress_action_bar)));
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(progressBar, lp);

                }
            } catch (Exception ignored) {
            }
        }
    };


    /**
     * Resets the timeout of the files search timer
     */
    private void resetListTimeOutTimer() {
        // Removing first keeps at most one pending list timeout.
        handlerListTimeOut.removeCallbacks(listTimeOut);
        handlerListTimeOut.postDelayed(listTimeOut, LIST_TIMEOUT);
    }

    /**
     * Stops the files search timer
     */
    private void stopListTimeOutTimer() {
        handlerListTimeOut.removeCallbacks(listTimeOut);
    }

    /**
     * start the files search timer
     */
    private void startListTimeOutTimer() {
        // Unlike the reset method, this does not remove a pending callback, so two calls queue two
        // timeouts.
        handlerListTimeOut.postDelayed(listTimeOut, LIST_TIMEOUT);
    }

    /**
     * Resets the timeout of the capture UI screen
     */
    private void resetScreenTimeOutTimer() {
        handlerScreenTimeOut.removeCallbacks(screenTimeOut);
        handlerScreenTimeOut.postDelayed(screenTimeOut, DISCONNECT_TIMEOUT);
    }

    /**
     * Stops the capture UI screen timer
     */
    private void stopScreenTimeOutTimer() {
        handlerScreenTimeOut.removeCallbacks(screenTimeOut);
    }

    /**
     * Start the capture UI screen timer
     */
    private void startScreenTimeOutTimer() {
        handlerScreenTimeOut.postDelayed(screenTimeOut, DISCONNECT_TIMEOUT);
    }

    /**
     * Updates the data of the list
     */
    private static void notifyAdapters() {
        for (final ArrayAdapter<String> adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds a file entry to the list if its name is valid
     *
     * @param fileInfo file entry
     */
    public static void addFile(String fileInfo) {

        String msg = fileInfo.trim();
        // Entries have the form name;size. Without a ";" the whole trimmed string is treated as
        // the name.
        String[] lines = msg.split(";");

        if (validateNameFile(lines[0])) {
            MyLog.e(TAG, "Adding file: " + lines[0], MyLog.INFORMATION);

            files.add(msg);
            // Keeps only the newest LIMIT (30) entries. Adding a 31st drops the oldest.
            while (files.size() > LIMIT) {
                files.removeFirst();
            }
            notifyAdapters();
        } else {
            String stringFormat = String.format("Invalid file name: %1$s", lines[0]);
            MyLog.i(TAG, stringFormat, MyLog.INFORMATION);
        }
    }

    /**
     * Clear the entire list of messages.
     */
    public static void clearMessages() {
        files.clear();
        notifyAdapters();
    }

    /**
     * Remove a file from the list
     *
     * @param fileName file name
     */
    public static void removeFile(String fileName) {
        files.remove(fileName);
        notifyAdapters();
    }

    /**
     * filter the file name
     *
     * @param name name of the file
     * @return if it is a valid file name
     */
    private static boolean validateNameFile(String name) {

        // Accepts names such as ABC123_DB.txt or ABC1234_DB.txt. The hyphenated form
        // ABC-123_DB.txt is tried only when the first pattern fails. matches() requires the whole
        // name to match.
        Pattern pattern = Pattern.compile("^[A-Z]{3}[0-9]{3,4}_DB.txt");
        Matcher matcher = pattern.matcher(name);

        if (!matcher.matches()) {
            pattern = Pattern.compile("^[A-Z]{3}-[0-9]{3,4}_DB.txt");
            matcher = pattern.matcher(name);
        }
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_files);

        context = this;
        mainApplication = (MainApplication) getApplicationContext();
        bluetoothController = mainApplication.getBluetoothController();
        trackingController = mainApplication.getTrackingController();

        mainApplication.setMode(Modes.MD_FILE);

        final TextView tvInformation = findViewById(R.id.title_ls);
        tvInformation.setText(getString(R.string.files_files_list_title));

        adapter = new FileListAdapter();
        listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onFileClick(files));

        // Registering the adapter lets the static addFile, removeFile and clearMessages refresh
        // this screen. onDestroy unregisters it.
        adapters.add(adapter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar);
        }

        if (bluetoothController != null) {
            bluetoothController.setBluetoothAccess(this);
        }

        setProgressBar();

        // The identifier falls back to the default resource value when the "id" preference is
        // unset.
        this.carShield = PreferenceManager.getDefaultSharedPreferences(this).getString("id", context.getString(R.string.settings_car_shield_default_value));
    }

    @Override
    public void onBackPressed() {
        MyLog.e(TAG, "onBackPressed", MyLog.INFORMATION);

        // While a download task is pending or running, Back asks for confirmation instead of
        // leaving.
        if (mTask != null && (mTask.getStatus() == AsyncTask.Status.RUNNING || mTask.getStatus() == AsyncTask.Status.PENDING) ) {
            UbiCarStandardDialog dialog = new UbiCarStandardDialog(this, "Sincronización", "Desea deterner el proceso de sincronización?", FilesActivity.this, UbiCarDialogType.SYNC);
            dialog.displayDialog(UbiCarStandardDialog.DIALOG_DELAY_50_MS);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Initialize the circular progress bar
     */
    private void setProgressBar() {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        runnable.run();
    }

    /**
     * Sets changes to the selected element
     *
     * @param v         View selected
     * @param color     selected color
     * @param drawFiled icon element in selected
     */
    private void setSelectedColorToSelectedView(View v, int color, int drawFiled) {
        int _color = ContextCompat.getColor(getApplication(), color);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), drawFiled);

        selectedFileName = v.findViewById(R.id.fileName);
        selectedFileName.setTextColor(_color);

        selectedFileDate = v.findViewById(R.id.fileDate);
        selectedFileDate.setTextColor(_color);

        selectedFileSize = v.findViewById(R.id.fileSize);
        selectedFileSize.setTextColor(_color);

        selectedFileIcon = v.findViewById(R.id.icon_file);
        selectedFileIcon.setImageDrawable(drawable);
    }

    /**
     * Applies color and filter changes to the complete list
     *
     * @param parent    AdapterView
     * @param color     color resource for the items
     * @param drawField icon resource for the items
     */
    private void setDisableColorToViewItems(AdapterView<?> parent, int color, int drawField) {
        int _color = ContextCompat.getColor(getApplication(), color);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), drawField);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View itemView = parent.getChildAt(i);
            // Every view collected here is recolored later by restoreFilesScreen through
            // setColorAndDrawableToViewItems.
            viewArrayList.add(itemView);

            TextView selectedFileName = itemView.findViewById(R.id.fileName);
            selectedFileName.setTextColor(_color);

            TextView selectedFileDate = itemView.findViewById(R.id.fileDate);
            selectedFileDate.setTextColor(_color);

            TextView selectedFileSize = itemView.findViewById(R.id.fileSize);
            selectedFileSize.setTextColor(_color);

            ImageView selectedFileIcon = itemView.findViewById(R.id.icon_file);
            selectedFileIcon.setImageDrawable(drawable);
        }
    }

    /**
     * Sets changes to all elements of the list
     *
     * @param color     assign a color
     * @param drawField assign an image
     */
    private void setColorAndDrawableToViewItems(int color, int drawField) {
        int _color = ContextCompat.getColor(getApplication(), color);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), drawField);

        for (View itemView : viewArrayList) {

            TextView selectedFileName = itemView.findViewById(R.id.fileName);
            selectedFileName.setTextColor(_color);

            TextView selectedFileDate = itemView.findViewById(R.id.fileDate);
            selectedFileDate.setTextColor(_color);

            TextView selectedFileSize = itemView.findViewById(R.id.fileSize);
            selectedFileSize.setTextColor(_color);

            ImageView selectedFileIcon = itemView.findViewById(R.id.icon_file);
            selectedFileIcon.setImageDrawable(drawable);
        }
    }

    /**
     * Method that do the process to receive a file.
     *
     * @param parent parent view
     * @param v      view of the file
     * @param fileName string name
     */
    private void processingFile(AdapterView<?> parent, View v, String fileName) {

        selectedFileFromList = DataUtils.getFullPathBackupDirectory() + fileName;
        File file = new File(selectedFileFromList);

        listView.setEnabled(false);
        setDisableColorToViewItems(parent, R.color.colorDisabledText, R.drawable.ic_file_disabled);
        setSelectedColorToSelectedView(v, R.color.colorAccent, R.drawable.ic_file);
        explorerItem.setEnabled(false);
        setFileDownloading(true);

        // If the file already exists in the backup directory, nothing is requested. The entry is
        // dropped from the list and the activity finishes.
        if (!file.exists()) {
            try {
                // The size comes from the second ";" field of the entry. If it cannot be parsed,
                // the failure is logged and no file is requested.
                fileSize = Integer.parseInt(selectedFile.split(";")[1]);
                if (bluetoothController != null) {
                    bluetoothController.getFile(selectedFile);
                }

                lineal_progress_bar = findViewById(R.id.lineal_progress_bar);
                // The bar is scaled to bytes times 100. For example, fileSize 2000 gives a max of
                // 200000. The product is int arithmetic, so it stays in range only while fileSize
                // is below Integer.MAX_VALUE / 100, about 21 million.
                lineal_progress_bar.setMax(fileSize * 100);
                // Counting starts from zero before the task runs, and onPreExecute resets it
                // again.
                mReceivedBytes = 0;
                mTask = new DownloadAsyncTask(this);
                mTask.execute(fileSize);

            } catch (NumberFormatException e) {
                MyLog.e(TAG, "Can't convert the file size " + e.toString(), MyLog.SEVERE);
            }
        } else {
            restoreUIAfterSendingOnUIThread(context.getString(R.string.files_sync_in_process));
            finish();
        }
    }

    /**
     * Allows selecting a file
     *
     * @param model list of files
     * @return response an adapterview clicks
     */
    private AdapterView.OnItemClickListener onFileClick(final LinkedList<String> model) {

        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                String selecetFileFromModel = model.get(position);  // get filename
                MyLog.e(TAG, "PRESS ROUTE " + selecetFileFromModel + " " + Integer.toString(position), MyLog.INFORMATION);

                selectedFile = selecetFileFromModel.trim();

                posSelectedItem = position;

                String[] lines = selecetFileFromModel.split(";");

                // The second field is the size. A missing, non-numeric or negative size gives the
                // wrong-size message, zero gives the size-zero message, and only a positive size
                // goes on to the identifier check.
                if (lines.length > 1 && lines[1].matches("\\d+")) {
                    if (Long.parseLong(lines[1]) != 0) {
                        String fileNametemp = selectedFile.substring(0, selectedFile.indexOf(";"));
                        // Only files whose name contains the identifier stored under the "id"
                        // preference may be downloaded.
                        if (fileNametemp.contains(carShield)) {
                            processingFile(parent, v, fileNametemp);
                        } else {
                            String msg = getString(R.string.error_msg_file_wrong_id);
                            restoreUIAfterSendingOnUIThread(msg);
                        }
                    } else {
                        String msg = getString(R.string.msg_file_size_zero);
                        restoreUIAfterSendingOnUIThread(msg);

                    }
                } else {
                    String msg = getString(R.string.error_msg_file_wrong_size, lines[0]);
                    restoreUIAfterSendingOnUIThread(msg);
                }
            }
        };
    }

    /**
     * Allows restarting the activity to initial state.
     */
    private void restoreFilesScreen() {
        porcentage = 0;
        if (lineal_progress_bar != null) {
            lineal_progress_bar.setVisibility(View.GONE);
            lineal_progress_bar.setProgress(porcentage);
        }
        setColorAndDrawableToViewItems(R.color.defaultTextColor, R.drawable.ic_file);
        restoreToInitUI();
        setFileDownloading(false);
        resetScreenTimeOutTimer();
    }

    /**
     * Allows restoring the action bar to the start view
     */
    private void restoreToInitUI() {
        VersionHelper.refreshActionBarMenu(this);
        progressBar.setVisibility(View.GONE);
        listView.setEnabled(true);
    }

    /**
     * Allows set the file downloading status value.
     *
     * @param value boolean value.
     */
    private void setFileDownloading(boolean value) {
        this.isFileDowloading = value;
    }

    /**
     * Allows get the file downloading status value.
     * @return boolean boolean value.
     */
    private boolean isFileDownloading() {
        return this.isFileDowloading;
    }

    /**
     * This method is called when the file list request ends.
     *
     * @param msg a positive or negative response an end of documents
     */
    @Override
    public void OnListRequestEnd(String msg) {
        String _msg;

        switch (msg) {
            case TX_OK:
                _msg = getString(R.string.files_msg_list_completed);
                // A successful end with no entries shows the empty-list message instead.
                if (files.size() == 0) {
                    _msg = getString(R.string.files_msg_list_empty);
                }
                break;

            case TX_FAILED:
                _msg = getString(R.string.files_msg_list_uncompleted);
                break;

            default:
                _msg = "Error: " + msg;
                break;
        }
        stopListTimeOutTimer();
        restoreToInitUI();
        isListToReceived = true;
        Toast.makeText(FilesActivity.this, _msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Invoked by BLE when a new record is detected by the device
     */
    @Override
    public void OnListRequestItem() {
        // The first received item stops the list timeout. Later items do not restart it.
        stopListTimeOutTimer();
    }

    /**
     * This method is called if an error occurs when requesting a list
     */
    @Override
    public void OnListRequestError() {
        stopListTimeOutTimer();
        restoreToInitUI();
        isListToReceived = true;
        Toast.makeText(FilesActivity.this, R.string.files_msg_list_uncompleted, Toast.LENGTH_LONG).show();
    }

    /**
     * This method is called when a file request ends.
     *
     * @param msg a positive or negative response
     */
    @Override
    public void OnFileRequestEnd(String msg) {

        String _msg;
        // selectedFile must contain ";" here. It is set from a clicked entry of the form
        // name;size.
        String fileNametemp = selectedFile.substring(0, selectedFile.indexOf(";"));
        int _color = ContextCompat.getColor(getApplication(), R.color.defaultTextColor);

        switch (msg) {
            case TX_OK:
                _msg = getString(R.string.files_msg_file_received_ok, fileNametemp);
                Toast.makeText(FilesActivity.this, _msg, Toast.LENGTH_LONG).show();
                MyLog.i(TAG, "File ok: " + fileNametemp, MyLog.INFORMATION);
                isFoundFile = true;
                msg = "Recepción exitosa";
                restoreUIAfterSendingOnUIThread(msg);

                break;

            case TX_FAILED:
            // An unknown response code takes the failure branch. A switch on strings still sends
            // "2" to TX_NO_FILE_FOUND below, even though default is listed first.
            default:
                _msg = getString(R.string.files_msg_file_received_error, fileNametemp);
                // These views are set only by setSelectedColorToSelectedView, so a failure
                // reported before any file was selected has nothing to recolor.
                selectedFileName.setTextColor(_color);
                selectedFileDate.setTextColor(_color);
                selectedFileSize.setTextColor(_color);
                restoreFilesScreen();
                Toast.makeText(FilesActivity.this, _msg, Toast.LENGTH_LONG).show();
                MyLog.i(TAG, _msg, MyLog.INFORMATION);
                break;

            case TX_NO_FILE_FOUND:
                _msg = getString(R.string.files_msg_file_not_found, fileNametemp);
                MyLog.i(TAG, "File not found in device: " + fileNametemp, MyLog.INFORMATION);
                // Cancelling the task makes its loop delete any partial local file. This assumes
                // mTask is set, which it is only after processingFile started a download.
                mTask.cancel(true);
                isFoundFile = false;

                restoreUIAfterSendingOnUIThread(_msg);

                break;
        }
        // Clearing this flag stops the background polling loop in DownloadAsyncTask for every
        // outcome.
        onSyncronization = false;
    }

    /**
     * Notifies an increment of bytes received
     *
     * @param receivedBytes An integer value
     */
    @Override
    public void OnFileReceivedLine(int receivedBytes) {
        synchronized (this) {
            // Each reported line adds its byte count plus two more. For example, three lines of 40
            // bytes move mReceivedBytes from 0 to 126. The update is synchronized because
            // doInBackground reads this field from the worker thread.
            mReceivedBytes = mReceivedBytes + receivedBytes + 2;
        }
        if (updateBar) {
            if (fileSize != 0) {
                // The percentage is recomputed only on every other line, because updateBar flips
                // on each call. With fileSize 2000 and 500 bytes received it is 25. A fileSize of
                // zero is skipped to avoid dividing by zero.
                porcentage = (mReceivedBytes * 100) / fileSize;
            }
        }
        updateBar = !updateBar;
        // Each received line pushes the screen timeout back another 30 s, so the activity is not
        // closed while data keeps arriving.
        resetScreenTimeOutTimer();
    }

    /**
     * This method is called when the application is restarted by rebooting system board
     */
    @Override
    public void OnRestoreByRES() {
        MyLog.e(TAG, "Restore sending RES: ", MyLog.SEVERE);
        Toast.makeText(FilesActivity.this, R.string.error_msg_dev_reset_res, Toast.LENGTH_LONG).show();
        setFileDownloading(false);
        stopScreenTimeOutTimer();
        finish();
    }

    /**
     * This method is called when there is a failure with the SD card.
     */
    @Override
    public void OnSDCardFail() {
        MyLog.e(TAG, "Fail in SD card! restart device ", MyLog.SEVERE);
        Toast.makeText(FilesActivity.this, R.string.error_msg_dev_sdcard_fail, Toast.LENGTH_LONG).show();
        setFileDownloading(false);
        stopScreenTimeOutTimer();
        finish();
    }

    /**
     * This method is called when the application is restarted by a failed bluetooth module
     */
    @Override
    public void OnRestoreByBT() {
        MyLog.e(TAG, "Leak memory in device", MyLog.SEVERE);
        Toast.makeText(FilesActivity.this, R.string.error_msg_dev_reset_bt, Toast.LENGTH_LONG).show();
        setFileDownloading(false);
        stopScreenTimeOutTimer();
        finish();
    }

    /**
     * This method is called at the beginning of the process when the device takes
     * extra time to perform an automatic restart
     */
    @Override
    public void OnProtocolTimeOut() {
        MyLog.e(TAG, "Protocol time out", MyLog.SEVERE);
    }

    /**
     * This method is called when a sensor failure when the device is capturing data.
     */
    @Override
    public void OnSensorFail() {
        MyLog.e(TAG, "Sensor fail", MyLog.SEVERE);
    }

    /**
     * This method is called when bluetooth status changes
     *
     * @param connected bluetooth connection status
     */
    @Override
    public void OnStatusBluetooth(boolean connected) {
        MyLog.e(TAG, "Bluetooth connection loss", MyLog.SEVERE);
    }

    /**
     * This method is called when the device reports a wrong identifier.
     */
    @Override
    public void OnWrongID() {
        Toast.makeText(context, "Identificador Incorrecto!", Toast.LENGTH_SHORT).show();
    }

    /**
     * This method is called when the device wrong data structure sent.
     */
    @Override
    public void OnFileWrongDataStructur() {
        MyLog.e(TAG, "File data wrong structure", MyLog.SEVERE);
        Toast.makeText(FilesActivity.this, R.string.error_msg_file_wrong_structur, Toast.LENGTH_LONG).show();
    }

    /**
     * Restore UI action buttons, return to initial state and remove the selected file from the list
     *
     * @param msg a msg
     */
    private void restoreUIAfterSendingOnUIThread(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter wraps the shared files list, so both calls act on the same list. The
                // second call removes at most one more entry equal to selectedFile.
                adapter.remove(adapter.getItem(posSelectedItem));
                removeFile(selectedFile);
                restoreFilesScreen();
                mTask = null;
                Toast.makeText(FilesActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void OnYesClick(UbiCarDialogType type) {
        MyLog.i(TAG, "User finishes the synchronization", MyLog.INFORMATION);
        // Clearing the flag lets the polling loop exit, and finishing triggers onPause, which
        // cancels the task.
        onSyncronization = false;
        finish();
    }

    @Override
    public void OnNoClick(UbiCarDialogType type) {
        MyLog.i(TAG, "User does not finish the synchronization", MyLog.INFORMATION);

    }

    @Override
    protected void onDestroy() {
        stopListTimeOutTimer();
        adapters.remove(adapter);
        cleanListView();
        onSyncronization = false;
        super.onDestroy();
    }

    /**
     * If your Bluetooth connection is shut down, it shows a toast and finishes the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bluetoothController == null) {
            Toast.makeText(this, R.string.error_msg_bt_disabled_file, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Each resume requests file mode from the device. Without a controller the activity
            // finishes instead.
            bluetoothController.changeDeviceMode("MDF");
        }
        mainApplication.setMode(Modes.MD_FILE);
        startScreenTimeOutTimer();
    }

    /**
     * Checks if the activity running in pause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels any download and returns the device to MDS. onResume sends
        // MDF again on return.
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (bluetoothController != null) {
            bluetoothController.changeDeviceMode("MDS");
            mainApplication.setMode(Modes.MD_SENSE);
        }
        mainApplication.onActivityPaused(this);
    }

    /**
     * If the activity is stopped, restores the values and timeOut statuses
     */
    @Override
    protected void onStop() {
        super.onStop();
        mainApplication.setMode(Modes.MD_SENSE);
        mainApplication.onActivityStopped(this);
        stopScreenTimeOutTimer();
        // The activity always finishes when stopped, after a one-second pause on the main thread.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.files, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clean files _list view.
     */
    private void cleanListView() {
        try {
            // The adapter wraps the shared files list, so clearing it already empties that list.
            // clearMessages then refreshes every registered adapter.
            adapter.clear();
            adapter.notifyDataSetChanged();
            clearMessages();
        } catch (Exception e) {
            MyLog.e(TAG, "Excepción en " + TAG+ ": " + e.toString(), MyLog.SEVERE);
        }
    }

    /**
     * Allows selecting an option on the action menu
     *
     * @param item MenuItem that was selected from the bar.
     * @return boolean if the bar option was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.file) {
            if (bluetoothController != null) {
                cleanListView();
                progressBar.setVisibility(View.VISIBLE);
                // The list request clears the current entries first, disables the list, and starts
                // the 4 s list timeout.
                bluetoothController.getFileList(); // get file list
                item.setEnabled(false);
                isListToReceived = false;
                listView.setEnabled(false);
                startListTimeOutTimer();

            } else {
                Toast.makeText(FilesActivity.this, R.string.error_msg_bt_disabled_file, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * It allows to update the activity before it is displayed to the user
     *
     * @param menu Menu options
     * @return true response mandatory
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.file);
        // The list button stays disabled while a list request is pending. isListToReceived is
        // cleared when a request starts and set again on end or error.
        item.setEnabled(isListToReceived);
        // explorerItem stays null until the menu has been prepared. processingFile disables it, so
        // a click must come after menu preparation.
        explorerItem = menu.findItem(R.id.file);
        return true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // User touches extend the screen timeout only while idle. During a download only incoming
        // lines extend it.
        if(!isFileDownloading()){
            resetScreenTimeOutTimer();
        }

    }

    /**
     * Adapter that shows the name, date and size of each file.
     */
    private class FileListAdapter extends ArrayAdapter<String> {

        FileListAdapter() {
            super(FilesActivity.this, android.R.layout.simple_list_item_1, files);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            FileListHolder holder;

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.file_item, parent, false);
            }
            // A new holder is built on every bind, which also overwrites orgTextViewColors each
            // time.
            holder = new FileListHolder(convertView);
            convertView.setTag(holder);

            // Rows alternate background colors by position parity.
            if (position % 2 == 1) {
                convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
            }
            holder.populateFrom(files.get(position));
            return convertView;
        }
    }

    /**
     * This inner class is holder of the format of every item file.
     */
    private class FileListHolder {

        private TextView tvFileName, tvFileDate, tvFileSize;
        private ImageView ivIconFile;

        FileListHolder(View v) {
            tvFileName = v.findViewById(R.id.fileName);
            tvFileDate = v.findViewById(R.id.fileDate);
            tvFileSize = v.findViewById(R.id.fileSize);
            ivIconFile = v.findViewById(R.id.icon_file);

            orgTextViewColors = tvFileName.getTextColors();
        }

        void populateFrom(String info) {

            String[] lines = info.split(";");

            String name = lines[0];
            SimpleDateFormat inputFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // The date is the text between the first '_' and the first '.'. For names accepted by
            // validateNameFile this is "DB", so today's date is shown. Any other text is read as
            // ddMMyyyy and shown as dd/MM/yyyy. If parsing fails, the raw text is kept.
            String date = name.substring(name.indexOf('_') + 1, name.indexOf('.'));
            try {
                if (date.equals("DB")) {
                    date = outputFormat.format(new Date());
                } else {
                    date = outputFormat.format(inputFormat.parse(date));
                }
            } catch (ParseException e) {
                MyLog.e(TAG, "Execption on " + TAG +": " + e.toString(), MyLog.SEVERE);
            }

            tvFileName.setText(name);
            tvFileDate.setText(date);
            String bytesFile;
            try {
                // A missing or non-numeric size field is shown as "0 B".
                bytesFile = humanReadableByteCount(Long.parseLong(lines[1]), false);
            } catch (Exception e) {
                MyLog.e(TAG, "Exception bytes displaying" + e.toString(), MyLog.INFORMATION);
                bytesFile = "0 B";
            }
            tvFileSize.setText(bytesFile);

            // The icon is reset only when idle, so the disabled and selected icons set by
            // processingFile survive rebinding during a download.
            if(!isFileDownloading()){
                ivIconFile.setImageResource(R.drawable.ic_file);
            }
        }

        /**
         * Calculate the size of a file.
         *
         * @param bytes receive bytes file.
         * @param si receive format SI their value is false.
         * @return return the String format of size per unit.
         */
        private String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // exp picks the unit power, and %S upper-cases the prefix. For example, 1536 bytes
            // gives exp 1 and 1.5, which %.0f rounds to "2 KB". Values under 1024 are returned as
            // plain bytes.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + "";
            return String.format(Locale.US, "%.0f %SB", bytes / Math.pow(unit, exp), pre);
        }
    }

    public static class DownloadAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        private boolean bCancelTask = false;
        private WeakReference<FilesActivity> activityReference;

        @Override
        protected void onPreExecute() {
            MyLog.e(TAG, "Download starting...", MyLog.INFORMATION);

            FilesActivity activity = activityReference.get();
            // The task holds only a weak reference, so the activity may already be gone or
            // finishing. In that case the UI is left untouched.
            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                activity.onSyncronization = true;
                activity.mReceivedBytes = 0;
                activity.lineal_progress_bar.setVisibility(View.VISIBLE);
                activity.progressBar.setVisibility(View.VISIBLE);
                // Gives the bar a visible starting offset, on the bytes-times-100 scale. For
                // example, fileSize 900 has max 90000, so 500 shows about 0.6%. fileSize 7000 has
                // max 700000, so 20000 shows about 2.9%.
                if (activity.fileSize < 1000) {
                    activity.lineal_progress_bar.setProgress(500);
                } else if (activity.fileSize < 2000) {
                    activity.lineal_progress_bar.setProgress(1000);
                } else if (activity.fileSize < 5000) {
                    activity.lineal_progress_bar.setProgress(5000);
                } else if (activity.fileSize < 8000) {
                    activity.lineal_progress_bar.setProgress(20000);
                } else {
                    activity.lineal_progress_bar.setProgress(30000);
                }
            }
        }

        /**
         * Constructor of the inner class to receive data from the outer class.
         *
         * @param context Object type FilesActivity
         */
        DownloadAsyncTask(FilesActivity context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Allows get a status of cancel file task.
         *
         * @return boolean response of the status to cancel task.
         */
        private boolean getCancelStatus() {
            return bCancelTask;
        }

        @Override
        protected void onCancelled(Integer integer) {
            super.onCancelled(integer);
            MyLog.i(TAG, "Download cancelled", MyLog.INFORMATION);
            bCancelTask = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            MyLog.i(TAG, "Download cancelled 2", MyLog.INFORMATION);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            MyLog.e(TAG, "Download post executed", MyLog.INFORMATION);

            FilesActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                // Fills the bar completely when polling ends.
                activity.lineal_progress_bar.setProgress(activity.fileSize * 100);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            MyLog.i(TAG, "Download progress update " + values[0], MyLog.INFORMATION);

            FilesActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            } else {
                // The first publish is always 0, because mReceivedBytes was just reset. Skipping
                // zero keeps the starting offset set in onPreExecute from being wiped.
                if (values[0] != 0)
                    activity.lineal_progress_bar.setProgress(values[0]);
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            MyLog.i(TAG, "Progress update in background", MyLog.INFORMATION);
            MyLog.i(TAG, "File size: " + params[0], MyLog.INFORMATION);
            int sleepTime = 1500;
            int fileSize = params[0];
            // Polling interval by size. Sizes 5121 to 8191 wait 3500 ms, and sizes above 8192 wait
            // 5500 ms. The exact sizes 5120 and 8192 match neither band and keep 1500 ms.
            if (fileSize > 5*1024 && fileSize < 8*1024) {
                sleepTime = 3500;
            }

            if (fileSize > 8*1024) {
                sleepTime = 5500;
            }

            FilesActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return 0;
            }

            try {
                // The loop ends in three cases: the byte count reaches fileSize, the task is
                // cancelled, or onSyncronization is cleared. OnFileRequestEnd, OnYesClick and
                // onDestroy all clear onSyncronization. The fields are read through the activity
                // reference taken once before the loop.
                while ((activity.mReceivedBytes < fileSize) && !getCancelStatus() && activity.onSyncronization) {
                    MyLog.e(TAG, "Received bytes: " + activity.mReceivedBytes + " of " + fileSize, MyLog.INFORMATION);
                    // Progress is published as received bytes times 100, the same scale as
                    // setMax(fileSize * 100). A full download therefore fills the bar exactly.
                    publishProgress(activity.mReceivedBytes * 100);
                    DataUtils.delay(sleepTime);
                    // Once cancelled, a partly written local copy of the selected file is deleted,
                    // so a later attempt does not find it and skip the download.
                    if (isCancelled()) {
                        MyLog.e(TAG, "Already cancelled " + activity.mReceivedBytes + " of " + fileSize, MyLog.INFORMATION);
                        if (activity.selectedFileFromList != null) {
                            File f = new File(activity.selectedFileFromList);
                            MyLog.e(TAG, "Checking file: " +  f.getAbsolutePath(), MyLog.INFORMATION);
                            if (f.exists()) {
                                MyLog.e(TAG, "Exists", MyLog.INFORMATION);
                                if (f.delete()) {
                                    MyLog.e(TAG, "Incompleted file deleted", MyLog.INFORMATION);
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    }

}
