package com.torberel.wcm.app.xfbuilder.client;

import java.util.Locale;

/**
 * This is a simple class to save the current logged in locale.
 *
 */
public class XFLocale {

	private Locale myLocale;

	/**
	 * if no locale is given default local will be used
	 */
	public XFLocale() {
		myLocale = Locale.getDefault();
	}
	
	/**
	 * A null locale falls back to the default, so myLocale is never null.
	 */
	public XFLocale(Locale locale) {
		if (locale != null) {
			myLocale = locale;
		} else {
			myLocale = Locale.getDefault();
		}
	}

	/**
	 * @return Locale
	 */
	public Locale getLocale() {
		return myLocale;
	}

	/**
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		// A null locale is ignored and the current locale is kept.
		if (locale != null) {
			myLocale = locale;
		}
	}
}
