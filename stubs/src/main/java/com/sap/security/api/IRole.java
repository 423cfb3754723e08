/*
 * Stand-in for the UME role (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IRole extends IPrincipal {
  String getUniqueName();

  String getDescription();
}
