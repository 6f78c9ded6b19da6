package com.fg.persoslite;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail sent through SMTP with a user and a password. JavaMail's exceptions go to the caller,
 * which tells the user what failed from their text.
 */
public class Mail {

	protected final String host;
	protected final String port;
	protected String user;
	protected String pass;
	private String from;
	private String[] to;
	private String subject;
	private String body;
	protected final List<String> attachments = new ArrayList<String>();

	public Mail(String host, String port, String user, String pass) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** The session properties for the host and port, authenticated, with STARTTLS when offered. */
	protected Properties smtpProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.connectiontimeout", "20000");
		props.put("mail.smtp.timeout", "20000");
		return props;
	}

	public boolean send() throws Exception {
		Session session = Session.getInstance(smtpProperties());
		MimeMessage msg = new MimeMessage(session);
		// "from" names the sender as the caller gives it; the address is the account's.
		msg.setFrom(new InternetAddress(user, from));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		multipart.addBodyPart(text);
		for (String filename : attachments) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(new File(filename));
			multipart.addBodyPart(attachment);
		}
		msg.setContent(multipart);
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(host, Integer.parseInt(port), user, pass);
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
		return true;
	}
}
