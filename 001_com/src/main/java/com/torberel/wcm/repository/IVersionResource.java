/*
 * Declares operations on a single version: successors, predecessors, version history and the
 * resources checked out from it, each as RIDs or as resources. It also covers fork-behaviour sets,
 * label management and check-out. The two constants are names in the DAV: namespace that may
 * appear in the fork-behaviour sets.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.name.Name;

import java.util.Set;

public interface IVersionResource {
  /**
   * These constants are IName values built with Name.get, so use them when checking membership in
   * getCheckInForkBehaviour or getCheckOutForkBehaviour.
   */
  public final static IName FORKBEHAVIOUR_DISCOURAGED = Name.get("DAV:", "discouraged"); 
  public final static IName FORKBEHAVIOUR_FORBIDDEN = Name.get("DAV:", "forbidden"); 

  public IResourceList getSuccessorResources() throws ResourceException;

  public com.torberel.wcm.util.uri.IRidSet getSuccessorRIDs() throws ResourceException;
  
  public IResourceList getPredecessorResources() throws ResourceException;

  public com.torberel.wcm.util.uri.IRidSet getPredecessorRIDs() throws ResourceException;

  public com.torberel.wcm.util.uri.RID getVersionHistoryRID() throws ResourceException;

  public IResource getVersionHistoryResource() throws ResourceException;

  public IResourceList getCheckedOutResources() throws ResourceException;

  public com.torberel.wcm.util.uri.IRidSet getCheckedOutRIDs() throws ResourceException;

  public Set getCheckInForkBehaviour() throws ResourceException;

  public Set getCheckOutForkBehaviour() throws ResourceException;

  /**
   * addLabel and setLabel both take a single label string; removeLabel and getLabelSet manage the
   * result.
   */
  public void addLabel(String Label) throws ResourceException;
  
  public void setLabel(String Label) throws ResourceException;

  public void removeLabel(String label) throws ResourceException;

  public Set getLabelSet() throws ResourceException;

  /**
   * Unlike the version-controlled resource check-out, this one takes only a keepOnCheckIn flag.
   */
  public ICheckOutInfo2 checkOut(boolean keepOnCheckIn) throws ResourceException;

}
