package com.torberel.wcm.util.channels;

import com.torberel.wcm.WcmException;

import java.util.Locale;

import javax.mail.internet.MimeMessage;

/**
 * This is a interface for channels which are the way to communicate with the outer world!
 * It is em and EnterpriseMessaging but only for a dedicated service and more dummy to handle
 */
public interface IChannel {
  /**
   * Gets the type which can be SMS, FAX, EMAIL or STORE
   * @return
   */
  String getType();


	/**
   * Retrieve the channel ID
   * @return the ID of the channel
   */
  String getID();


  /**
   * Retrieve the channel description. The language for the description is the
   * default locale of the JVM.
   * @return discription of the channel
   */
	String getDescription();


  /**
   * Retrieve the channel description. The language for the description is optained
   * from the given locale.
   * @param locale Locale to obtain the descrption in
   * @return discription in the configured language for the given locale
   */
	String getDescription( Locale locale );


	/**
	 *  Retrieves the address of the user for this channel
	 * @param iRecipient Recipient to retrieve the address of
	 * @return  the address of the user for this channel
	 * @exception  WcmException  indicates an wcm-specific error
	 */
  String getRecipientAddress( IRecipient iRecipient ) throws WcmException;


	/**
	 * Gifves an mimemessage-object back as empty template to fill with content
	 * @return the empty mime-message
	 * @exception  WcmException  indicates an wcm-specific error
	 */
  MimeMessage getEmptyMessage() throws WcmException;


  /**
   * Sends an email with the given parameters
   * @param address target address
   * @param from the from-address
   * @param subject the subject
   * @param messagetext the messagetext
   * @param messagetype the type of message
   * @throws WcmException indicates an wcm-specific error
   */
  void sendTo( String address, String from, String subject, String messagetext, String messagetype ) throws WcmException;

  /**
   * Sends an email with the given parameters
   * @param address target address
   * @param from the from-address
   * @param subject the subject
   * @param encoding the encoding
   * @param messagetext the messagetext
   * @param messagetype the type of message
   * @throws WcmException indicates an wcm-specific error
   */
 void sendTo( String address, String from, String subject, String messagetext, String messagetype, String encoding ) throws WcmException;

  /**
   * Sends an email with the given parameters
   * @param addresses list of targets
   * @param from the from-address
   * @param subject the subject
   * @param messagetext the messagetext
   * @param messagetype the type of message
   * @throws WcmException indicates an wcm-specific error
   */
  void sendTo( String[] addresses, String from, String subject, String messagetext, String messagetype ) throws WcmException;
  /**
   * Sends an email with the given parameters
   * @param addresses list of targets
   * @param from the from-address
   * @param subject the subject
   * @param messagetext the messagetext
   * @param messagetype the type of message
   * @param encoding the used encoding
   * @throws WcmException indicates an wcm-specific error
   */
 void sendTo( String[] addresses, String from, String subject, String messagetext, String messagetype, String encoding ) throws WcmException;

 /**
	 * Sends the given message to the adress
	 * @param adress the target-adress
	 * @param from the from-adress
	 * @param message the message
	 */
  void sendTo( String adress, String from,  MimeMessage message) throws WcmException;


  /**
	 * Sends the given message to the list of adress
	 * @param adress the target-adresses
	 * @param from the from-adress
	 * @param message the message
	 */
  void sendTo( String[] adress, String from,  MimeMessage message) throws WcmException;
}
