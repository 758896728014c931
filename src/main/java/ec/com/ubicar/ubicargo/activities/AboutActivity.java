/*
 * About screen that appends the installed version name to its title, puts a hidden spinner in the
 * action bar, and mails the log file when a button is pressed. onSendLog disables the button,
 * shows the spinner and hands the work to Mail, with this activity as its callback. The success,
 * error and exception callbacks re-enable the button, hide the spinner and show a toast on the UI
 * thread.
 */
package ec.com.ubicar.ubicargo.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.communication.Mail;
import ec.com.ubicar.ubicargo.communication.MailInterface;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;

import java.io.File;
import java.util.List;

public class AboutActivity extends AppCompatActivity implements MailInterface
{
    private static final String TAG = "AboutActivity";

    private static final String LOG_REPORT_EMAIL_ADD = "logreport@mail.example";
    private static final String LOG_FILE_NAME = "LogFile.txt";
    private Button sendLog ;
    private ProgressBar progressBar;
    /**
     * Points to this activity, so Mail reports its results through the MailInterface methods
     * below.
     */
    private MailInterface mailInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView versionView = findViewById(R.id.title);
        sendLog = this.findViewById(R.id.btn_send_log);
        mailInterface = this;

        try {
            // The result is the layout's title text, a space, then versionName; if the package
            // lookup fails, the title is left unchanged.
            String version = versionView.getText()+" "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName ;
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(AboutActivity.class.getSimpleName(), e);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar);
        }

        setProgressBar() ;
    }

    private void setProgressBar()
    {
        // Created in code rather than from the layout, and attached to the action bar only later
        // by the posted runnable.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

        final AppCompatActivity context = this ;

        // Posted through the window's view, which is attached, since progressBar is attached
        // only inside the runnable.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // A 48 by 48 pixel custom view, offset 300 pixels from the left edge of the bar.
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(48, 48);
                params.setMargins(300, 0, 0, 0);
                // Hidden until onSendLog makes it visible.
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
                progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.progress_action_bar));
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(progressBar, params);
                }
            }
        });
    }

    public void onSendLog(View v)
    {
        // The button stays disabled until one of the result callbacks re-enables it, so a second
        // send cannot be started from it while one is pending.
        sendLog.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        String logPathName = DataUtils.getLogFilePath(LOG_FILE_NAME);
        File logFile = new File(logPathName);
        Mail m = new Mail(mailInterface);

        // When a log file exists, its path and file name are passed to Mail; otherwise a mail
        // saying no log exists goes to the same address.
        if (logFile.exists())
        {
            m.sendLogFileInEmail(this, AboutActivity.LOG_REPORT_EMAIL_ADD, logPathName, logFile.getName());
        }
        else
        {
            m.sendNoLogFileExistsMail(this, LOG_REPORT_EMAIL_ADD);
        }
    }

    /***
     * This method restore the UI in the thread that contain it
     */
    private void restoreUIonUIThread(final int msg, final String param)
    {
        final AppCompatActivity context = this ;
        // Runs through runOnUiThread, so the views are updated on the UI thread whatever thread
        // the callback arrives on.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // param fills the string's format argument; the success and error callbacks pass
                // null, and the exception callback passes the exception text.
                String finalMsg = getString(msg, param);
                sendLog.setEnabled(true);
                // INVISIBLE keeps the spinner's space in the action bar, unlike the GONE it
                // started with.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, finalMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMailSuccess()
    {
        MyLog.i(TAG, "Email was sent successfully", MyLog.INFORMATION);
        restoreUIonUIThread(R.string.about_msg_thanks_log, null);
    }

    @Override
    public void onMailError()
    {
        MyLog.i(TAG, "Email was not sent on " + TAG, MyLog.WARNING);
        restoreUIonUIThread(R.string.about_msg_thanks_fail, null);
    }

    @Override
    public void onMailException(String ex)
    {
        MyLog.i(TAG, " Email exception on " + TAG + ": " + ex, MyLog.SEVERE);
        restoreUIonUIThread(R.string.about_msg_thanks_exception, ex);
    }

    /**
     * Left empty: only onMailSuccess, onMailError and onMailException restore the button and the
     * spinner.
     */
    @Override
    public void onMailMultipleAttSuccess(List<String> filesAttName)
    {
        // Do nothing
    }

    @Override
    public void onMailMultipleAttError()
    {
        // Do nothing
    }
}
