package com.sap.security.api;

/*
 * Stand-in for the UME group (outside code not in this commit), over the UserStore.
 */
public interface IGroup extends IPrincipal {
  String getUniqueName();

  String getDescription();
}
