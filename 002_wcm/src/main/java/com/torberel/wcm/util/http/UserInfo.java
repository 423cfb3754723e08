/*
 * Immutable user name and password pair compared by value, with one shared anonymous instance.
 */
package com.torberel.wcm.util.http;

public final class UserInfo {

	public static final UserInfo ANONYMOUS = new UserInfo("anonymous", "");

	private final String user;
	private final String password;

	private final int hashCode;

	/**
	 * A null or empty user yields ANONYMOUS whatever the password. For example, valueOf("", "x")
	 * gives user anonymous with an empty password.
	 */
	public static UserInfo valueOf(String user, String password) {
		if ((user == null) || user.length() == 0) {
			return ANONYMOUS;
		}
		return new UserInfo(user, password);
	}

	/**
	 * A null password is stored as an empty string so equals and hashCode never meet null. The
	 * hash is computed once because both fields are final.
	 */
	private UserInfo(String user, String password) {
		if (user == null) throw new IllegalArgumentException("user cannot be null");
		this.user = user;
		this.password = password != null ? password : "";

		int h = 17;
		h = 37 * h + this.user.hashCode();
		h = 37 * h + this.password.hashCode();
		this.hashCode = h;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof UserInfo) {
			UserInfo o = (UserInfo) other;
			// The cached hashes are compared first as a cheap early rejection before the two
			// string comparisons.
			return hashCode == o.hashCode
				&& user.equals(o.user)
				&& password.equals(o.password);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		// The password is masked so printing or logging the object never shows it.
		return "UserInfo[" + user + ",*****]";
	}

}
