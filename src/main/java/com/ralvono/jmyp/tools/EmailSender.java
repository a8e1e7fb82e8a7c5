/*
 * Builds and sends one SMTP mail whose first part is a UTF-8 text body and whose later parts are
 * file attachments. Calls must run in order: setProperties creates the message, setMessage and
 * setReceiver fill it, addAttachment adds parts, and sendEmail sets the gathered parts as content
 * and sends with the given login.
 */
package com.ralvono.jmyp.tools;

import android.content.Context;

import com.ralvono.etaray.jmyp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends one mail over SMTP: the text of the raw resource keymail as body, with attachments.
 */
public class EmailSender {
	private final Properties properties = new Properties();
	private MimeMessage message;
	/**
	 * Parts pile up here until sendEmail; calling setMessage twice adds a second body.
	 */
	private final Multipart multipart = new MimeMultipart();

	public void setProperties(String host, String port) {
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);
		properties.put("mail.smtp.auth", "true");
		// Until this runs, message is null and the other setters throw NullPointerException. With
		// auth on, the transport logs in with the user and password passed to connect.
		message = new MimeMessage(Session.getInstance(properties));
	}

	public void setMessage(String from, String subject, Context context) throws MessagingException {
		message.setFrom(new InternetAddress(from));
		message.setSubject(subject, "UTF-8");
		MimeBodyPart body = new MimeBodyPart();
		body.setText(readBody(context), "UTF-8");
		multipart.addBodyPart(body);
	}

	/**
	 * Reads the whole resource and decodes it as UTF-8. An IOException is rethrown as a
	 * MessagingException so callers handle one type.
	 */
	private String readBody(Context context) throws MessagingException {
		try {
			InputStream in = context.getResources().openRawResource(R.raw.keymail);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new MessagingException("keymail", e);
		}
	}

	/**
	 * One malformed address throws before any recipient is set; the new list replaces earlier TO
	 * recipients.
	 */
	public void setReceiver(String[] receivers) throws AddressException, MessagingException {
		InternetAddress[] addresses = new InternetAddress[receivers.length];
		for (int i = 0; i < receivers.length; i++) {
			addresses[i] = new InternetAddress(receivers[i]);
		}
		message.setRecipients(MimeMessage.RecipientType.TO, addresses);
	}

	public void addAttachment(String path) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		FileDataSource source = new FileDataSource(path);
		part.setDataHandler(new DataHandler(source));
		try {
			// Encodes a non-ASCII file name so mail clients can show it; an ASCII name passes
			// through unchanged.
			part.setFileName(MimeUtility.encodeText(source.getName()));
		} catch (IOException e) {
			throw new MessagingException("attachment", e);
		}
		multipart.addBodyPart(part);
	}

	public void sendEmail(String host, String user, String password) throws AddressException, MessagingException {
		message.setContent(multipart);
		message.saveChanges();
		Transport transport = message.getSession().getTransport("smtp");
		try {
			transport.connect(host, user, password);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closed in finally so that a failed connect or send still releases the connection.
			transport.close();
		}
	}
}
