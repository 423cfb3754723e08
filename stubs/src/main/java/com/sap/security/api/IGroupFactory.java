package com.sap.security.api;

/*
 * Stand-in for the UME group factory (outside code not in this commit), over the UserStore.
 */
public interface IGroupFactory {
  IGroup getGroup(String uniqueId) throws UMException;
}
