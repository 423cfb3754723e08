/*
 * Turns Date values into display strings with java.text.DateFormat, using SHORT date and MEDIUM
 * time styles unless a method asks for SHORT time. Overloads use the JVM default locale and zone,
 * a given Locale, or an IUser whose locale (falling back to the JVM default) and optional time
 * zone are applied. Every method branches on the date's millisecond value, and the two branches
 * build the same formatter. formatDateTime with a user or a locale takes a clone from the
 * synchronized cache in DateFormatMap; every other method builds a new formatter per call.
 */
package com.torberel.wcm.util.string;

import com.sap.security.api.IUser;
import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date format utils to be used for formating a Date object for display 
 * in the UI.  
 */
public class KMCDateFormat {

	/**
	 * Styles used by every method; the formatDateShortTime overloads replace only the time style
	 * with SHORT, and DateFormatMap builds its cached formats from both.
	 */
	private static final int DEFAULT_TIME_FORMAT = DateFormat.MEDIUM;
	private static final int DEFAULT_DATE_FORMAT = DateFormat.SHORT;
	private static Location log = Location.getLocation(KMCDateFormat.class.getName());
	
	/**
	 * All members are static, so an instance holds no state.
	 */
	public KMCDateFormat() {
	}

	// dates with a non-positive millisecond value are formatted inside a guard
	// that logs the failure and returns an empty string
	public static String formatDateTime(Date p_date) {
		// A null date throws NullPointerException here, before either branch; the epoch (0) or any
		// earlier instant takes the guarded branch.
		if (p_date.getTime() > 0) {
            // Built per call with the JVM default locale and time zone.
            return DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DEFAULT_TIME_FORMAT).format(p_date);
		}
		else {
			try {
				return DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DEFAULT_TIME_FORMAT).format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDateTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * Date part only, SHORT style, JVM default locale and zone.
	 */
	public static String formatDate(Date p_date) {
		if (p_date.getTime() > 0) {
			return DateFormat.getDateInstance(DEFAULT_DATE_FORMAT).format(p_date);
		}
		else {
			try {
				return DateFormat.getDateInstance(DEFAULT_DATE_FORMAT).format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDate: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * Time part only, MEDIUM style, JVM default locale and zone.
	 */
	public static String formatTime(Date p_date) {
		if (p_date.getTime() > 0) {
			return DateFormat.getTimeInstance(DEFAULT_TIME_FORMAT).format(p_date);
		}
		else {
			try {
				return DateFormat.getTimeInstance(DEFAULT_TIME_FORMAT).format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * Uses the user's locale through getLocale, and the user's zone only when getTimeZone returns
	 * non-null; otherwise the JVM default zone stays in effect. A null user throws
	 * NullPointerException from getLocale.
	 */
	public static String formatTime(Date p_date, IUser p_user) {
		if (p_date.getTime() > 0) {
			DateFormat df = DateFormat.getTimeInstance(DEFAULT_TIME_FORMAT, getLocale(p_user));
			TimeZone tz = p_user.getTimeZone();
			if (tz != null) {
				df.setTimeZone(tz);
			}
			return df.format(p_date);
		}
		else {
			try {
				DateFormat df = DateFormat.getTimeInstance(DEFAULT_TIME_FORMAT, getLocale(p_user));
				TimeZone tz = p_user.getTimeZone();
				if (tz != null) {
					df.setTimeZone(tz);
				}
				return df.format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * Same locale and zone handling as formatTime(Date, IUser), but formats only the date part in
	 * SHORT style.
	 */
	public static String formatDate(Date p_date, IUser p_user) {
		if (p_date.getTime() > 0) {
			DateFormat df = DateFormat.getDateInstance(DEFAULT_DATE_FORMAT, getLocale(p_user));
			TimeZone tz = p_user.getTimeZone();
			if (tz != null) {
				df.setTimeZone(tz);
			}
			return df.format(p_date);
		}
		else {
			try {
				DateFormat df = DateFormat.getDateInstance(DEFAULT_DATE_FORMAT, getLocale(p_user));
				TimeZone tz = p_user.getTimeZone();
				if (tz != null) {
					df.setTimeZone(tz);
				}
				return df.format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDate: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * A null zone from the user selects the cache's no-zone entry, whose formatter keeps the JVM
	 * default zone.
	 */
	public static String formatDateTime(Date p_date, IUser p_user) {
		if (p_date.getTime() > 0) {
			// Unlike the other IUser overloads, this one gets a copy of a formatter cached in
			// DateFormatMap for the locale and zone.
			DateFormat df = DateFormatMap.getDateFormat(getLocale(p_user), p_user.getTimeZone());
			return df.format(p_date);
		}
		else {
			try {
				DateFormat df = DateFormatMap.getDateFormat(getLocale(p_user), p_user.getTimeZone());
				return df.format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDateTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * Always passes a null zone, so all calls for one locale share that locale's NO_TZ entry and
	 * format in the JVM default zone.
	 */
	public static String formatDateTime(Date p_date, Locale p_locale) {
		if (p_date.getTime() > 0) {
			return DateFormatMap.getDateFormat(p_locale, null).format(p_date);
		}
		else {
			try {
				return DateFormatMap.getDateFormat(p_locale, null).format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDateTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * SHORT time instead of the MEDIUM default; built per call with the given locale and the JVM
	 * default zone.
	 */
	public static String formatDateShortTime(Date p_date, Locale p_locale) {
		if (p_date.getTime() > 0) {
			return DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DateFormat.SHORT, p_locale).format(p_date);
		}
		else {
			try {
				return DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DateFormat.SHORT, p_locale).format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDateShortTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}

	/**
	 * User variant of formatDateShortTime, with the same locale fallback and optional zone as
	 * formatTime(Date, IUser).
	 */
	public static String formatDateShortTime(Date p_date, IUser p_user) {
		if (p_date.getTime() > 0) {
			DateFormat df = DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DateFormat.SHORT, getLocale(p_user));
			TimeZone tz = p_user.getTimeZone();
			if (tz != null) {
				df.setTimeZone(tz);
			}
			return df.format(p_date);
		}
		else {
			try {
				DateFormat df = DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DateFormat.SHORT, getLocale(p_user));
				TimeZone tz = p_user.getTimeZone();
				if (tz != null) {
					df.setTimeZone(tz);
				}
				return df.format(p_date);
			}
			catch (Exception e) {
				log.errorT("formatDateShortTime: Exception for date:" + p_date + ";" + LoggingFormatter.extractCallstack(e));
				return "";
			}
		}
	}
	
	/**
	 * Keeps a map of locales and timezones to date formats. This
	 * is used to improve performance of the formatDate... methods
	 */ 
	private static class DateFormatMap {
		/**
		 * Two-level cache from locale to an inner map of zone (or NO_TZ) to DateFormat. Entries
		 * are never removed, so it holds one formatter per distinct locale and zone pair seen.
		 */
		private static Map localeMap = new HashMap();
		/**
		 * Inner-map key used when no zone is given, so all zoneless formats for one locale share a
		 * single entry.
		 */
		private static String NO_TZ = "NoTz"; 
		/**
		 * Synchronized on the class so reads and inserts on the plain HashMaps never interleave.
		 * Example: the first call for (GERMANY, null) creates the inner map and a formatter under
		 * NO_TZ; a second identical call finds it and only logs at debug level.
		 */
		public static synchronized DateFormat getDateFormat(Locale p_locale, TimeZone p_tz) {
			DateFormat result = null;
			Object key = null;
			Map map = null;
			if (p_tz != null) {
				key = p_tz;			
			}
			else {
				key = NO_TZ;
			}
			
			map = (Map)localeMap.get(p_locale);
			
			if (map == null) {
				map = new HashMap();
				result = createDateFormat(p_locale, p_tz);
				map.put(key, result);
				localeMap.put(p_locale, map);
			}
			else {
				result = (DateFormat)map.get(key);
				
				if (result == null) {
					result = createDateFormat(p_locale, p_tz);
					map.put(key, result);
				}
				else {
					if (log.beDebug()) {
						log.debugT("Found existing DateFormat instance for locale <" + p_locale + "> and TimeZone <" + p_tz + ">");
					}
				}
			}
			
			// A clone is returned because a DateFormat is mutable and not thread-safe, so callers
			// may use or change their copy without touching the cached instance.
			return (DateFormat)result.clone();
		}

		private static DateFormat createDateFormat(Locale p_locale, TimeZone p_tz) {
			DateFormat result = null;

			// Without a zone the new formatter keeps the JVM default zone from the time it is
			// created.
			result = DateFormat.getDateTimeInstance(DEFAULT_DATE_FORMAT, DEFAULT_TIME_FORMAT, p_locale);

			if (p_tz != null) {
				result.setTimeZone(p_tz);
			}

			if (log.beDebug()) {
				log.debugT("Created new DateFormat instance for locale <" + p_locale + "> and TimeZone <" + p_tz + ">");
			}
			return result;
		}
	}
	
	private static Locale getLocale(IUser p_user) {
		Locale result = null;
		
		result = p_user.getLocale();
		
		// Falls back to the JVM default locale, so callers always get a non-null Locale; a null
		// user throws NullPointerException on the line above.
		if (result == null) {
			if (log.beDebug()) {
				log.debugT("User <" + p_user + "> does not have a locale set. Using default locale");
			}
			result = Locale.getDefault();
		}
		return result;
	}
}
