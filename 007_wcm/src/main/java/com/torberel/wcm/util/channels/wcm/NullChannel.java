/*
 * Provides a channel that delivers nothing: each send only writes the recipients to the log,
 * getEmptyMessage yields null and getRecipientAddress returns a fixed marker string. It reads none
 * of its properties, so no server or sender settings are needed.
 */
package com.torberel.wcm.util.channels.wcm;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.channels.AbstractChannel;
import com.torberel.wcm.util.channels.IRecipient;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class NullChannel extends AbstractChannel
{

	private final static String SERVER_TAG   = "server";
	private final static String USER_TAG     = "user";
	private final static String PASSWD_TAG   = "passwd";
	private final static String FORMAT_TAG   = "format";
	private final static String MAILTYPE_TAG = "type";
	private final static String MAILTYPE_SMTP = "smtp";
	private final static String MAILTYPE_IMAP = "imap";



	private Session        m_Session   = null;

	public NullChannel(final String id, final Properties properties) throws WcmException
	{
		super(id, properties);
	}


	public String getType()
	{
		return "NULL";
	}

	public  MimeMessage   getEmptyMessage() throws WcmException
	{
		return null; // n/a
	}

	/**
	 * Ignores the recipient and returns the same non-null string for each one.
	 */
	public  String        getRecipientAddress(IRecipient recipient) throws WcmException
	{
		return "null-channel";
	}


	public  void          sendTo(String recipient, String sender, String subject, String body, String type) throws WcmException
	{
		this.sendTo(recipient, sender, subject, body, type, "UTF-8");
	}

	/**
	 * Logs only the recipient; sender, subject, body, type and encoding are dropped.
	 */
	public  void          sendTo(String recipient, String sender, String subject, String body, String type, String encoding) throws WcmException
	{
			String sendMessage = new StringBuffer().append("Send message to NULL-Channel for following recipients: ").append(recipient).toString();
			AbstractChannel._log.infoT("sendTo(199)", sendMessage);
	}
	
	/**
	 * Wraps the single recipient in a one-element array so both MimeMessage forms log the same
	 * way.
	 */
	public  void          sendTo(String recipient, String sender, MimeMessage message) throws WcmException
	{
		String[] recipientArray = new String[1];
		recipientArray[0] = recipient;
		sendTo(recipientArray, sender, message);
	}

	/**
	 * Appends each recipient followed by a comma and space, so {a, b} logs "a, b, " with a
	 * trailing separator and a null entry logs as "null"; an empty array logs an empty list, and
	 * the message is never read.
	 */
	public  void          sendTo(String[] recipient, String sender, MimeMessage message) throws WcmException
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<recipient.length;i++){
			sb.append(new StringBuffer().append(recipient[i]).append(", ").toString());
		}
		String sendMessage = new StringBuffer().append("Send message to NULL-Channel for following recipients: ").append(sb.toString()).toString();
		AbstractChannel._log.infoT("sendTo(240)", sendMessage);

	}
}
