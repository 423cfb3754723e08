/*
 * Stand-in for the UME group factory (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IGroupFactory {
  IGroup getGroup(String uniqueId) throws UMException;
}
