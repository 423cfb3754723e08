/*
 * Stand-in for the UME group (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

public interface IGroup extends IPrincipal {
  String getUniqueName();

  String getDescription();
}
