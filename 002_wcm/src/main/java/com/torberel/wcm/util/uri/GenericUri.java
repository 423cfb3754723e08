package com.torberel.wcm.util.uri;

import java.util.Locale;

/**
 * A URI of a scheme this package has no class for: the scheme and the text after "scheme:" kept
 * as given. Only absolute references resolve against it.
 */
public class GenericUri implements IUri
{
	private final String m_scheme;
	private final String m_remainder;

	public GenericUri(String scheme, String remainder) throws IllegalArgumentException
	{
		if (scheme == null || scheme.length() == 0)
			throw new IllegalArgumentException("scheme missing");
		m_scheme = scheme.toLowerCase(Locale.ENGLISH);
		m_remainder = remainder != null ? remainder : "";
	}

	public String getScheme()
	{
		return m_scheme;
	}

	public String getRemainder()
	{
		return m_remainder;
	}

	public IUri resolve(IUriReference ref) throws IllegalArgumentException
	{
		if (ref.isAbsolute())
			return ref.getUri();
		throw new IllegalArgumentException("reference " + ref + " cannot be resolved with " + this);
	}

	public String toExternalForm()
	{
		return m_scheme + ":" + m_remainder;
	}

	public String toString()
	{
		return toExternalForm();
	}

	public boolean equals(Object other)
	{
		return other instanceof GenericUri && toExternalForm().equals(((GenericUri) other).toExternalForm());
	}

	public int hashCode()
	{
		return toExternalForm().hashCode();
	}
}
