/*
 * Stand-in for the portal user management's user (host runtime not in this commit).
 */
package com.torberel.portal.security.usermanagement;

import java.util.Locale;
import java.util.TimeZone;

public interface IUser extends IUMPrincipal {
  com.sap.security.api.IUser getUMEUser();

  /** The user's name (the logon id). */
  String getName();

  String getFirstName();

  String getLastName();

  String[] getEmail();

  Locale getLocale();

  TimeZone getTimeZoneObject();

  /** Ids of all groups the user is in. */
  String[] getGroups();

  /** Ids of all roles of the user and its groups. */
  String[] getRoles();

  boolean isInGroup(String groupId);

  boolean isAuthenticated();

  /** The user's logon data for back-end systems (user mapping). */
  ILogonDataBroker getMappingInfo();

  Object getTransientAttribute(String name);

  void setTransientAttribute(String name, Object value);

  void removeTransientAttribute(String name);
}
