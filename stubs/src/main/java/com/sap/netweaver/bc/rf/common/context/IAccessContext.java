/*
 * Stand-in for the repository framework's access context (outside code not in this commit): the
 * user, locale and client of the current request.
 */
package com.sap.netweaver.bc.rf.common.context;

import com.sap.security.api.IUser;

import java.util.Locale;

public interface IAccessContext {
  IUser getUser();

  Locale getLocale();

  String getClientId();
}
