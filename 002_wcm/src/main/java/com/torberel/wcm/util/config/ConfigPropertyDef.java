/*
 * Describes one configuration property by name, display name, type code, required flag and default
 * value. The check method reads the property's current value from a ConfigCollection and validates
 * it against the type code. It returns null when the value is acceptable, or a localized error
 * message built from the ConfigPropertyDefRes bundle.
 */
package com.torberel.wcm.util.config;

import com.sap.tc.logging.Location;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.uri.URI;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

public class ConfigPropertyDef
{
	/**
	 * Type codes held in m_type and switched on in check; any code outside these eight falls into
	 * the default branch and is accepted like STRING.
	 */
	public final static int STRING = 0;
	public final static int INTEGER = 1;
	public final static int EXISTINGPATH = 2;
	public final static int EXISTINGFILE = 3;
	public final static int JAVACLASS = 4;
	public final static int URL = 5;
	public final static int URI = 6;
	public final static int BOOLEAN = 7;

	/**
	 * Resource keys looked up in resbund; the messages get the display name as argument {0} and,
	 * except for ERR_REQUIRED, the offending value as {1}.
	 */
	static final String ERR_NOT_BOOLEAN = "err_not_boolean";
	static final String ERR_NOT_INTEGER = "err_not_integer";
	static final String ERR_CLASS_NOT_FOUND = "err_class_not_found";
	static final String ERR_FILE_NOT_EXISTS = "err_file_not_exists";
	static final String ERR_FILE_NOT_READABLE = "err_file_not_readable";
	static final String ERR_NOT_FILE = "err_not_file";
	static final String ERR_NOT_DIRECTORY = "err_not_directory";
	static final String ERR_REQUIRED = "err_required";
	static final String ERR_MALFORMED_URI = "err_malformed_uri";
	static final String ERR_MALFORMED_URL = "err_malformed_url";
	static ResourceBundles resbund = ResourceBundles.getBundle("com.torberel.wcm.util.config.ConfigPropertyDefRes");

	String m_name;
	String m_displayName;
	int m_type;
	boolean m_required;
	String m_defaultValue;

	public ConfigPropertyDef(String name, String displayName, int type, boolean required, String defaultValue)
	{
		m_name = name;
		m_displayName = displayName;
		m_type = type;
		m_required = required;
		m_defaultValue = defaultValue;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	public int getType()
	{
		return m_type;
	}

	public boolean isRequired()
	{
		return m_required;
	}

	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	/**
	 * The default value is not consulted here. A null or empty value counts as missing, so an
	 * optional property with an empty value skips every type check and yields null. Example: an
	 * INTEGER property with value "12a" makes parseInt throw, so ERR_NOT_INTEGER is formatted with
	 * the display name and "12a".
	 */
	public String check(ConfigCollection collection)
	{
		String value = collection.getProperty(m_name);
		if ((value == null) || (value.length() == 0))
		{
			if (m_required)
				return MessageFormat.format(resbund.getString(ERR_REQUIRED), new Object[]{m_displayName});
			else
				return null;
		}
		if (value != null)
		{
			File file;
			switch (m_type)
			{
				case INTEGER:
					try
					{
						Integer.parseInt(value);
					}
					catch (Exception x)
					{
						Location.getLocation(getClass()).debugT(x.getMessage());
						return MessageFormat.format(resbund.getString(ERR_NOT_INTEGER), new Object[]{m_displayName, value});
					}

					return null;
				// The tests run in order (exists, then kind, then readable), so only the first
				// failing condition decides the message.
				case EXISTINGPATH:
					file = new File(value);
					if (!file.exists())
						return MessageFormat.format(resbund.getString(ERR_FILE_NOT_EXISTS), new Object[]{m_displayName, value});
					if (!file.isDirectory())
						return MessageFormat.format(resbund.getString(ERR_NOT_DIRECTORY), new Object[]{m_displayName, value});
					if (!file.canRead())
						return MessageFormat.format(resbund.getString(ERR_FILE_NOT_READABLE),
								new Object[]{m_displayName, value});
					return null;
				case EXISTINGFILE:
					file = new File(value);
					if (!file.exists())
						return MessageFormat.format(resbund.getString(ERR_FILE_NOT_EXISTS), new Object[]{m_displayName, value});
					if (!file.isFile())
						return MessageFormat.format(resbund.getString(ERR_NOT_FILE), new Object[]{m_displayName, value});
					if (!file.canRead())
						return MessageFormat.format(resbund.getString(ERR_FILE_NOT_READABLE),
								new Object[]{m_displayName, value});
					return null;
				// Both a null class and any exception from the lookup end in ERR_CLASS_NOT_FOUND;
				// the exception text is only logged at debug level.
				case JAVACLASS:
					try
					{
						Class clazz = CrtClassLoaderRegistry.forName(value);
						if (clazz != null) return null;
					}
					catch (Exception x)
					{
						Location.getLocation(getClass()).debugT(x.getMessage());
					}
					return MessageFormat.format(resbund.getString(ERR_CLASS_NOT_FOUND), new Object[]{m_displayName, value});
				case URL:
					try
					{
						// The URL object is discarded; only whether construction throws matters.
						URL url = new URL(value);
						return null;
					}
					catch (Exception x)
					{
						Location.getLocation(getClass()).debugT(x.getMessage());
						return MessageFormat.format(resbund.getString(ERR_MALFORMED_URL), new Object[]{m_displayName, value});
					}
				case URI:
					try
					{
						// URI here is the project's own URI class imported from the uri package,
						// not java.net.URI.
						URI uri = new URI(value);
						return null;
					}
					catch (Exception x)
					{
						Location.getLocation(getClass()).debugT(x.getMessage());
						return MessageFormat.format(resbund.getString(ERR_MALFORMED_URI), new Object[]{m_displayName, value});
					}
				case BOOLEAN:
					// The match is exact and case-sensitive, so "TRUE" is rejected as not boolean.
					if (!value.equals("true") && !value.equals("false"))
						return MessageFormat.format(resbund.getString(ERR_NOT_BOOLEAN), new Object[]{m_displayName, value});
					return null;
				case STRING:
				//fall through ...
				default:
					return null;
			}
		}
		return null;
	}
}
