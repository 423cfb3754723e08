/*
 * Stand-in for the UME user factory (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IUserFactory {
  IUser getUser(String uniqueId) throws UMException;

  IUser getUserByLogonID(String logonId) throws UMException;
}
