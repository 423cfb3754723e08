/*
 * Stand-in for the portal's access point to its user management (host runtime not in this
 * commit), over the user store: the factories, and simple searches that give the ids of the
 * users, groups or roles whose id or display name matches a pattern ('*' wildcard).
 */
package com.torberel.wcm.util.usermanagement;

import com.sap.security.api.UserStore;
import com.torberel.portal.security.usermanagement.IGroupFactory;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.IServiceUserFactory;
import com.torberel.portal.security.usermanagement.IUMFactory;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.portal.security.usermanagement.StoreUserManagement;

import java.util.List;

public final class WPUMFactory {
  private WPUMFactory() {
  }

  public static IUMFactory getUmFactory() {
    return StoreUserManagement.getInstance();
  }

  public static IUserFactory getUserFactory() {
    return StoreUserManagement.getInstance().getDefaultFactory();
  }

  public static IGroupFactory getGroupFactory() {
    return StoreUserManagement.getInstance().getGroupFactory();
  }

  public static IRoleFactory getRoleFactory() {
    return StoreUserManagement.getInstance().getRoleFactory();
  }

  public static IServiceUserFactory getServiceUserFactory() {
    return StoreUserManagement.getInstance().getServiceUserFactory();
  }

  public static String[] simpleUserSearch(String pattern) {
    return ids(UserStore.getInstance().simpleSearch(UserStore.USER, pattern));
  }

  public static String[] simpleGroupSearch(String pattern) {
    return ids(UserStore.getInstance().simpleSearch(UserStore.GROUP, pattern));
  }

  public static String[] simpleRoleSearch(String pattern) {
    return ids(UserStore.getInstance().simpleSearch(UserStore.ROLE, pattern));
  }

  private static String[] ids(List entries) {
    String[] result = new String[entries.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((UserStore.Entry) entries.get(i)).getId();
    }
    return result;
  }
}
