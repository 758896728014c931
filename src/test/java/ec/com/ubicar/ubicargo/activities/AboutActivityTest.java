/*
 * Tests AboutActivity's send-log button against a GreenMail SMTPS server on a dynamic port, which
 * reaches the app through the "ubicargo.smtp.host" and "ubicargo.smtp.port" system properties.
 * Once per class, trustGreenMail creates a keystore whose certificate names only localhost and
 * points GreenMail at it. Each test starts a fresh server, stores id ABC123 and builds the
 * activity, and tearDown stops the server. The cases cover a log attachment, the notice sent when
 * no log file exists, an unreachable server, and a host name the certificate does not cover.
 */
package ec.com.ubicar.ubicargo.activities;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import ec.com.ubicar.ubicargo.R;
import ec.com.ubicar.ubicargo.Wait;
import ec.com.ubicar.ubicargo.utils.DataUtils;
import ec.com.ubicar.ubicargo.utils.MyLog;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutActivityTest {

    private GreenMail greenMail;
    private AboutActivity activity;
    private Button sendLog;

    /**
     * GreenMail's certificate names localhost; the app checks the name, GreenMail's client
     * factory trusts the certificate.
     */
    @BeforeClass
    public static void trustGreenMail() throws Exception {
        // The keystore goes into a new temporary directory, so keytool always creates a new file
        // and never meets an existing "greenmail" alias.
        File keystore = new File(Files.createTempDirectory("smtp").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "greenmail", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        // Any nonzero exit from keytool fails the whole class before a server starts.
        assertEquals(0, keytool.waitFor());
        // These properties must be set before any GreenMail instance starts in setUp, because its
        // TLS server loads the keystore when it starts.
        System.setProperty("greenmail.tls.keystore.file", keystore.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }

    @Before
    public void setUp() {
        // A dynamic port keeps tests from clashing on a fixed port, and with authentication
        // disabled the server accepts mail without a login.
        greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        System.setProperty("ubicargo.smtp.host", "localhost");
        // The port is read after start because a dynamic port is only known once the server has
        // bound it.
        System.setProperty("ubicargo.smtp.port", String.valueOf(greenMail.getSmtps().getPort()));
        // The id "ABC123" shows up in the expected subject "Log File: ABC123" and in the no-log
        // notice text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("id", "ABC123").commit();
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        sendLog = activity.findViewById(R.id.btn_send_log);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /**
     * Clicks the button and checks that it is disabled while sending. It then waits, up to 20 s,
     * for the toast built from the message resource and detail, and checks that the button is
     * enabled again.
     */
    private void sendAndWaitFor(int message, String detail) throws Exception {
        sendLog.performClick();
        assertFalse(sendLog.isEnabled());
        String toast = activity.getString(message, detail);
        Wait.until(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sendLog.isEnabled());
    }

    @Test
    public void sendsTheLogFileAsAttachment() throws Exception {
        assertEquals("UbiCargo versión 1.0", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The log directory must exist before MyLog.i, so that the line is written to LogFile.txt
        // and can then be found inside the attached file.
        MyLog.createLogDir();
        MyLog.i("Start UbiCargo test", MyLog.INFORMATION);

        sendAndWaitFor(R.string.about_msg_thanks_log, null);

        MimeMessage[] messages = greenMail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("Log File: ABC123", messages[0].getSubject());
        String raw = GreenMailUtil.getWholeMessage(messages[0]);
        assertTrue(raw, raw.contains("filename=LogFile.txt"));
        assertTrue(raw, raw.contains("Start UbiCargo test"));
        assertTrue(activity.getSupportActionBar().getCustomView() instanceof ProgressBar);
    }

    @Test
    public void withoutLogFileSendsTheNotice() throws Exception {
        // This test never writes a log line, so the precondition is that LogFile.txt is absent.
        assertFalse(new File(DataUtils.getLogFilePath("LogFile.txt")).exists());
        sendAndWaitFor(R.string.about_msg_thanks_log, null);

        String raw = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]);
        // With no file, the mail carries no attachment part, only the notice naming the id.
        assertFalse(raw, raw.contains("filename="));
        assertTrue(raw, raw.contains("No se encuentra el archivo Log de ABC123"));
    }

    @Test
    public void serverDownGivesTheExceptionToast() throws Exception {
        // Stopping the server first makes the connection fail. The wait is on the button being
        // enabled again, since no success toast will come.
        greenMail.stop();
        sendLog.performClick();
        Wait.until("the exception toast", () -> sendLog.isEnabled());

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error al enviar el log: "));
    }

    @Test
    public void serverNotNamedByItsCertificateIsRefused() throws Exception {
        System.setProperty("ubicargo.smtp.host", "127.0.0.1");
        sendLog.performClick();
        Wait.until("the exception toast", () -> sendLog.isEnabled());

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error al enviar el log: "));
        // Nothing reaches the server when the handshake is refused.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
