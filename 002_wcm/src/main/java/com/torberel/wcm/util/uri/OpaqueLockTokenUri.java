package com.torberel.wcm.util.uri;

/**
 * An "opaquelocktoken:" URI (WebDAV lock token): a UUID, optionally followed by a path.
 */
public class OpaqueLockTokenUri extends GenericUri
{
	public OpaqueLockTokenUri(String remainder) throws IllegalArgumentException
	{
		super("opaquelocktoken", remainder);
		if (!isUuid(remainder))
			throw new IllegalArgumentException("opaquelocktoken is no uuid: " + remainder);
	}

	private static boolean isUuid(String s)
	{
		// 8-4-4-4-12 hex digits
		if (s == null || s.length() < 36)
			return false;
		for (int i = 0; i < 36; i++)
		{
			char c = s.charAt(i);
			if (i == 8 || i == 13 || i == 18 || i == 23)
			{
				if (c != '-')
					return false;
			}
			else if (Character.digit(c, 16) < 0)
			{
				return false;
			}
		}
		return true;
	}
}
