package brariza.framework.integration.mail;

import java.util.List;

/**
 * Email을 발송한다.
 */
public interface IMailSender {

	/**
	 * to(cc가 null이 아니면 cc에도)의 주소들에 HTML 메일 한 통을 encoding으로 발송한다.
	 */
	public void sendHtml(String from, List to, List cc, String subject, String body, String encoding);
}
