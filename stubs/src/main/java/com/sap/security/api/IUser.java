/*
 * Stand-in for the UME user (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

import java.util.Locale;
import java.util.TimeZone;

public interface IUser extends IPrincipal {
  /** The logon id. */
  String getUniqueName();

  String getFirstName();

  String getLastName();

  String getEmail();

  Locale getLocale();

  TimeZone getTimeZone();

  /** Whether the user is in the group (given by unique id), directly or, if recursive, through groups. */
  boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive);

  /** Session-only attributes, not kept in the store. */
  Object getTransientAttribute(String namespace, String name);

  void setTransientAttribute(String namespace, String name, Object value);
}
