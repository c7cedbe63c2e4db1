/*
 * Sends HTML mail over SMTP. init builds one JavaMail Session from host and port, and each
 * sendHtml call builds a MimeMessage on that session, adds the recipients and hands it to
 * Transport. Any MessagingException surfaces as an IllegalStateException that names the subject.
 */
package brariza.framework.integration.mail.internal;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import brariza.framework.core.prototype.AbsFwkService;
import brariza.framework.integration.mail.IMailSender;

/**
 * SMTP 서버(host, port)로 메일을 보내는 IMailSender 구현클래스.
 */
public class SmtpMailSender extends AbsFwkService implements IMailSender {

	private String host;
	/**
	 * Defaults to the standard SMTP port 25 unless it is set before init.
	 */
	private int port = 25;

	private Session session;

	public void init() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", this.host);
		props.setProperty("mail.smtp.port", String.valueOf(this.port));
		// Settings are read only here, so a later change to host or port has no effect until init
		// runs again; host must be set, because Properties rejects a null value.
		this.session = Session.getInstance(props);
	}

	public void destroy() {
	}

	public void sendHtml(String from, List to, List cc, String subject, String body, String encoding) {
		try {
			MimeMessage msg = new MimeMessage(this.session);
			msg.setFrom(new InternetAddress(from));
			this.addRecipients(msg, Message.RecipientType.TO, to);
			// cc may be null to mean no copies; to must not be null, because its iterator is
			// taken.
			if( cc != null ) {
				this.addRecipients(msg, Message.RecipientType.CC, cc);
			}
			msg.setSubject(subject, encoding);
			// The html subtype makes the body text/html in the given charset.
			msg.setText(body, encoding, "html");
			Transport.send(msg);
		}
		catch(MessagingException e) {
			throw new IllegalStateException("Fail to send mail : " + subject, e);
		}
	}

	private void addRecipients(MimeMessage msg, Message.RecipientType type, List addrs) throws MessagingException {
		Iterator iter = addrs.iterator();
		while( iter.hasNext() ) {
			// Each element is turned into text with String.valueOf, so any object whose string
			// form is an address works.
			msg.addRecipient(type, new InternetAddress(String.valueOf(iter.next())));
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
