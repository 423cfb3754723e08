package com.sap.security.api;

/*
 * Stand-in for the UME role (outside code not in this commit), over the UserStore.
 */
public interface IRole extends IPrincipal {
  String getUniqueName();

  String getDescription();
}
