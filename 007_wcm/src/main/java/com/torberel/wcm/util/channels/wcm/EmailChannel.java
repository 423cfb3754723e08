/*
 * Sends mail for a configured channel through JavaMail, either over SMTP or by appending into an
 * IMAP INBOX, chosen by the "type" property. Each sendTo reads the server, user, password and
 * format settings, builds a new Session from the system properties plus the optional sendpartial
 * setting, prepares or fills in a MimeMessage and hands it to sendSmtp or storeImap. A missing
 * server, or a missing sender in the text form, turns a send into a logged no-op. Failures are
 * logged with the step reached and rethrown as WcmException, and SMTP address rejections as
 * PartialSendException.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.channels.AbstractChannel;
import com.torberel.wcm.util.channels.IRecipient;
import com.torberel.wcm.util.channels.PartialSendException;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailChannel extends AbstractChannel
{

	private final static String SERVER_TAG = "server";
	private final static String USER_TAG = "user";
	private final static String PASSWD_TAG = "passwd";
	private final static String FORMAT_TAG = "format";
	private final static String MAILTYPE_TAG = "type";
	private final static String MAILTYPE_SMTP = "smtp";
	private final static String MAILTYPE_IMAP = "imap";
    private final static String SENDPARTIAL = "sendpartial";

	/**
	 * Last session built by getSession; each send overwrites it, and the methods use the returned
	 * value rather than reading this field.
	 */
	private Session        m_Session   = null;

	public EmailChannel(final String id, final Properties properties) throws WcmException
	{
		super(id, properties);
	}

	private Session getSession() throws WcmException
	{
		// The step text tracks progress through the try block so the failure message names the
		// call that failed, e.g. "while getting session instance for <id>".
		String step = null;
		try
		{
			step = "getting properites";
			Properties p = new Properties(System.getProperties());
            // The sendpartial value is set on a copy backed by the system properties, so it applies
            // only to the session built here.
            String value = super.m_Properties.getProperty(SENDPARTIAL);
            if(value!=null)
            {
                p.setProperty("mail.smtp.sendpartial",value);
            }
			step = "getting session instance";
			// Session.getInstance builds a new session on each call rather than sharing a default
			// one, so the settings in p stay with this session.
			m_Session = Session.getInstance(p, null);
		}
		catch(Exception ex)
		{
			String message = "EmailChannel: session error while " + step + " for " + super.m_ID + ": " + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(message);
			}
			throw new WcmException(message,ex);
		}
		return m_Session;
	}

	/**
	 * Builds a one-recipient message in the given character encoding. The Content-Type header is
	 * set after setText because setText sets its own text/plain type, which the later header
	 * replaces, e.g. "text/html; charset=UTF-8".
	 */
	private MimeMessage newMessage(Session session, String recipient, String sender, String subject, String body, String type, String encoding) throws WcmException
	{
		String step = null;
		try
		{
			step = "creating mime message";
			MimeMessage mime_message = new MimeMessage(session);

			step = "setting from address";
			mime_message.setFrom(new InternetAddress(sender));

			step = "setting recipient";
			mime_message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));

			step = "setting subject";
			mime_message.setSubject(subject, encoding);

			step = "setting sent date";
			mime_message.setSentDate(new Date());

			step = "setting content";
			mime_message.setText(body, encoding);

			step = "setting header";
			mime_message.setHeader("Content-Type", type + "; charset="+encoding);

			return mime_message;
		}
		catch(Exception ex)
		{
			String errmsg = "EmailChannel: message error while " + step + " for " + super.m_ID + ": " + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(errmsg);
			}
			throw new WcmException(errmsg,ex);
		}
	}

	/**
	 * Connects, sends to every recipient on the message and closes, as three separate stages. A
	 * connect failure has no open transport to close; a send failure closes the transport quietly
	 * before throwing, so a close error cannot hide the send error; a failure of the final close
	 * is reported as WcmException.
	 */
	private void sendSmtp(Session session, String server, String user, String password, Message message) throws WcmException
	{
		String step = null;
		Transport transport = null;
		try
		{
			step = "getting transport";
			transport = session.getTransport(MAILTYPE_SMTP);

			step = "connecting to server";
			transport.connect(server, user, password);
		}
		catch(Exception ex)
		{
			String errmsg = "EmailChannel: SMTP error while " + step + " for " + super.m_ID + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(errmsg);
			}
			throw new WcmException(errmsg,ex);
		}
		try
		{
			step = "sending message";
			transport.sendMessage(message, message.getAllRecipients());
		} catch (SendFailedException ex){
			if(_log.beInfo())
			{
				StringBuffer errmsg = new StringBuffer(2*1024);
				errmsg.append("unable to send message with subject ");
				try{
					errmsg.append(new StringBuffer().append("'").append(message.getSubject()).append("'").toString() );
				}
				catch(MessagingException mex2){
					errmsg.append("<n/a>");
				}
				errmsg.append(" from ");
				try{
					if (message.getFrom() == null){
						errmsg.append("<null>");
					}
					else{
					errmsg.append(new StringBuffer().append("'").append(message.getFrom()[0]).append("'").toString() );
					}
				}
				catch(MessagingException mex2){
					errmsg.append("<n/a>");
				}
				errmsg.append(" to ");
				
				Address[] validUnsentAddrs = ex.getValidUnsentAddresses();
				if (validUnsentAddrs != null && validUnsentAddrs.length > 0){
					errmsg.append(" unsent addresses: ");
					for (int i = 0; i < validUnsentAddrs.length; i++){
						errmsg.append( validUnsentAddrs[i].toString() );
						errmsg.append(',');
					}
				}
				
				validUnsentAddrs = ex.getInvalidAddresses();
				if (validUnsentAddrs != null && validUnsentAddrs.length > 0){
					errmsg.append(" invalid addresses: ");
					for (int i = 0; i < validUnsentAddrs.length; i++){
						errmsg.append( validUnsentAddrs[i].toString() );
						errmsg.append(',');
					}
				}
				errmsg.append(new StringBuffer().append(" ").append(ex.getMessage()).toString());
				_log.infoT(errmsg.toString());
					
			}
			PartialSendException pex = new PartialSendException(ex);
			try { transport.close(); } catch(Exception ex3) { }
			throw pex;
		}
		catch(Exception ex)
		{
			String errmsg = "EmailChannel: SMTP error while " + step + " for " + super.m_ID + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT("sendSmtp(254)",errmsg);
			}
			try { transport.close(); } catch(Exception ex3) { }
			throw new WcmException(errmsg,ex);
		}

		try
		{
			step = "closing connection";
			transport.close();
		}
		catch(Exception ex2)
		{
			String errmsg = "EmailChannel: SMTP error while " + step + " for " + super.m_ID + ex2.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(errmsg);
			}
			throw new WcmException(errmsg,ex2);
		}
	}

	/**
	 * Stores the message in the server's INBOX folder instead of sending it. The store is closed
	 * in finally on success and on failure, and a close error is dropped so it cannot replace the
	 * exception already being thrown.
	 */
	private void storeImap(Session session, String server, String user, String password, Message message) throws WcmException
	{
		String step = null;
		Store store = null;
		try
		{
			step = "getting store";
			store = session.getStore(MAILTYPE_IMAP);

			step = "connecting to server";
			store.connect(server, user, password);

			step = "getting inbox folder";
			Folder folder = store.getFolder("INBOX");

			step = "creating message array";
			Message[] messages = new Message[1];
			messages[0] = message;

			step = "appending message";
			folder.appendMessages(messages);
		}
		catch(Exception ex)
		{
			String errmsg = "EmailChannel: IMAP error while " + step + " for " + super.m_ID + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(errmsg);
			}
			throw new WcmException(errmsg,ex);
		}
		finally
		{
			if(store!=null)
			{
				try { store.close(); } catch(Exception ex2) { }
			}
		}
	}


	public String getType()
	{
		return "EMAIL";
	}

	/**
	 * Returns a message bound to a new session, for callers that fill it in and pass it to one of
	 * the MimeMessage forms of sendTo.
	 */
	public  MimeMessage   getEmptyMessage() throws WcmException
	{
		String step = null;
		try
		{
			step = "creating mime message";
			return new MimeMessage(getSession());
		}
		catch(Exception ex)
		{
			String message = "error while " + step + " for " + super.m_ID + ": " + ex.getMessage();
			if(_log.beInfo())
			{
				_log.infoT(message);
			}
			throw new WcmException(message,ex);
		}
	}


	/**
	 * Looks the recipient up by ID through WPUMFactory's user factory and returns the first e-mail
	 * address. Any exception during lookup, an unknown user or a null first address gives null, so
	 * callers must handle null.
	 */
	public  String        getRecipientAddress(IRecipient recipient) throws WcmException
	{
		String[] values = null;
		try
		{
			IUser user = WPUMFactory.getUserFactory().getUser(recipient.getID());
			if(user!=null)
			{
				values = user.getEmail();
			}
		}
		catch(Exception ex)
		{
		}
		if(values != null && values[0] != null)
		{
			return values[0];
		}
		else
		{
			return null;
		}
	}


	public  void          sendTo(String recipient, String sender, String subject, String body, String type) throws WcmException
	{
		this.sendTo(recipient, sender, subject, body, type, "UTF-8");
	}

	/**
	 * Needs both a sender and a configured server; otherwise it only logs that the channel is
	 * disabled. The "format" property, when set, wins over the type argument, which itself
	 * defaults to text/plain, e.g. format unset and type null gives text/plain. Any mail type
	 * other than imap, compared ignoring case, goes out by SMTP.
	 */
	public  void          sendTo(String recipient, String sender, String subject, String body, String type, String encoding) throws WcmException
	{
		String mailtype = super.m_Properties.getProperty(MAILTYPE_TAG,MAILTYPE_SMTP);
		String server   = super.m_Properties.getProperty(SERVER_TAG);
		String user     = super.m_Properties.getProperty(USER_TAG,"");
		String password = super.m_Properties.getProperty(PASSWD_TAG,"");
		String format   = super.m_Properties.getProperty(FORMAT_TAG,(type!=null)?type:"text/plain");
		if(subject==null){
			subject = "";
		}
		if(sender!=null && server!=null)
		{
			Session session = getSession();
			MimeMessage message = newMessage(session, recipient, sender, subject, body, format, encoding);
			// Sets the subject again as UTF-8 whatever the encoding argument was; a failure here
			// is ignored and the subject from newMessage stays.
			try {
			  message.setSubject(subject,"UTF-8");							
			}catch(Exception e) {
			  ;  // ignore an exception here
			}

			if(mailtype.equalsIgnoreCase(MAILTYPE_IMAP))
			{
				storeImap(session, server, user, password, message);
			}
			else
			{
				sendSmtp(session, server, user, password, message);
			}
		}
		else
		{
			if(_log.beInfo())
			{
				_log.infoT("channel email disabled");
			}
		}
	}

	/**
	 * Fills in the sender and an added TO recipient on a caller-built message and delivers it.
	 * Address or subject errors are ignored, so a send is still tried with whatever the message
	 * already holds. Because addRecipient appends, a message reused across calls keeps earlier
	 * recipients too.
	 */
	public  void          sendTo(String recipient, String sender, MimeMessage message) throws WcmException
	{
		String mailtype = super.m_Properties.getProperty(MAILTYPE_TAG,MAILTYPE_SMTP);
		String server   = super.m_Properties.getProperty(SERVER_TAG);
		String user     = super.m_Properties.getProperty(USER_TAG,"");
		String password = super.m_Properties.getProperty(PASSWD_TAG,"");
		if(server==null)
		{
			if(_log.beInfo())
			{
				_log.infoT("channel email disabled");
			}
			return;
		}
		try {
			InternetAddress af = new InternetAddress(sender);
			message.setFrom(af);
			InternetAddress na = new InternetAddress(recipient);
			message.addRecipient(Message.RecipientType.TO, na);
			// Setting the subject to its own text re-encodes it as UTF-8.
			message.setSubject(message.getSubject(),"UTF-8");							
		}catch(Exception e) {
		  ;  // ignore an exception here
		}
		Session session = getSession();
		if(mailtype.equalsIgnoreCase(MAILTYPE_IMAP))
		{
			storeImap(session, server, user, password, message);
		}
		else
		{
			sendSmtp(session, server, user, password, message);
		}
	}

	/**
	 * Like the single-address form, but every address is added as TO and an address or subject
	 * error ends with a WcmException before any session is built.
	 */
	public  void          sendTo(String[] recipient, String sender, MimeMessage message) throws WcmException
	{
		String mailtype = super.m_Properties.getProperty(MAILTYPE_TAG,MAILTYPE_SMTP);
		String server   = super.m_Properties.getProperty(SERVER_TAG);
		String user     = super.m_Properties.getProperty(USER_TAG,"");
		String password = super.m_Properties.getProperty(PASSWD_TAG,"");

		if(server==null)
		{
			if(_log.beInfo())
			{
				_log.infoT("sendTo(521)", "channel email disabled");
			}
			return;
		}
		try {
			InternetAddress af = new InternetAddress(sender);
			message.setFrom(af);
			message.setSubject(message.getSubject(),"UTF-8");
			// An address that fails to parse ends the loop, and nothing is sent.
			for(int i=0;i<recipient.length;i++)
			{
				InternetAddress na = new InternetAddress(recipient[i]);
				message.addRecipient(Message.RecipientType.TO, na);
			}			
		}catch(Exception e) {
		  throw new WcmException("EmailChannel: address error for " + super.m_ID + ": " + e.getMessage(), e);
		}
		Session session = getSession();
		if(mailtype.equalsIgnoreCase(MAILTYPE_IMAP))
		{
			storeImap(session, server, user, password, message);
		}
		else
		{
			sendSmtp(session, server, user, password, message);
		}
	}

}
