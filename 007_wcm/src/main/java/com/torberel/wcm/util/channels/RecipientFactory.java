/*
 * Singleton factory that turns user-management principals into recipient objects. At construction
 * it loads the Recipient implementation by reflection, with three two-argument constructors for
 * users, groups and roles, plus the no-argument constructor of the RecipientList implementation.
 * getRecipient looks up the principal by its type code through WPUMFactory and wraps it with the
 * matching constructor. createRecipientList returns a new empty list on each call.
 */
package com.torberel.wcm.util.channels;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IGroupFactory;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.factories.AbstractObjectFactory;
import com.torberel.wcm.util.factories.ReflectionUtils;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.lang.reflect.Constructor;

public class RecipientFactory extends AbstractObjectFactory {

	/**
	 * Key under which the inherited factory lookup registers this singleton.
	 */
	private static final String ID = "recipients";

  private static final String RECIPIENT_ID = "Recipient";
  private static final String RECIPIENTLIST_ID = "RecipientList";

  private static Location g_Log;

  private Constructor m_RecipientUserConstructor = null;
  private Constructor m_RecipientGroupConstructor = null;
	private Constructor m_RecipientRoleConstructor = null;
	private Constructor m_RecipientListConstructor = null;


	static{
		g_Log = Location.getLocation(com.torberel.wcm.util.channels.RecipientFactory.class);
	}


  /**
   * The overloads are chosen by the static type of the second argument, and each one calls the
   * constructor loaded for that principal type.
   */
  private IRecipient newRecipient( String id, IUser userobject ) throws WcmException {
    Object[] initargs = { id, userobject };
    return (IRecipient)ReflectionUtils.newObject( RECIPIENT_ID, m_RecipientUserConstructor, initargs );
  }

	private IRecipient newRecipient( String id, IGroup groupobject ) throws WcmException {
    Object[] initargs = { id, groupobject };
    return (IRecipient)ReflectionUtils.newObject( RECIPIENT_ID, m_RecipientGroupConstructor, initargs );
  }

	private IRecipient newRecipient( String id, IRole roleobject ) throws WcmException {
    Object[] initargs = { id, roleobject };
    return (IRecipient)ReflectionUtils.newObject( RECIPIENT_ID, m_RecipientRoleConstructor, initargs );
  }

	public RecipientFactory( String portalsysname ) throws WcmException {
    // The inherited setup runs first; initialize must then load all four constructors before any
    // recipient or list can be created.
    super( "RecipientFactory", portalsysname );
    initialize();
  }

	private void initialize() throws WcmException {

    // Loading is not wrapped in a try block, so a missing class or constructor fails the factory's
    // construction with the helper's WcmException.
    Class recipientclass = ReflectionUtils.loadClass( RECIPIENT_ID, "com.torberel.wcm.util.channels.wcm."+RECIPIENT_ID );
    m_RecipientUserConstructor = ReflectionUtils.loadConstructor( RECIPIENT_ID, recipientclass, new Class[]{ String.class, IUser.class } );
    m_RecipientGroupConstructor = ReflectionUtils.loadConstructor( RECIPIENT_ID, recipientclass, new Class[]{ String.class, IGroup.class } );
    m_RecipientRoleConstructor = ReflectionUtils.loadConstructor( RECIPIENT_ID, recipientclass, new Class[]{ String.class, IRole.class } );

    Class recipientlistclass = ReflectionUtils.loadClass( RECIPIENT_ID, "com.torberel.wcm.util.channels.wcm."+RECIPIENTLIST_ID );
    m_RecipientListConstructor = ReflectionUtils.loadConstructor( RECIPIENT_ID, recipientlistclass, new Class[]{} );

	}

  public static RecipientFactory getInstance() throws WcmException {
    return (RecipientFactory) getFactoryInstance( ID, RecipientFactory.class, SINGLETON );
  }

	// get by user management principal
 public IRecipient getRecipient(IUMPrincipal iUMPrincipal) throws WcmException{
  if (iUMPrincipal == null){
    return null;
  }
  // Passes on the principal's own ID and type code, which the switch below reads as 0 for a user,
  // 1 for a group and 2 for a role.
  return getRecipient(iUMPrincipal.getId(), iUMPrincipal.getType());

    }
  // get by principal id and type (0 = user, 1 = group, 2 = role)

  public IRecipient getRecipient(String ID, int Type) throws WcmException {
		try {
      // A lookup that finds nothing breaks out of the switch, as does an unknown type code. For
      // example, getRecipient("x", 1) with no such group logs the warning below and returns null.
      switch ( Type ) {
        case 0:{
          IUserFactory uf = WPUMFactory.getUserFactory();
          IUser u = uf.getUser(ID);
          if (u != null){
            return newRecipient(ID, u);
            }
          }
          break;

        case 1:{
          IGroupFactory gf = WPUMFactory.getGroupFactory();
					IGroup g = gf.getGroup( ID );
          if (g != null){
            return newRecipient(ID, g);
            }
          }
          break;

        case 2:{
				IRoleFactory rf = WPUMFactory.getRoleFactory();
          IRole r = rf.getRole(ID);
          if (r != null){
            return newRecipient(ID, r);
            }
          }
          break;
      }
			// Reached only when no recipient was built, either because the principal was not found
			// or because the type code is not 0, 1 or 2.
			g_Log.warningT("getRecipient(287)","RecipientFactory: unable to create recipient id="+ID+" type="+Type);

      }catch(Exception e){
      // Any lookup or reflection failure is logged only at debug level and then rethrown as a
      // WcmException with the cause attached.
      String error = "RecipientFactory: caught exception while creating recipient id=" + ID +" type=" +Type+ ": " + e.getMessage();
			g_Log.debugT("getRecipient(295)",error);
      throw new WcmException( error, e );
      }

		return null;
   }




  /**
   * createRecipientList : returns an Object deriver of the interface Recipientlist
   *
   * @return IRecipientList Derivered Object
   * @exception WcmException
   */
	public IRecipientList createRecipientList() throws WcmException {
		// Builds a new, empty recipient list on each call through the constructor that initialize
		// stored.
		return (IRecipientList)ReflectionUtils.newObject(RECIPIENTLIST_ID, m_RecipientListConstructor, new Object[]{} );
	}



}
