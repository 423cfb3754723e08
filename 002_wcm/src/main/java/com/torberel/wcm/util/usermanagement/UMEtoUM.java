/*
 * Translates principals between the UME API (com.sap.security.api) and the portal's own
 * usermanagement types in both directions, using WPUMFactory to look up portal objects and
 * UMFactory for UME ones. Principal kinds travel as plain ints: 0 user, 1 group, 2 role, 3
 * anything else. When the portal factory reports an id as a UME unique id, it is resolved by UME
 * directly. Exceptions are converted both ways: portal UserManagementException is wrapped in
 * UMException, and UMException is wrapped in the nested subclass. The last two methods escape and
 * unescape unique ids so that they can serve as resource names.
 */
package com.torberel.wcm.util.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUMFactory;
import com.torberel.portal.security.usermanagement.IUMPrincipal;

import java.io.PrintStream;
import java.io.PrintWriter;

public class UMEtoUM {

    private static final Location LOG = Location.getLocation(UMEtoUM.class);

    /**
     * Every message, cause and stack-trace accessor delegates to the wrapped UMException, so
     * callers holding the portal exception type still see the UME error text and trace.
     */
    private static class UserManagementException extends com.torberel.portal.security.usermanagement.UserManagementException {

        UMException e;

        UserManagementException(UMException e) {
            this.e = e;
        }

        com.torberel.portal.security.usermanagement.UserManagementException convert() {
            // Copies the wrapped trace into this throwable's own recorded trace and returns the
            // same instance.
            this.setStackTrace(e.getStackTrace());
            return this;
        }

        public String getMessage() {
            return e.getMessage();
        }

        public String getLocalizedMessage() {
            return e.getLocalizedMessage();
        }

        public Throwable getCause() {
            return e.getCause();
        }

        public String toString() {
            return e.toString();
        }

        public void printStackTrace() {
            e.printStackTrace();
        }

        public void printStackTrace(PrintStream s) {
            e.printStackTrace(s);
        }

        public void printStackTrace(PrintWriter w) {
            e.printStackTrace(w);
        }

        public StackTraceElement[] getStackTrace() {
            return e.getStackTrace();
        }

    }

    public static IUser lookup(String id) throws UMException {
        try {
            // Ids that are not UME unique ids are resolved through the portal user; a portal user
            // with no UME counterpart becomes NoSuchUserException instead of a null result.
            if (WPUMFactory.getUserFactory().isUMEUniqueId(id)) {
                return UMFactory.getUserFactory().getUser(id);
            } else {
                IUser user = WPUMFactory.getUserFactory().getUser(id).getUMEUser();
                if (user == null) throw new NoSuchUserException();
                return user;
            }
        } catch (com.torberel.portal.security.usermanagement.UserManagementException e) {
            // The portal exception is wrapped so that this method only throws UMException.
            throw new UMException(e);
        }
    }

    public static com.torberel.portal.security.usermanagement.IUser convert(IUser user) throws com.torberel.portal.security.usermanagement.UserManagementException {
        if (user == null) return null;
        return WPUMFactory.getUserFactory().getEP5User(user);
    }

    public static IGroup convert(com.sap.security.api.IGroup group) throws com.torberel.portal.security.usermanagement.UserManagementException {
        if (group == null) return null;
        return WPUMFactory.getGroupFactory().getEP5Group(group);
    }
    public static IRole convert(com.sap.security.api.IRole role) throws com.torberel.portal.security.usermanagement.UserManagementException {
        if (role == null) return null;
        return WPUMFactory.getRoleFactory().getEP5Role(role);
    }

    public static IUMPrincipal convert(IPrincipal principal) throws com.torberel.portal.security.usermanagement.UserManagementException {
        if (principal == null) return null;
        // A principal that is none of user, group or role is logged and yields null, as does a
        // null argument.
        if (principal instanceof IUser) return convert((IUser)principal);
        if (principal instanceof com.sap.security.api.IGroup) return convert((com.sap.security.api.IGroup)principal);
        if (principal instanceof com.sap.security.api.IRole) return convert((com.sap.security.api.IRole)principal);
        LOG.errorT("UMEtoUM.principal", "unknown class " + principal.getClass().getName() + " for IPrincipal");
        return null;
    }

    public static com.torberel.portal.security.usermanagement.UserManagementException convert(UMException e) {
        return new UserManagementException(e).convert();
    }

    /**
     * Principal type: 0 user, 1 group, 2 role, 3 unknown.
     */
    public static int type(IPrincipal principal) {
        // 3 covers both a null principal and any principal that is not a user, group or role,
        // matching the documented numbering.
        if (principal == null) return 3;
        if (principal instanceof IUser) return 0;
        if (principal instanceof com.sap.security.api.IGroup) return 1;
        if (principal instanceof com.sap.security.api.IRole) return 2;
        return 3;
    }

    public static boolean isNew(IUMPrincipal principal) {
        if (principal == null) return true;
        // A null principal counts as new, and so does one whose type is 3.
        return principal.getType() == 3;
    }

    public static boolean isNew(int type, String id) throws UMException {
        if (id == null) return true;
        try {
            // Also true for any id the portal user factory reports as a UME unique id, whatever
            // the type; for types 0 to 2 with other ids it is false.
            return type == 3 || WPUMFactory.getUserFactory().isUMEUniqueId(id);
        } catch (com.torberel.portal.security.usermanagement.UserManagementException e) {
            throw new UMException(e);
        }

    }
    
    public static IPrincipal convert(IUMPrincipal principal) throws UMException {
        if (principal == null) return null;
        // Types 0 to 2 unwrap the UME object held by the portal principal; type 3 is looked up by
        // its UME id; any other type is logged and gives null.
        switch (principal.getType()) {
            case 0: return ((com.torberel.portal.security.usermanagement.IUser)principal).getUMEUser();
            case 1: return ((IGroup)principal).getUMEGroup();
            case 2: return ((IRole)principal).getUMERole();
            case 3: return UMFactory.getPrincipalFactory().getPrincipal(principal.getUMEId());
            default: LOG.errorT("UMEtoUM.convert", "unkown principal type: " + principal.getType());
        }
        return null;
    }

    public static IPrincipal[] convert(IUMPrincipal[] principals) throws UMException {
        // The array argument must not be null; the result has the same length, and each null entry
        // maps to null.
        IPrincipal[] result = new IPrincipal[principals.length];
        for (int i = 0; i < principals.length; i++) {
            result[i] = convert(principals[i]);
        }
        return result;
    }

    public static IUser convert(com.torberel.portal.security.usermanagement.IUser user) throws UMException {
        if (user == null) return null;
        return user.getUMEUser();
    }

    public static com.sap.security.api.IGroup convert(IGroup group) throws UMException {
        if (group == null) return null;
        return group.getUMEGroup();
    }
    public static com.sap.security.api.IRole convert(IRole role) throws UMException {
        if (role == null) return null;
        return role.getUMERole();
    }

    public static IPrincipal convert(int type, String id) throws UMException {
        if (id == null) return null;
        try {
            IUMFactory factory = WPUMFactory.getUmFactory();

            // Unlike lookup and isNew, this unique-id test goes through getDefaultFactory on the
            // IUMFactory rather than getUserFactory.
            if (type == 3 || factory.getDefaultFactory().isUMEUniqueId(id)) {
                return UMFactory.getPrincipalFactory().getPrincipal(id);
            } else {
                IUMPrincipal principal;
                // The portal principal found here is converted by its own getType, not by the type
                // passed in.
                switch (type) {
                    case 0:
                        principal = factory.getDefaultFactory().getUser(id);
                        break;
                    case 1:
                        principal = factory.getGroupFactory().getGroup(id);
                        break;
                    case 2:
                        principal = factory.getRoleFactory().getRole(id);
                        break;
                    default:
                        LOG.errorT("UMEtoUM.convert", "unkown principal type: " + type);
                        return null;
                }
                return convert(principal);
            }

        } catch (com.torberel.portal.security.usermanagement.UserManagementException e) {
            throw new UMException(e);
        }
    }

	/**
	 * Escapes '~', '/' and ':' in a unique id as "~~", "~s" and "~c".
	 */
	public static String getResourceNameFromUniqueId(String id) {
		if (id == null)
			return null;
		// When none of the three characters occurs, the same string is returned without copying.
		if ((id.indexOf('~') < 0) && (id.indexOf(':') < 0) && (id.indexOf('/') < 0))
			return id;
		
		// Example: "a/b:c~" becomes "a~sb~cc~~", because each escaped character takes two output
		// characters.
		StringBuffer res = new StringBuffer(id.length());
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			switch (c) {
				case '~' : {
					res.append('~').append('~');
					break;
				}
				case '/' : {
					res.append('~').append('s');
					break;
				}
				case ':' : {
					res.append('~').append('c');
					break;
				}
				default :
					res.append(c);
			}
		}
		return res.toString();
	}

	/**
	 * Reverses {@link #getResourceNameFromUniqueId(String)}.
	 */
	public static String getUniqueIdFromResourceName(String name) {
		// Unlike the encoder, a null name is not handled here.
		if (name.indexOf('~') < 0)
			return name;
		StringBuffer res = new StringBuffer(name.length());
		int len = name.length();
		for (int i = 0; i < len; i++) {
			char c = name.charAt(i);			
			// Each '~' consumes the next character: "~s" gives '/', "~c" gives ':', and "~~" or
			// any other "~x" gives that second character; a '~' at the very end is copied as-is.
			// Example: "a~sb~cc~~" becomes "a/b:c~".
			if (c == '~' && i+1 < len) {
				char r;
				char e = name.charAt(i+1);
				switch (e) {
					case 's' : {
						r = '/';
						break;
					}
					case 'c' : {
						r = ':';
						break;
					}
					default :
						r = e;
				}
				res.append(r);
				// Skips the escape letter that was just consumed, so "~~" yields one '~' and the
				// second tilde is not read as the start of a new escape.
				++i;
			} else
				res.append(c);
		}
		return res.toString();
	}

}
