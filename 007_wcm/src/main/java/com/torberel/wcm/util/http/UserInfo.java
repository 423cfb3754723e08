/*
 * Holds a user name and password as an immutable value. valueOf maps a null or empty user to the
 * shared ANONYMOUS instance, and the constructor turns a null password into an empty string, so
 * equals and the hash never see a null field.
 */
package com.torberel.wcm.util.http;

/**
 * Immutable pair of user name and password.
 */
public final	class UserInfo
{
	public static final UserInfo ANONYMOUS = new UserInfo("anonymous", "");

	/**
	 * Example: valueOf("", "secret") returns ANONYMOUS and discards the password, so any caller
	 * comparing against ANONYMOUS treats it as no user.
	 */
	public static UserInfo valueOf(String user, String password)
	{
		if (user == null || user.length() == 0)
		{
			return ANONYMOUS;
		}

		return new UserInfo(user, password);
	}

	private final String	user;
	private final String	password;
	private final int		hashCode;

	private UserInfo(String user, String password)
	{
		if (user == null)
		{
			throw new IllegalArgumentException("user cannot be null");
		}

		this.user = user;
		this.password = password != null ? password : "";

		// The hash is computed once here because both fields are final.
		int h = 17;
		h = 37 * h + this.user.hashCode();
		h = 37 * h + this.password.hashCode();
		hashCode = h;
	}
	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean equals(Object other)
	{
		if (other instanceof UserInfo)
		{
			final UserInfo o = (UserInfo)other;
			// Comparing the cached hashes first rejects most unequal pairs before any string
			// comparison.
			return hashCode == o.hashCode && user.equals(o.user) && password.equals(o.password);
		}
		return false;
	}

	public int hashCode()
	{
		return hashCode;
	}

	public String toString()
	{
		final StringBuffer buffer = new StringBuffer("UserInfo[");
		// The password is masked so logging a UserInfo never prints it.
		buffer.append(user).append(",*****]");
		return buffer.toString();
	}
}
