package dyna.logix.bookmarkbubbles.util;

import f.d.b.b.c_2;

import g.b.y.a;

import java.util.Locale;
import java.util.Properties;

public class MailSender {

	private g.b.s	session;
	public f.d.b.a.g_2 connect(String host, int port, String user, String pass, boolean debug) throws g.b.l {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");
        session = g.b.s.g(props);
        session.w(debug);
        
        f.d.b.a.g_2 transport = new f.d.b.a.g_2(session, null);
        transport.b(host, port, user, null);
        
        String s=String.format(Locale.US,"",user,pass);
        byte[] data = c_2.h(s.getBytes());
        String code=""+new String(data);
        transport.z(code, 235);
        return transport;
    }
	
	public synchronized void sendMail(String subject, String body, String user, String pass, String recipients) throws g.b.l {
        f.d.b.a.g_2 transport = connect("",587, user, pass, true);
                
        g.b.x.k_2 message = new g.b.x.k_2(session);
        g.a.d_2 bodyPart = new g.a.d_2(new a(body.getBytes(), "text/plain"));

        message.x(new g.b.x.f_2(user));
        message.y(subject);
        message.w(bodyPart);
        if (recipients.indexOf(',') > 0)
            message.n(g.b.j_2.a.c, g.b.x.f_2.k(recipients));
        else
            message.m(g.b.j_2.a.c, new g.b.x.f_2(recipients));
        transport.J(message, message.k());
    }
	      
}
