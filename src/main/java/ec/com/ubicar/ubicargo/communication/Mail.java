package ec.com.ubicar.ubicargo.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class to administrate the mail sending process
 */
public class Mail extends Authenticator {

	/**
	 * Port 465 with the SSL socket factory set in _setProperties means SMTP over implicit TLS, not
	 * STARTTLS. The system properties ubicargo.smtp.host and ubicargo.smtp.port point it at another
	 * server.
	 */
	private String _host = System.getProperty("ubicargo.smtp.host", "smtp.gmail.com"); // default smtp server
	private String _port = System.getProperty("ubicargo.smtp.port", "465"); // default smtp port
	private String _sport = System.getProperty("ubicargo.smtp.port", "465"); // default socketfactory port
	private String _user = "sender@mail.example"; // username
	private String _pass = "YOUR_PASSWORD"; // password
	private String _from; // email sent from
	private String[] _to; // email sent to
	private String _subject; // email subject
	private String _body; // email body
	private boolean _debuggable = false; // debug mode on or off - default off
	private boolean _auth = true; // smtp authentication - default on
	/**
	 * Holds attachment and body parts in order; addAttachment must run before send(), which
	 * appends the HTML body last. sendEmail starts it anew for each mail.
	 */
	private Multipart _multipart = new MimeMultipart();
	private MailInterface mailInterface;

	/**
	 * Initialize a new instance of Mail
	 */
	public Mail() {
		// There is something wrong with MailCap, javamail can not find a handler for the multipart/mixed part, so this bit needs to be added.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		// These calls change the process-wide default CommandMap, so every new Mail registers the
		// handlers again.
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);
	}

	/**
	 * Initialize a new instance of Mail
	 */
	public Mail(MailInterface mailInterface) {
		// Chaining to the no-arg constructor registers the mailcap handlers before any message is
		// built.
		this();
		this.mailInterface = mailInterface;
	}

	/**
	 * Returns false without contacting the server when any credential or message field is empty;
	 * sendEmail reports that as onMailError.
	 */
	private boolean send() throws Exception {
		Properties props = _setProperties();
		if (!_user.equals("") && !_pass.equals("") && _to.length > 0 && !_from.equals("")
				&& !_subject.equals("") && !_body.equals("")) {
			// Passing this as Authenticator lets getPasswordAuthentication supply _user and _pass
			// when mail.smtp.auth is set.
			Session session = Session.getInstance(props, this);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(_from));
			InternetAddress[] toAddress = new InternetAddress[_to.length];
			// To get the array of addresses
			for (int i = 0; i < _to.length; i++) {
				toAddress[i] = new InternetAddress(_to[i]);
			}
			msg.setRecipients(MimeMessage.RecipientType.TO, toAddress);
			msg.setSubject(_subject);
			msg.setSentDate(new Date());
			// setup message body
			BodyPart messageBodyPart = new MimeBodyPart();
			// The body is sent as UTF-8 HTML, so callers pass markup such as <p> paragraphs.
			messageBodyPart.setContent(_body, "text/html;charset=UTF-8");

			// Put parts in message
			_multipart.addBodyPart(messageBodyPart);

			// Send the complete message parts
			msg.setContent(_multipart);
			// Blocks on network I/O, which is why the public send methods run it on a new thread.
			Transport.send(msg);
			return true;
		} else {
			return false;
		}
	}

	private void addAttachment(String filename, String attName) throws Exception {
		BodyPart messageBodyPart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(filename);
		messageBodyPart.setDataHandler(new DataHandler(source));
		// attName is the file name the recipient sees, independent of the path on disk.
		messageBodyPart.setFileName(attName);
		_multipart.addBodyPart(messageBodyPart);
	}

	@Override protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(_user, _pass);
	}

	private Properties _setProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", _host);
		if (_debuggable) {
			props.put("mail.debug", "true");
		}
		if (_auth) {
			props.put("mail.smtp.auth", "true");
		}
		props.put("mail.smtp.port", _port);
		props.put("mail.smtp.socketFactory.port", _sport);
		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		// With fallback off, the connection is never retried over a plain socket if SSL fails.
		props.put("mail.smtp.socketFactory.fallback", "false");
		// The server's certificate must name _host.
		props.put("mail.smtp.ssl.checkserveridentity", "true");
		return props;
	}

	/**
	 * Returns at once; the result reaches mailInterface later on the worker thread, not the
	 * caller's thread.
	 */
	public void sendLogFileInEmail(final String truckID, final String toMailAddress, final String pathLog,
			final String fileName) {

		Runnable runnable = new Runnable() {

			@Override public void run() {
				// The month name follows the device locale.
				String todaysDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
						.format(new Date());
				String[] to = { toMailAddress }; // fill this with the "emails" to who you want to send
				setTo(to);
				setFrom("sender@mail.example");
				setSubject("Log File: " + truckID);
				String msg = "<p>Se ha enviado el log file de " + truckID + ", correspondiente  a la fecha: "
						+ todaysDate + "</p>";
				setBody(msg
						+ "<p>Si desea visualizar el reporte descargue el archivo adjunto.</p>"
						+ "<p>Este correo ha sido generado automáticamente, por favor no responda.</p>");
				sendEmail(pathLog, fileName);
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Reads the truck ID from the default preferences key "id"; if it is absent, the text "null"
	 * appears in subject and body.
	 */
	public void sendLogFileInEmail(final Context context, final String toMailAddress, final String pathLog,
			final String fileName) {

		Runnable runnable = new Runnable() {

			@Override public void run() {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				String truckID = sharedPreferences.getString("id", null);
				String todaysDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
						.format(new Date());
				String[] to = { toMailAddress }; // fill this with the "emails" to who you want to send
				setTo(to);
				setFrom("sender@mail.example");
				setSubject("Log File: " + truckID);
				String msg = "<p>Se ha enviado el log file de " + truckID + ", correspondiente  a la fecha: "
						+ todaysDate + "</p>";
				setBody(msg
						+ "<p>Si desea visualizar el reporte descargue el archivo adjunto.</p>"
						+ "<p>Este correo ha sido generado automáticamente, por favor no responda.</p>");
				sendEmail(pathLog, fileName);
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Sends a notice with no attachment, since sendEmail skips attaching when path and name are
	 * null.
	 */
	public void sendNoLogFileExistsMail(final Context context, final String toMailAddress) {

		Runnable runnable = new Runnable() {

			@Override public void run() {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				String truckID = sharedPreferences.getString("id", null);
				String todaysDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
						.format(new Date());
				String[] to = { toMailAddress }; // fill this with the "emails" to who you want to send
				setTo(to);
				setFrom("sender@mail.example");
				setSubject("Log File: " + truckID);
				String msg = "<p>No se encuentra el archivo Log de " + truckID
						+ ", correspondiente  a la fecha: "
						+ todaysDate + "</p>";
				setBody(msg + "<p>"
						+ "</p>"
						+ "<p>Este correo ha sido generado automáticamente, por favor no responda.</p>");
				sendEmail(null, null);
			}
		};

		new Thread(runnable).start();
	}

	private void sendEmail(String pathLog, String fileName) {
		try {
			_multipart = new MimeMultipart();
			// Both values are needed; if either is null the mail goes out without an attachment.
			if (pathLog != null && fileName != null) {
				addAttachment(pathLog, fileName);
			}
			if (send()) {
				if (mailInterface != null) {
					mailInterface.onMailSuccess();
				}
			} else {
				if (mailInterface != null) {
					mailInterface.onMailError();
				}
			}
		} catch (Exception e) {
			// Address, attachment and transport failures all end here, apart from onMailError,
			// which only signals empty fields.
			if (mailInterface != null) {
				mailInterface.onMailException(e.toString());
			}
		}
	}

	private void setBody(String body) {
		this._body = body;
	}

	public String getFrom() {
		return _from;
	}

	public void setFrom(String from) {
		this._from = from;
	}

	private void setSubject(String subject) {
		this._subject = subject;
	}

	public String[] getTo() {
		return _to;
	}

	public void setTo(String[] toArr) {
		this._to = toArr;
	}
}
