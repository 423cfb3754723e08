/*
 * Stand-in for the portal's logon for servlets (host runtime not in this commit), over the user
 * store: HTTP basic authentication against the users' passwords. A user once logged on is kept
 * in the HTTP session. Without credentials or with wrong ones the client is asked for them (401)
 * and null is returned; malformed credentials raise AuthenticationException.
 */
package com.torberel.wcm.security;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UserStore;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceContext;
import com.torberel.wcm.repository.ResourceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.AuthenticationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WCMLogon {
  private static final String SESSION_USER = WCMLogon.class.getName() + ".user";

  private final String realm;

  /** kind: the kind of client ("browser", "webdav"), used as the realm of the logon. */
  public WCMLogon(String kind) {
    this.realm = "WCM " + kind;
  }

  public IResourceContext authenticate(HttpServletRequest request, HttpServletResponse response)
      throws AuthenticationException, ResourceException, IOException {
    IUser user = null;
    String header = request.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      String pair;
      try {
        pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
        throw new AuthenticationException("malformed credentials");
      }
      int colon = pair.indexOf(':');
      String name = colon < 0 ? pair : pair.substring(0, colon);
      String password = colon < 0 ? "" : pair.substring(colon + 1);
      // wrong credentials are answered as missing ones, so that the client asks again
      if (UserStore.getInstance().checkPassword(name, password)) {
        try {
          user = UMFactory.getUserFactory().getUserByLogonID(name);
        } catch (UMException ex) {
          throw new AuthenticationException("unknown user " + name);
        }
        request.getSession(true).setAttribute(SESSION_USER, user);
      }
    } else {
      HttpSession session = request.getSession(false);
      user = session == null ? null : (IUser) session.getAttribute(SESSION_USER);
    }
    if (user == null) {
      response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return null;
    }
    return ResourceContext.getInstance(user, request.getLocale());
  }
}
