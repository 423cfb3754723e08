/*
 * Base class for message channels: it holds the channel ID and configuration properties given at
 * construction and defines equality by ID. Descriptions come from a shared resource bundle, keyed
 * by the type that each subclass reports. It builds empty MIME messages from a session made from
 * the JVM system properties. The array forms of sendTo split the work into one call per address on
 * the abstract single-address sendTo methods, which each subclass implements. The five-argument
 * array form adds the default UTF-8 encoding and passes the call on to the six-argument form.
 */
package com.torberel.wcm.util.channels;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.Locale;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public abstract class AbstractChannel implements IChannel {


  private static final String CHANNELBASE_TAG = "channel.";         // for i18n
  /**
   * Default character encoding that the array sendTo without an encoding argument passes on to
   * each single-address send.
   */
  public static final String ENCODING = "UTF-8";                      // for e-mails

  /**
   * Static logger and resource bundle, shared by every channel subclass; the bundle supplies the
   * texts that getDescription returns.
   */
  protected static Location _log = Location.getLocation(com.torberel.wcm.util.channels.AbstractChannel.class);
  protected static ResourceBundles _res = ResourceBundles.getBundle("com.torberel.wcm.util.channels.wcm.Res");

  /**
   * Identity of the channel: equals and hashCode depend only on this value, which the constructor
   * sets from its argument without checking it.
   */
  protected String m_ID = null;
  protected Properties m_Properties = null;




  //====================================================================================================================
  //  constructors
  //====================================================================================================================
  protected AbstractChannel( String id, Properties props ) throws WcmException {
		m_ID = id;
		m_Properties = props;
	}


  //====================================================================================================================
  //  abstract methods
  //====================================================================================================================
  public abstract String getType();



  //====================================================================================================================
  //  overwritables
  //====================================================================================================================
  public boolean equals( Object other ) {

    if ( other == null ) {
      return false;
    }

    // Any IChannel implementation can be equal to this one, not only AbstractChannel subclasses,
    // because only the IDs are compared.
    if ( !( other instanceof IChannel ) ) {
      return false;
    }

    IChannel channel = (IChannel) other;

    return m_ID.equals( channel.getID() );
  }

  public int hashCode() {
    // A null ID hashes to 0, so this method does not throw on null.
    return ( m_ID == null ) ? 0 : m_ID.hashCode();
  }





  //====================================================================================================================
  //  implemented methods
  //====================================================================================================================


  //====================================================================================================================
  /**
   *  Retrieve the channel ID
   *
   *@return    the channel ID
   */
  public String getID() {
		return m_ID;
	}





  //====================================================================================================================
  /**
   *  Retrieve the channel description. The language for the description is the default locale of the JVM.
   *
   *@return    the discription
   */
  public String getDescription() {
    // The key is built from the subclass type, so a channel whose getType returns "EMAIL" is
    // described by the bundle entry "Channel.EMAIL".
    return _res.getString( "Channel." + getType() );
	}





  //====================================================================================================================
  /**
   *  Retrieve the channel description. The language for the description is optained from the given locale.
   *
   *@param locale  locale of the language where to retrieve the description
   *@return        the discription
   */
  public String getDescription( Locale locale ) {
    return _res.getString( "Channel." + getType(), locale );
	}





  //====================================================================================================================
  //  interface methods
  //====================================================================================================================


  //====================================================================================================================
	/**
	 *  Retrieves the address of the user
	 *
	 *@param  recipient  the user
	 *@return            the address
	 *@exception  WcmException  indicates a wcm-specific error
	 */
  public abstract String getRecipientAddress( IRecipient recipient ) throws WcmException;





  //====================================================================================================================
	/**
	 *  Gifves an mimemessage-object back as empty template to fill with content
	 *
	 *@return    the empty message
	 *@exception  WcmException  indicates a wcm-specific error
	 */
  public MimeMessage getEmptyMessage() throws WcmException {

    // Records the stage reached so that a failure message names it, for example "error while
    // getting session instance for <id>: <cause>".
    String step = null;
		try {

      step = "getting system properites";

			Properties props = System.getProperties();

      step = "getting session instance";

			// Session.getInstance with no authenticator creates a new session on each call, so
			// every empty message has its own session, built from the current system properties.
			Session session = Session.getInstance( props, null );

      step = "creating mime message";

			// The message is returned with no recipients, subject or content; the caller fills it
			// before passing it to sendTo.
			MimeMessage message = new MimeMessage( session );
			return ( message );

		} catch ( Exception e ) {

      // Any failure is logged as a warning with its call stack and then rethrown wrapped in a
      // WcmException, with the original exception as the cause.
      String error = "error while " + step + " for " + m_ID + ": " + e.getMessage();
      _log.warningT("getEmptyMessage(207)",error + " - "+LoggingFormatter.extractCallstack(e));
			throw new WcmException(error,e);
		}
	}





  //====================================================================================================================
  public abstract void sendTo( String address, String from, String subject, String messagetext, String messagetype ) throws WcmException;
  public void sendTo( String[] addresses, String from, String subject, String messagetext, String messagetype ) throws WcmException{
    sendTo(addresses, from, subject, messagetext, messagetype, ENCODING);
  }
  public void sendTo( String[] addresses, String from, String subject, String messagetext, String messagetype, String encoding ) throws WcmException {
  // A null array is rejected. An empty array sends nothing and does not fail.
  if (addresses == null){
    throw new WcmException( "sendTo: missing parameter for addresses" );
  }
    int ic = addresses.length;
    // Each address goes to the abstract six-argument sendTo in array order. The first exception
    // stops the loop, and the addresses before it have already been sent.
    for (int i = 0; i< ic; i++)
         sendTo( addresses[i], from, subject, messagetext, messagetype, encoding);
  }

  //====================================================================================================================
  //	send a message to someone - override me!
  //====================================================================================================================
  public abstract void sendTo( String address, String from,  MimeMessage message ) throws WcmException;
  public void sendTo( String[] addresses, String from,  MimeMessage message ) throws WcmException{
    // Both the address array and the sender are required. A null message is not checked here and
    // fails on message.getSubject, which the catch block below wraps.
    if (addresses == null){
      throw new WcmException( "sendTo: missing parameter for addresses" );
      }
    if (from == null){
      throw new WcmException( "sendTo: missing parameter for from" );
      }

    try{
      // The subject is read once from the caller's message and applied to each copy.
      String subject = message.getSubject();
      MimeMessage tempMessage = null;
      int ic = addresses.length;
      for (int i = 0; i< ic; i++){
        // Each recipient gets a fresh copy made by the MimeMessage copy constructor, so changes
        // that a subclass makes while sending to one address do not carry over to the next address
        // or to the caller's message.
        tempMessage =  new MimeMessage(message);
        tempMessage.setSubject(subject);
        sendTo( addresses[i], from, tempMessage);
      }
    }catch(Exception e){
      // Every exception, including a WcmException from a single send, is logged and wrapped again
      // under the "caught mail exception" prefix. The loop stops at the first failure.
      String error = "caught mail exception: " + e.getMessage();
      _log.warningT("sendTo(327)",error + " - "+LoggingFormatter.extractCallstack(e));
      throw new WcmException( error, e );
    }
  }

  //====================================================================================================================
  //	send a message with the given encoding to someone
  //====================================================================================================================
  public abstract void sendTo( String address, String from, String subject, String messagetext, String messagetype, String encoding ) throws WcmException;

}
