package utils.email;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The SMTP mailer (Jakarta Mail): plain-text or HTML bodies in the given charset, with optional
 * attachments, from one sender address, logging in when the settings ask for it.
 */
public class HtmlEmailer extends CommonEmailer {

	private final String username;
	private final String password;
	private final String from;
	private final String charset;

	public HtmlEmailer(Settings settings, String username, String password, String from, String charset) {
		super(settings);
		this.username = username;
		this.password = password;
		this.from = from;
		this.charset = charset;
	}

	private Session getSession() {
		Properties props = new Properties();
		String protocol = settings.ssl ? "smtps" : "smtp";
		props.put("mail.transport.protocol", protocol);
		props.put("mail.transport.protocol.rfc822", protocol);
		props.put("mail." + protocol + ".host", settings.host);
		props.put("mail." + protocol + ".port", settings.port);
		props.put("mail." + protocol + ".auth", Boolean.toString(settings.authentication));
		props.put("mail." + protocol + ".starttls.enable", Boolean.toString(settings.tls));
		props.put("mail." + protocol + ".connectiontimeout", Integer.toString(connectionTimeout));
		props.put("mail." + protocol + ".timeout", Integer.toString(timeout));
		if (settings.properties != null)
			props.putAll(settings.properties);
		Authenticator authenticator = null;
		if (settings.authentication) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			};
		}
		return Session.getInstance(props, authenticator);
	}

	@Override
	public void send(String[] to, String subject, String body, String mimeType, File[] attachments) throws Exception {
		MimeMessage message = new MimeMessage(getSession());
		message.setFrom(new InternetAddress(from));
		for (String address : to)
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		message.setSubject(subject, charset);
		message.setSentDate(new Date());
		String subtype = MIME_HTML.equals(mimeType) ? "html" : "plain";
		if (attachments == null || attachments.length == 0) {
			message.setText(body, charset, subtype);
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, charset, subtype);
			multipart.addBodyPart(text);
			for (File file : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
		}
		Transport.send(message);
	}
}
