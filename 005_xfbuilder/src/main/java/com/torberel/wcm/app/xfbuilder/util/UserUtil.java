/*
 * Returns a user's unique ID or display name; a null user throws NullPointerException.
 */
package com.torberel.wcm.app.xfbuilder.util;

import com.sap.security.api.IUser;

public class UserUtil {

	public static String getID(IUser user) {
		return user.getUniqueID();
	}
	public static String getDisplayName(IUser user) {
		return user.getDisplayName();
	}

}
