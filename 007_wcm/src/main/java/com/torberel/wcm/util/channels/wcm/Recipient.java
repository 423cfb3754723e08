package com.torberel.wcm.util.channels.wcm;

import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.channels.ChannelFactory;
import com.torberel.wcm.util.channels.IChannel;
import com.torberel.wcm.util.channels.IChannelList;
import com.torberel.wcm.util.channels.IRecipient;
import com.torberel.wcm.util.channels.IRecipientList;
import com.torberel.wcm.util.channels.RecipientFactory;

import java.util.Locale;

import javax.mail.internet.MimeMessage;

/**
 * A user, group or role of the portal user management that can be notified through the channels.
 * A group or role stands for its users.
 */
public class Recipient implements IRecipient
{
  private final String m_ID;
  private final IUMPrincipal m_Principal;

  public Recipient(String id, IUser user)
  {
    this(id, (IUMPrincipal)user);
  }

  public Recipient(String id, IGroup group)
  {
    this(id, (IUMPrincipal)group);
  }

  public Recipient(String id, IRole role)
  {
    this(id, (IUMPrincipal)role);
  }

  private Recipient(String id, IUMPrincipal principal)
  {
    if (id == null || principal == null)
    {
      throw new IllegalArgumentException();
    }
    m_ID = id;
    m_Principal = principal;
  }

  /**
   * The principal type: 0 user, 1 group, 2 role.
   */
  public int getType()
  {
    return m_Principal.getType();
  }

  public String getID()
  {
    return m_ID;
  }

  public String getDescription()
  {
    return m_Principal.getDisplayName();
  }

  public String getDescription(Locale locale)
  {
    return getDescription();
  }

  /**
   * The locale of a user; groups and roles have the default locale.
   */
  public Locale getLocale() throws WcmException
  {
    if (m_Principal instanceof IUser && ((IUser)m_Principal).getLocale() != null)
    {
      return ((IUser)m_Principal).getLocale();
    }
    return Locale.getDefault();
  }

  public IUMPrincipal getUserManagementObject() throws WcmException
  {
    return m_Principal;
  }

  public boolean isGroup() throws WcmException
  {
    return m_Principal instanceof IGroup || m_Principal instanceof IRole;
  }

  /**
   * The users of a group or role (also those of its subgroups); empty for a user.
   */
  public IRecipientList getGroupMembers() throws WcmException
  {
    RecipientFactory factory = RecipientFactory.getInstance();
    IRecipientList members = factory.createRecipientList();
    String[] userIDs = null;
    if (m_Principal instanceof IGroup)
    {
      userIDs = ((IGroup)m_Principal).getAllChildUsers();
    }
    else if (m_Principal instanceof IRole)
    {
      userIDs = ((IRole)m_Principal).getAllUsers();
    }
    for (int i = 0; userIDs != null && i < userIDs.length; i++)
    {
      IRecipient member = factory.getRecipient(userIDs[i], 0);
      if (member != null)
      {
        members.add(member);
      }
    }
    return members;
  }

  /**
   * True for this recipient itself, and for a group or role for each of its users.
   */
  public boolean contains(IRecipient recipient) throws WcmException
  {
    if (recipient == null)
    {
      return false;
    }
    if (equals(recipient))
    {
      return true;
    }
    if (recipient.getType() != 0)
    {
      return false;
    }
    if (m_Principal instanceof IGroup)
    {
      return ((IGroup)m_Principal).containsUser(recipient.getID());
    }
    if (m_Principal instanceof IRole)
    {
      return ((IRole)m_Principal).containsUser(recipient.getID());
    }
    return false;
  }

  public IChannel getChannel(String channelID) throws WcmException
  {
    return ChannelFactory.getInstance().getChannel(channelID);
  }

  public IChannelList getChannels() throws WcmException
  {
    return ChannelFactory.getInstance().getChannels();
  }

  /**
   * The first e-mail channel.
   */
  public IChannel getDefaultChannel() throws WcmException
  {
    return ChannelFactory.getInstance().getFirstChannelForType(ChannelFactory.EMAIL);
  }

  /**
   * Sends a plain text message through the channel, to the given address or, without one, to the
   * address the channel knows for this recipient.
   */
  public void sendTo(IChannel channel, String address, String from, String subject, String msg) throws WcmException
  {
    channel.sendTo(address != null ? address : channel.getRecipientAddress(this), from, subject, msg, "text/plain");
  }

  public void sendTo(IChannel channel, String from, MimeMessage message) throws WcmException
  {
    channel.sendTo(channel.getRecipientAddress(this), from, message);
  }

  public boolean equals(Object other)
  {
    return other instanceof IRecipient && ((IRecipient)other).getType() == getType() && m_ID.equals(((IRecipient)other).getID());
  }

  public int hashCode()
  {
    return m_ID.hashCode();
  }

  public String toString()
  {
    return "Recipient[" + m_ID + ", " + getType() + "]";
  }
}
