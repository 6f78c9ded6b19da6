package com.fg.persoslite;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail sent through SMTP with a user and a password. JavaMail's exceptions go to the caller,
 * which tells the user what failed from their text.
 */
public class Mail {

	private final String host;
	private final String port;
	private final String user;
	private final String pass;
	private String from;
	private String[] to;
	private String subject;
	private String body;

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

	/** Builds the session properties shared by both senders. */
	static Properties smtpProperties(String host, String port) {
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
		Session session = Session.getInstance(smtpProperties(host, port));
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
		msg.setText(body);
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
