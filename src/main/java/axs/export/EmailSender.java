/*
 * Builds a MIME message with a plain-text part and an optional attachment part, then sends it over
 * the transport protocol named in the mail server settings. The session properties come from those
 * settings and are keyed by the protocol name. Authentication is enabled only when a user name is
 * set, and the same flag decides whether the transport connects with credentials or without them.
 */
package axs.export;

import axs.gui.util.MailServerSettings;

import java.util.Date;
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
 * Invia una email con testo e allegato tramite il server di posta configurato in WSM
 * (MailServerSettings). Il mittente e` mail.from se configurato, altrimenti quello del server.
 */
public class EmailSender
{
	private final GenericConfigurator _cfg;
	private final MyLogger _log;
	private final MailServerSettings _settings;

	public EmailSender(GenericConfigurator cfg, MyLogger log, MailServerSettings settings)
	{
		_cfg = cfg;
		_log = log;
		_settings = settings;
	}

	public void sending(String subject, String text, String[] to, MimeBodyPart attach) throws Exception
	{
		String protocol = _settings.getSendProtocol();
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", protocol);
		// Property names are built from the protocol. For example, protocol smtp gives
		// mail.smtp.host and mail.smtp.port.
		props.setProperty("mail." + protocol + ".host", _settings.getSendHost());
		props.setProperty("mail." + protocol + ".port", String.valueOf(_settings.getSendPort()));
		String user = _settings.getUserName();
		// A null or empty user name turns authentication off in mail.<protocol>.auth and also at
		// connect time below.
		boolean auth = user != null && user.length() > 0;
		props.setProperty("mail." + protocol + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(props, null);

		Message msg = new MimeMessage(session);
		// When mail.from is set in the configuration, it overrides the sender taken from the
		// server settings.
		msg.setFrom(new InternetAddress(_cfg.getProperty("mail.from", _settings.getSender())));
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++)
			addresses[i] = new InternetAddress(to[i].trim());
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject);
		Multipart mp = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(text);
		mp.addBodyPart(textPart);
		if (attach != null)
			mp.addBodyPart(attach);
		msg.setContent(mp);
		msg.setSentDate(new Date());

		_log.info("Sending email to " + _cfg.getProperty("mail.to") + " via " + protocol + "://" + _settings.getSendHost() + ":" + _settings.getSendPort());
		Transport transport = session.getTransport(protocol);
		try
		{
			if (auth)
				transport.connect(user, _settings.getPassword());
			else
				transport.connect();
			// The message goes to all recipients set on it. close runs in finally, so the
			// connection is released even when connect or send throws.
			transport.sendMessage(msg, msg.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}
}
