/*
 * Declares operations on a version-controlled resource. It can reach its checked-in and
 * checked-out versions, predecessors and version history, each either as an IResource or as a RID.
 * It can update from a given version, report eclipsed and fork-behaviour sets, and check in or
 * out. The constants name the auto-versioning modes that getAutoVersioningMode may report.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.name.Name;

import java.util.Set;

public interface IVersionControlledResource {
  //
  // Constants
  //
  public final static IName AUTOVERSIONING_MODE_CHECKOUT_CHECKIN = Name.get("DAV:", "checkout-checkin");
  public final static IName AUTOVERSIONING_MODE_CHECKOUT_UNLOCKED_CHECKIN = Name.get("DAV:", "checkout-unlocked-checkin");
  public final static IName AUTOVERSIONING_MODE_CHECKOUT = Name.get("DAV:", "checkout");
  public final static IName AUTOVERSIONING_MODE_LOCKED_CHECKOUT = Name.get("DAV:", "locked-checkout");
  /**
   * No auto-versioning is represented by null, not by a name, so detect it with a null check;
   * calling equals on this constant throws NullPointerException.
   */
  public final static IName AUTOVERSIONING_MODE_NONE = null;

  //
  // Methods
  //
  public IResource getCheckedInResource() throws ResourceException;

  public com.torberel.wcm.util.uri.RID getCheckedInRID() throws ResourceException;

  public IResource getCheckedOutResource() throws ResourceException;

  public com.torberel.wcm.util.uri.RID getCheckedOutRID() throws ResourceException;
  
  /**
   * Compare the result with the AUTOVERSIONING_MODE constants declared above.
   */
  public IName getAutoVersioningMode() throws ResourceException;
  
  public IResourceList getPredecessorResources() throws ResourceException;
  
  public com.torberel.wcm.util.uri.IRidSet getPredecessorRIDs() throws ResourceException;

  public IResource getVersionHistoryResource() throws ResourceException;

  public com.torberel.wcm.util.uri.RID getVersionHistoryRID() throws ResourceException;
   
  /**
   * Both overloads return an IRidSet instead of void; one takes the version by RID and the other
   * as a resource.
   */
  public com.torberel.wcm.util.uri.IRidSet updateFromVersion(com.torberel.wcm.util.uri.RID versionRID) throws ResourceException;
  
  public com.torberel.wcm.util.uri.IRidSet updateFromVersion(IResource versionResource) throws ResourceException;

  public Set getEclipsedSet() throws ResourceException;
    
  public Set getCheckInForkBehaviour() throws ResourceException;

  public Set getCheckOutForkBehaviour() throws ResourceException;
  
  /**
   * Takes new content, extra properties, an unlock flag, a RID for check-in behaviour and two
   * update flags in one call, and returns an ICheckInInfo2.
   */
  public ICheckInInfo2 checkIn(com.torberel.wcm.util.content.IContent content, IPropertyMap additionalProperties, 
  		   boolean unlock, com.torberel.wcm.util.uri.RID checkInBehaviour, boolean update, boolean keepituptodate) throws ResourceException;
  
  /**
   * The lockAfter and forkAllowed flags are passed through to the implementation; the result is an
   * ICheckOutInfo2.
   */
  public ICheckOutInfo2 checkOut(boolean lockAfter, boolean forkAllowed) throws ResourceException;

}
