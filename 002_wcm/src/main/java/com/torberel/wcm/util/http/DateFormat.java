/*
 * Converts between Date values and the text forms used in HTTP headers and ISO 8601 timestamps,
 * always in GMT. Formatting writes the RFC 1123 HTTP form or the Z-suffixed ISO form. Parsing
 * chooses a pattern from the shape of the input, such as the position of the first comma or the
 * exact length. Each pattern gets its own SimpleDateFormat, built on first use by a check method
 * and then kept in a field. SimpleDateFormat is not synchronized, so one instance should serve one
 * thread at a time.
 */
package com.torberel.wcm.util.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat {

	private static final String FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String FORMAT_ISO8601_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String FORMAT_ISO8601_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String FORMAT_ISO8601_SHORT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String FORMAT_HTTP_1 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_2a = "dd-MMM-yy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_2b = "dd-MMM-yyyy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_3a = "EEE MMM dd HH:mm:ss yyyy";
	private static final String FORMAT_HTTP_3b = "EEE MMM  d HH:mm:ss yyyy";

	/**
	 * These are output lengths once quoted literals collapse. The Z pattern is 24 characters, and
	 * 'T' and 'Z' shrink from three characters to one, giving 20. The short patterns lose only the
	 * quotes around T, giving 19 and 23.
	 */
	private static final int FORMAT_ISO8601_LEN = FORMAT_ISO8601.length()-4;
	private static final int FORMAT_ISO8601_SHORT_LEN = FORMAT_ISO8601_SHORT.length()-2;
	private static final int FORMAT_ISO8601_SHORT_MS_LEN = FORMAT_ISO8601_SHORT_MS.length()-2;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private SimpleDateFormat m_sdfHTTP_1;
	private SimpleDateFormat m_sdfHTTP_2a;
	private SimpleDateFormat m_sdfHTTP_2b;
	private SimpleDateFormat m_sdfHTTP_3a;
	private SimpleDateFormat m_sdfHTTP_3b;
	private SimpleDateFormat m_sdfISO8601;
	private SimpleDateFormat m_sdfISO8601ms;
	private SimpleDateFormat m_sdfISO8601short;
	private SimpleDateFormat m_sdfISO8601shortms;

	public String formatHTTP(Date date) {
		checkHTTP_1();
		return m_sdfHTTP_1.format(date);
	}

	public String formatISO8601(Date date) {
		checkISO();
		return m_sdfISO8601.format(date);
	}

	public Date parseHTTP(String text) throws ParseException {
		text = text.trim();
		// A hyphen past index 0 marks the RFC 850 form, dd-MMM-yy. The comma position is passed on
		// so the day name can be matched by its length.
		if (text.indexOf('-') > 0) {
			int cindex = text.indexOf(',');
			return parse_rfc850time(text, cindex);
		}
		int cindex = text.indexOf(',');
		// With no hyphen, a comma at index 3 follows a three-letter day name, as in EEE, dd MMM.
		// No comma means the asctime layout. A comma anywhere else is rejected.
		switch (cindex) {
			case 3 :
				checkHTTP_1();
				return m_sdfHTTP_1.parse(text);
			case -1 :
				return parse_asctime(text);
			default :
				throw new ParseException("Unparseable HTTP date: " + text, 0);
		}
	}

	public Date parseISO8601(String text) throws ParseException {
		Date date;
		int len = text.length();
		if (len > 0 && text.charAt(len-1) == 'Z') {
			// Anything longer than the 20 characters of a plain Z timestamp is read as having .SSS
			// milliseconds.
			if (len > FORMAT_ISO8601_LEN) {
				checkISOms();
				return m_sdfISO8601ms.parse(text);
			}
			else {
				checkISO();
				return m_sdfISO8601.parse(text);
			}
		}
		int slen;
		// The +hh:mm suffix is six characters, so only 29 (23 + 6) or 25 (19 + 6) is accepted.
		// Every other length, empty text included, ends in this exception.
		if (len == FORMAT_ISO8601_SHORT_MS_LEN+6) {
			checkISOshortms();
			slen = FORMAT_ISO8601_SHORT_MS_LEN;
			date = m_sdfISO8601shortms.parse(text.substring(0, slen));
		}
		else if (len == FORMAT_ISO8601_SHORT_LEN+6) {
			checkISOshort();
			slen = FORMAT_ISO8601_SHORT_LEN;
			date = m_sdfISO8601short.parse(text.substring(0, slen));
		}
		else throw new ParseException("timezone wrong format: (" + text + ") expected " + (FORMAT_ISO8601_SHORT_LEN + 6), len-1);
		// slen points at the sign. The expected layout is sign, two hour digits, a colon at
		// slen+3, then the minutes from slen+4 to the end.
		char sign = text.charAt(slen);
		if (sign != '+' && sign != '-') {
			throw new ParseException("timezone offset wrong in " + text, slen);
		}
		boolean positive = sign == '+';
		if (text.charAt(slen+3) != ':') {
			throw new ParseException("timezone offset wrong in " + text, slen+3);
		}
		int hours = 0, minutes = 0;
		try {
			hours = Integer.parseInt(text.substring(slen+1,slen+3));
			minutes = Integer.parseInt(text.substring(slen+4));
		}
		catch (NumberFormatException ex) {
			throw new ParseException("timezone offset not number in " + text, slen+1);
		}
		// shift the local time back to GMT
		long offset = (minutes * 60 * 1000L) + (hours * 60 * 60 * 1000L);
		// Example: 12:00:00+02:00 is read as 12:00 GMT. The offset is 2 × 3,600,000 = 7,200,000
		// ms, negated for a plus sign, so the result is 10:00 GMT. A minus sign adds the amount
		// instead.
		if (positive) offset = -offset;
		return new Date(date.getTime() + offset);
	}

	/**
	 * Each check method builds its formatter only while the field is null. The English locale
	 * fixes day and month names whatever the default locale is, and the GMT zone fixes the clock.
	 */
	private void checkISO() {
		if (m_sdfISO8601 == null) {
			m_sdfISO8601 = new SimpleDateFormat(FORMAT_ISO8601, Locale.ENGLISH);
			m_sdfISO8601.setTimeZone(GMT);
		}
	}

	private void checkISOms() {
		if (m_sdfISO8601ms == null) {
			m_sdfISO8601ms = new SimpleDateFormat(FORMAT_ISO8601_MS, Locale.ENGLISH);
			m_sdfISO8601ms.setTimeZone(GMT);
		}
	}

	private void checkISOshort() {
		if (m_sdfISO8601short == null) {
			m_sdfISO8601short = new SimpleDateFormat(FORMAT_ISO8601_SHORT, Locale.ENGLISH);
			m_sdfISO8601short.setTimeZone(GMT);
		}
	}

	private void checkISOshortms() {
		if (m_sdfISO8601shortms == null) {
			m_sdfISO8601shortms = new SimpleDateFormat(FORMAT_ISO8601_SHORT_MS, Locale.ENGLISH);
			m_sdfISO8601shortms.setTimeZone(GMT);
		}
	}

	private void checkHTTP_1() {
		if (m_sdfHTTP_1 == null) {
			m_sdfHTTP_1 = new SimpleDateFormat(FORMAT_HTTP_1, Locale.ENGLISH);
			m_sdfHTTP_1.setTimeZone(GMT);
		}
	}

	private void checkHTTP_2() {
		if (m_sdfHTTP_2a == null) {
			m_sdfHTTP_2a = new SimpleDateFormat(FORMAT_HTTP_2a, Locale.ENGLISH);
			m_sdfHTTP_2a.setTimeZone(GMT);
		}
		if (m_sdfHTTP_2b == null) {
			m_sdfHTTP_2b = new SimpleDateFormat(FORMAT_HTTP_2b, Locale.ENGLISH);
			m_sdfHTTP_2b.setTimeZone(GMT);
		}
	}

	private void checkHTTP_3() {
		if (m_sdfHTTP_3a == null) {
			m_sdfHTTP_3a = new SimpleDateFormat(FORMAT_HTTP_3a, Locale.ENGLISH);
			m_sdfHTTP_3a.setTimeZone(GMT);
		}
		if (m_sdfHTTP_3b == null) {
			m_sdfHTTP_3b = new SimpleDateFormat(FORMAT_HTTP_3b, Locale.ENGLISH);
			m_sdfHTTP_3b.setTimeZone(GMT);
		}
	}

	/**
	 * Day names carry their trailing comma and space, so removing a matched prefix leaves text
	 * starting at the day of month, as the dd-MMM patterns expect.
	 */
	private static final String[] DAY_NAMES_L = {
		"Monday, ",
		"Tuesday, ",
		"Wednesday, ",
		"Thursday, ",
		"Friday, ",
		"Saturday, ",
		"Sunday, "
	};

	private static final String[] DAY_NAMES_S = {
		"Mon, ",
		"Tue, ",
		"Wed, ",
		"Thu, ",
		"Fri, ",
		"Sat, ",
		"Sun, "
	};

	/**
	 * Comma index 3 selects the short names. An index of 6 or more selects the long names, since
	 * the shortest, Monday, puts its comma at 6. If no prefix matches, stext stays null and the
	 * exception reports the comma index.
	 */
	private Date parse_rfc850time(String text, int cindex) throws ParseException {
		String day;
		String stext = null;
		if (cindex == 3) {
			for (int i = 0; i < DAY_NAMES_S.length; i++) {
				day = DAY_NAMES_S[i];
				if (text.startsWith(day)) {
					stext = text.substring(day.length());
					break;
				}
			}
		}
		else if (cindex >= 6) {
			for (int i = 0; i < DAY_NAMES_L.length; i++) {
				day = DAY_NAMES_L[i];
				if (text.startsWith(day)) {
					stext = text.substring(day.length());
					break;
				}
			}
		}
		if (stext != null) {
			checkHTTP_2();
			// The two-digit-year pattern is tried first. On failure the same remainder goes to the
			// four-digit pattern, and only that second exception reaches the caller.
			try {
				return m_sdfHTTP_2a.parse(stext);
			}
			catch (ParseException ex) {
				return m_sdfHTTP_2b.parse(stext);
			}
		}

		throw new ParseException("Unparseable HTTP date(cindex="+cindex+"): " + text, 0);
	}

	private Date parse_asctime(String text) throws ParseException {
		checkHTTP_3();
		try {
			return m_sdfHTTP_3a.parse(text);
		}
		catch (ParseException ex) {
			// This fallback handles the layout with two spaces before a one-digit day.
			return m_sdfHTTP_3b.parse(text);
		}
	}

}
