package com.torberel.wcm.util.resource;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A named family of resource bundles (one .properties file per locale). getString picks the bundle
 * for the locale asked for, the default locale if none is given, and formats messages with
 * MessageFormat when arguments are passed. A missing bundle or key throws
 * MissingResourceException.
 */
public class ResourceBundles
{
	private static final Map bundles = new HashMap();

	private final String name;

	private ResourceBundles(String name)
	{
		this.name = name;
	}

	/**
	 * The bundle family of that base name; the bundles are loaded on first use.
	 */
	public static synchronized ResourceBundles getBundle(String name)
	{
		ResourceBundles b = (ResourceBundles) bundles.get(name);
		if (b == null)
		{
			b = new ResourceBundles(name);
			bundles.put(name, b);
		}
		return b;
	}

	private ResourceBundle get(Locale locale)
	{
		if (locale == null)
			locale = Locale.getDefault();
		try
		{
			return ResourceBundle.getBundle(name, locale, ResourceBundles.class.getClassLoader());
		}
		catch (MissingResourceException ex)
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null || cl == ResourceBundles.class.getClassLoader())
				throw ex;
			return ResourceBundle.getBundle(name, locale, cl);
		}
	}

	public String getString(String key)
	{
		return get(null).getString(key);
	}

	public String getString(String key, Locale locale)
	{
		return get(locale).getString(key);
	}

	public String getString(String key, Locale locale, Object arg)
	{
		return getString(key, locale, new Object[] { arg });
	}

	public String getString(String key, Locale locale, Object[] args)
	{
		MessageFormat mf = new MessageFormat(getString(key, locale), locale != null ? locale : Locale.getDefault());
		return mf.format(args);
	}

	/**
	 * Whether the bundle of the default locale has the key.
	 */
	public boolean exists(String key)
	{
		try
		{
			return get(null).containsKey(key);
		}
		catch (MissingResourceException ex)
		{
			return false;
		}
	}

	public String toString()
	{
		return name;
	}
}
