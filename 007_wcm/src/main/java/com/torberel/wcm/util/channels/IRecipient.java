/*
 * Contract for a message recipient backed by a user-management principal. It exposes identity and
 * type, the locale, group membership and expansion into members, and the channels available to it,
 * including a default channel. It can send text or a prepared MIME message through a chosen
 * channel. Implementations are built by RecipientFactory and collected in recipient lists, which
 * ChannelFactory.getRecipientAdresses turns into channel-specific addresses.
 */
package com.torberel.wcm.util.channels;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.WcmException;

import java.util.Locale;

import javax.mail.internet.MimeMessage;

/**
 * RecipientFactory creates the implementation of this interface by reflection, using one of three
 * constructors that take a String ID together with an IUser, an IGroup or an IRole.
 */
public interface IRecipient {

  // --- methods to handle the channel ID's ---


  //====================================================================================================================
  /**
   *  Retrieve the type of the recipient
   * @return
   */
  public int getType();


  //====================================================================================================================
  public String getID();


  //====================================================================================================================
  public String getDescription();


  //====================================================================================================================
  public String getDescription( Locale locale );


  //====================================================================================================================
  public Locale getLocale() throws WcmException;


  //====================================================================================================================
  public IUMPrincipal getUserManagementObject() throws WcmException;


  //====================================================================================================================
  public boolean isGroup() throws WcmException;


  //====================================================================================================================
  public IRecipientList getGroupMembers() throws WcmException;


  //====================================================================================================================
  public boolean contains( IRecipient recipient ) throws WcmException;


  //====================================================================================================================
  public IChannel getChannel( String channelID ) throws WcmException;


  //====================================================================================================================
  public IChannelList getChannels() throws WcmException;


  //====================================================================================================================
  public IChannel getDefaultChannel() throws WcmException;


  //====================================================================================================================
  public void sendTo( IChannel Channel, String address, String from, String subject, String msg ) throws WcmException;


  //====================================================================================================================
  public void sendTo( IChannel Channel, String from, MimeMessage message ) throws WcmException;
}
