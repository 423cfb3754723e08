/*
 * Stand-in for the repository framework's mutable access context (outside code not in this
 * commit).
 */
package com.sap.netweaver.bc.rf.common.context;

import com.sap.security.api.IUser;

import java.util.Locale;

public class AccessContext implements IAccessContext {
  private IUser user;
  private Locale locale;
  private final String clientId;

  public AccessContext(IUser user, Locale locale, String clientId) {
    this.user = user;
    this.locale = locale;
    this.clientId = clientId;
  }

  public IUser getUser() {
    return user;
  }

  public void setUser(IUser user) {
    this.user = user;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getClientId() {
    return clientId;
  }
}
