/*
 * Singleton factory for channels. On construction it loads the channel configurations found under
 * "/cm/utilities/channels" into the inherited object map and prepares a reflected constructor for
 * the ChannelList implementation. The lookup methods get each channel through the entries in that
 * map: by ID, by type, or all of them. Each list they return is a new one made by
 * createChannelList. getRecipientAdresses is static and only asks a channel to resolve the address
 * of each recipient in a list.
 */
package com.torberel.wcm.util.channels;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.factories.AbstractObjectFactory;
import com.torberel.wcm.util.factories.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

public class ChannelFactory extends AbstractObjectFactory {

  //====================================================================================================================
  //  public constants
  //====================================================================================================================

  public static final String EMAIL = "EMAIL";
  /**
   * Type names for channels. A lookup by type succeeds only when the argument equals the value
   * returned by a channel's getType.
   */
  public static final String SMS = "SMS";
  public static final String FAX = "FAX";
  public static final String STORE = "STORE";
  public static final String NULL_CHANNEL = "NULL";

  //====================================================================================================================
  //  private constants
  //====================================================================================================================
  private static final String ID = "channel";
  /**
   * Name handed to the inherited factory constructor and used as the prefix in the start-up log
   * message.
   */
  private static final String LOGNAME = "ChannelFactory";


	/**
	 * Used both as the name label for the reflection helpers and as the simple class name appended
	 * to the implementation package.
	 */
	private static final String CHANNELLIST_ID = "ChannelList";



  //====================================================================================================================
  //  static data
  //====================================================================================================================
  private static Location g_Log;


  //====================================================================================================================
  //  private data
  //====================================================================================================================



  // channel relevant stuff
	private Constructor m_ChannelListConstructor = null;


	static{
		g_Log = Location.getLocation(com.torberel.wcm.util.channels.ChannelFactory.class);
	}



  //====================================================================================================================
  //  constructors
  //====================================================================================================================
  public ChannelFactory( String portalname ) throws WcmException {
    // The inherited setup must run before initialize, because initialize fills the inherited
    // object map.
    super( LOGNAME, portalname );
    initialize();
  }



  //====================================================================================================================
  //  initializer
  //====================================================================================================================
  private void initialize() throws WcmException {

    // A WcmException is rethrown unchanged; any other exception is wrapped, so callers see only
    // WcmException.
    try {

      String category = "/cm/utilities/channels";

      g_Log.debugT("initialize(137)",LOGNAME + " starting");

      ConfigurationProxy configPrx = ConfigurationProxy.getInstance();
      // Each plugin configurable in the category becomes an entry in m_ObjectMap, which all the
      // lookup methods below iterate.
      IConfigurable[] temp = configPrx.getPluginConfigurables( category );
      loadObjectMap( temp );

			Class channellistclass = ReflectionUtils.loadClass( CHANNELLIST_ID, "com.torberel.wcm.util.channels.wcm."+CHANNELLIST_ID );
			// The no-argument constructor is kept for createChannelList. Every method that returns
			// a list depends on this step having succeeded.
			m_ChannelListConstructor = ReflectionUtils.loadConstructor( CHANNELLIST_ID, channellistclass, new Class[]{} );

    } catch ( WcmException wex  ) {
      throw wex;
    } catch ( Exception ex ) {
      throw new WcmException( ex );
		}

	}






  //====================================================================================================================
  //  methods to be overwritten
  //====================================================================================================================

  //====================================================================================================================
  public static ChannelFactory getInstance() throws WcmException {
    // Gets the factory registered under the key "channel" from the inherited lookup, with the
    // SINGLETON flag.
    return (ChannelFactory) getFactoryInstance( ID, ChannelFactory.class, SINGLETON );
  }





  //====================================================================================================================
  protected ObjectClassEntry newObjectListEntry( String id, Constructor constructor, Properties properties, boolean singleton ) {
    // Passes true on to the superclass whatever singleton value the caller gives, so every channel
    // entry is registered as a singleton.
    return super.newObjectListEntry( id, constructor, properties, true );
  }





  //====================================================================================================================
	/**
	 *  Retrieve the channel with the given id
	 *
	 *@param  channelID  the id of the channel
	 *@return            the channel
	 *@exception  WcmException  indicates a wcm-specific error
	 */
	public IChannel getChannel( String channelID ) throws WcmException {
    // The configured class must implement IChannel; otherwise this cast throws a
    // ClassCastException.
    return (IChannel) getObjectInstance( channelID );
  }





  //====================================================================================================================
	/**
	 *  Retrieve a list of channels for the required type
	 *
	 *@param  type               the type of the channels
	 *@return                    the list of channels
	 *@exception  WcmException  indicates a wcm-specific error
	 */
  public IChannelList getChannelForType( String type ) throws WcmException {

    // The list is created before the null check, so a null type returns an empty list rather than
    // null, unlike getFirstChannelForType.
    IChannelList result = createChannelList();

    if ( type == null ){
      return result;
    }

    Collection channels = m_ObjectMap.values();
    Iterator ci = channels.iterator();

    while ( ci.hasNext() ) {
      ObjectClassEntry entry = (ObjectClassEntry) ci.next();
      // Each entry's channel is obtained through the entry only to compare its type.
      IChannel chn = (IChannel) entry.getObjectInstance();
      if ( type.equals( chn.getType() ) ) {
        result.add( chn );
      }
    }

    return result;
  }





  //====================================================================================================================
	/**
	 *  Retrieve the first channel of this type
	 *
	 *@param  type               the type of the channels
	 *@return                    the channel
	 *@exception  WcmException  indicates a wcm-specific error
	 */
  public IChannel getFirstChannelForType( String type ) throws WcmException {

    // Returns null for a null type, and also when no channel matches.
    if ( type == null ) {
      return null;
    }

    IChannel channel = null;

    Collection channels = m_ObjectMap.values();
    Iterator ci = channels.iterator();

    // Stops at the first match in the iteration order of the map's values; that order decides
    // which channel is returned when several share a type.
    while ( ( channel == null ) && ( ci.hasNext() ) ) {
      ObjectClassEntry entry = (ObjectClassEntry) ci.next();
      channel = (IChannel) entry.getObjectInstance();
      // A channel that does not match is cleared so that the loop condition keeps searching.
      if ( !type.equals( channel.getType() ) ) {
        channel = null;
      }
    }

    return channel;
  }





  //====================================================================================================================
	/**
	 *  Retrieve a list of all channels
	 *
	 *@return                    the list of channels
	 *@exception  WcmException  indicates a wcm-specific error
	 */
  public IChannelList getChannels() throws WcmException {

    IChannelList result = createChannelList();

    Collection channels = m_ObjectMap.values();
    Iterator ci = channels.iterator();

    while ( ci.hasNext() ) {
      ObjectClassEntry entry = (ObjectClassEntry) ci.next();
      IChannel chn = (IChannel) entry.getObjectInstance();
      result.add( chn );
    }

    return result;
  }





  //====================================================================================================================
	/**
	 *  returns the addresses of the recipients for the given channel
	 *
	 *@param  chn         the channel
	 *@param  recipientz  the recipients
	 *@return            the addresses, or null if channel or recipients are missing
	 *@exception  WcmException  indicates a wcm-specific error
	 */
	public static String[] getRecipientAdresses( IChannel chn, IRecipientList recipientz ) throws WcmException {

    // A missing channel or recipient list gives null rather than an empty array.
    if ( chn == null ) {
      return null;
    }
    if ( recipientz == null ) {
      return null;
    }

    IRecipientListIterator iter = recipientz.listIterator();
    int anr = 0;
    int cnt = recipientz.size();
    // The array is sized from size() and filled in iterator order; three recipients give addr[0]
    // to addr[2]. An exception from any one recipient aborts the whole call.
    String[] addr = new String[cnt];

    while ( iter.hasNext() ){
      IRecipient rec = iter.next();
      addr[anr++] = chn.getRecipientAddress( rec );
    }

    return addr;
  }





  //====================================================================================================================
  /**
   *  createChannelList : returns an Object deriver of the interface ChannelList
   *
   *@return
   *@exception  WcmException
   */
	public IChannelList createChannelList() throws WcmException {
		// Each call builds a new, independent list through the constructor that initialize stored.
		return (IChannelList)ReflectionUtils.newObject(CHANNELLIST_ID, m_ChannelListConstructor, new Object[]{} );
	}

}
