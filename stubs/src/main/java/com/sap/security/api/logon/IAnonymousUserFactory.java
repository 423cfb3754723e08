/*
 * Stand-in for the UME anonymous user factory (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api.logon;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;

public interface IAnonymousUserFactory {
  IUser getAnonymousUser() throws UMException;
}
