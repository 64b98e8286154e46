/*
 * Sends a plain-text email over SMTP, logging in with an OAuth2 bearer token. connect opens a
 * session that requires STARTTLS, connects without a password and then sends its own AUTH XOAUTH2
 * command. sendMail calls connect and builds the message from the session it leaves in the shared
 * field, which is why sendMail is synchronized.
 */
package dyna.logix.bookmarkbubbles.util;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import java.util.Locale;
import java.util.Properties;

public class MailSender {

	private Session	session;
	public SMTPTransport connect(String host, int port, String user, String pass, boolean debug) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");
        session = Session.getInstance(props);
        session.setDebug(debug);
        
        SMTPTransport transport = new SMTPTransport(session, null);
        // Passing no password keeps the transport from logging in on its own, so the XOAUTH2
        // command below does the authentication.
        transport.connect(host, port, user, null);
        
        // The XOAUTH2 initial response is user=name and auth=Bearer token, separated by Ctrl-A and
        // ended by two Ctrl-A, then Base64-encoded; pass is therefore an access token, not a
        // password.
        String s=String.format(Locale.US,"user=%s\1auth=Bearer %s\1\1",user,pass);
        byte[] data = BASE64EncoderStream.encode(s.getBytes());
        String code="AUTH XOAUTH2 "+new String(data);
        // issueCommand throws a MessagingException unless the server answers 235, the SMTP code
        // for successful authentication.
        transport.issueCommand(code, 235);
        return transport;
    }
	
	public synchronized void sendMail(String subject, String body, String user, String pass, String recipients) throws MessagingException {
        // Host and port come from system properties when set, otherwise smtp.gmail.com on port
        // 587.
        SMTPTransport transport = connect(System.getProperty("mail.smtp.host", "smtp.gmail.com"),Integer.getInteger("mail.smtp.port", 587), user, pass, false);
                
        MimeMessage message = new MimeMessage(session);
        DataHandler bodyPart = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain"));

        message.setSender(new InternetAddress(user));
        message.setSubject(subject);
        message.setDataHandler(bodyPart);
        // A comma after the first character makes the string parse as an address list; otherwise
        // it is taken as a single address.
        if (recipients.indexOf(',') > 0)
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        else
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
        transport.sendMessage(message, message.getAllRecipients());
    }
	      
}
