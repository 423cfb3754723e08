/*
 * Formats and parses dates in the HTTP header forms and in ISO 8601 text, always in GMT with
 * English day and month names. Each SimpleDateFormat is built by a check method on first use and
 * then kept in a field, so an instance reuses its formatters across calls. parseHTTP picks a
 * pattern from where a dash or comma appears. parseISO8601 picks one from a trailing Z or from the
 * exact text length, then applies a numeric offset itself.
 */
package com.torberel.wcm.util.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat {
	//Konstanten Vorlagen für SimpleDateFormat
	private static final String FORMAT_ISO8601       = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String FORMAT_ISO8601_MS    = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String FORMAT_ISO8601_SHORT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String FORMAT_ISO8601_SHORT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String FORMAT_HTTP_1 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_2a = "dd-MMM-yy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_2b = "dd-MMM-yyyy HH:mm:ss 'GMT'";
	private static final String FORMAT_HTTP_3a = "EEE MMM dd HH:mm:ss yyyy";
	private static final String FORMAT_HTTP_3b = "EEE MMM  d HH:mm:ss yyyy";
	
	/**
	 * These are lengths of the filled-in text, not of the pattern. The quotes around T and Z add
	 * four characters, so 24 - 4 = 20. The short forms give 21 - 2 = 19 and 25 - 2 = 23.
	 */
	private static final int FORMAT_ISO8601_LEN = FORMAT_ISO8601.length()-4;
	private static final int FORMAT_ISO8601_SHORT_LEN = FORMAT_ISO8601_SHORT.length()-2;
	private static final int FORMAT_ISO8601_SHORT_MS_LEN = FORMAT_ISO8601_SHORT_MS.length()-2;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	//Variablen nicht final, da sie erst bei Bedarf in den check-Methoden erzeugt werden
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
		return this.m_sdfHTTP_1.format(date);
	}

	public String formatISO8601(Date date) {
		checkISO();
		return this.m_sdfISO8601.format(date);
	}

	/**
	 * Trims the text first, so null text throws NullPointerException. A dash after the first
	 * character selects the dashed form. Otherwise the comma decides: no comma means the
	 * asctime-style form, a comma at index 3 means a three-letter weekday, and any other position
	 * is rejected.
	 */
	public Date parseHTTP(String text) throws ParseException {

		//trimme Datum
		text = text.trim();
		if (text.indexOf('-')>0) {
			int cindex = text.indexOf(',');
			// The comma index tells parse_rfc850time whether a short or a long weekday name comes
			// first; for example, "Sunday, " puts the comma at 6.
			return parse_rfc850time(text, cindex);
		}
		
		//Wenn length == 0; result cindex -1
		int cindex = text.indexOf(',');
		switch (cindex) {
			case -1:
				//wenn kein comma
				return parse_asctime(text);
			case 3:
				//nach drei Zeichen (Wochentag) gibts Komma
				checkHTTP_1();
				return this.m_sdfHTTP_1.parse(text);
			default:
				throw new ParseException("Unparseable HTTP date: " + text, 0);
		}

	}

	/**
	 * With a trailing Z the text is parsed directly in GMT, and any length above 20 is taken to
	 * carry milliseconds. Without a Z only length 25 (seconds plus +hh:mm) or 29 (milliseconds
	 * plus +hh:mm) is accepted. Every other length, including the empty string, throws
	 * ParseException.
	 */
	public Date parseISO8601(String text) throws ParseException {

		int len = text.length();

		if (len > 0 && text.charAt(len - 1) == 'Z') {
			if (len > FORMAT_ISO8601_LEN) {
				checkISOms();
				return this.m_sdfISO8601ms.parse(text);
			} else {
				checkISO();
				return this.m_sdfISO8601.parse(text);
			}
		}

		java.text.DateFormat sdf;
		int slen;
		if (len == FORMAT_ISO8601_SHORT_MS_LEN + 6) {
			checkISOshortms();
			slen = FORMAT_ISO8601_SHORT_MS_LEN;
			sdf = this.m_sdfISO8601shortms;
		} else if (len == FORMAT_ISO8601_SHORT_LEN + 6) {
			checkISOshort();
			slen = FORMAT_ISO8601_SHORT_LEN;
			sdf = this.m_sdfISO8601short;
		} else {
			throw new ParseException("timezone wrong format: (" + text + ") expected " + (FORMAT_ISO8601_SHORT_LEN + 6), len - 1);
		}

		// Only the local part is parsed, and it is read as GMT; the offset suffix is applied
		// below.
		Date date = sdf.parse(text.substring(0, slen));

		//Offset zwischen GMT und Zielzeitzone + bzw -
		char sign = text.charAt(slen);
		if (sign!='+' && sign != '-') {
			throw new ParseException("timezone offset wrong in "+text,slen);
		}

		boolean positive = (sign == '+')?true:false;
		long offset = 0;// Offset in Millisekunden

		// For slen 19 the sign is at index 19, the hours at 20 and 21, the colon at 22, and the
		// minutes run from 23 to the end.
		char sep = text.charAt(slen+3);

		if (sep!=':') {
			throw new ParseException("timezone offset wrong in "+text,slen+3);
		}

		int hours, minutes;
		try {
			hours = Integer.parseInt(text.substring(slen+1, slen+3));
			minutes = Integer.parseInt(text.substring(slen+4));
		} catch (NumberFormatException ex) {
			throw new ParseException("timezone offset not number in "+text,slen+1);
		}

		// Example: +02:00 gives 2 hours and 0 minutes, so the offset is 7,200,000 ms. Because the
		// sign is +, the offset is subtracted, turning a local 12:00:00 into 10:00:00 GMT; -02:00
		// would add it instead.
		offset = minutes * 60 * 1000L + hours * 60 * 60 * 1000L;

		if (positive) {
			// wenn Zeit positiv zur Zielzeit ist, dann muss die Zeit um den Offset gemindert werden
			offset = -offset;
		}

		return new Date(date.getTime() + offset);

	}

	/**
	 * Each check method creates its formatter only while the field is null, and sets GMT and
	 * English names so results do not depend on the default zone or locale.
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
		if (this.m_sdfISO8601short == null) {
			this.m_sdfISO8601short = new SimpleDateFormat(FORMAT_ISO8601_SHORT, Locale.ENGLISH);
			this.m_sdfISO8601short.setTimeZone(GMT);
		}
	}

	private void checkISOshortms() {
		if (this.m_sdfISO8601shortms == null) {
			this.m_sdfISO8601shortms = new SimpleDateFormat(FORMAT_ISO8601_SHORT_MS, Locale.ENGLISH);
			this.m_sdfISO8601shortms.setTimeZone(GMT);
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
	 * The prefixes include the comma and space, so the substring after a match starts at the day
	 * number.
	 */
	private static final String[] DAY_NAMES_L = {"Monday, ", "Tuesday, ", "Wednesday, ", "Thursday, ", "Friday, ", "Saturday, ", "Sunday, "};
	private static final String[] DAY_NAMES_S = {"Mon, ", "Tue, ", "Wed, ", "Thu, ", "Fri, ", "Sat, ", "Sun, "};
	private Date parse_rfc850time(String text, int cindex) throws ParseException {
		
		String stext = null;
		
		// If no weekday matches, or the comma sits at index 4 or 5 or is absent (-1), stext stays
		// null and the method throws.
		if (cindex == 3) {
			for (int i=0; i<DAY_NAMES_S.length; i++) {
				String day = DAY_NAMES_S[i];
				if (text.startsWith(day)) {
					stext = text.substring(day.length());
					break;
				}
			}
		} else if (cindex >= 6) {
			for (int i=0; i<DAY_NAMES_L.length; i++) {
				String day = DAY_NAMES_L[i];
				if (text.startsWith(day)) {
					stext = text.substring(day.length());
					break;
				}
			}			
		}
		
    if (stext != null) {
        checkHTTP_2();
        try {
            // Tries the two-digit-year pattern first; if it throws, the four-digit-year pattern
            // gets the same text and its exception propagates.
            return this.m_sdfHTTP_2a.parse(stext);
        } catch (ParseException ex) {
            return this.m_sdfHTTP_2b.parse(stext);
        }
    }

		throw new ParseException("Unparseable HTTP date(cindex="+cindex+"): " + text, 0);
	}
  
  /**
   * The first pattern expects a two-digit day; the second expects two spaces before a one-digit
   * day.
   */
  private Date parse_asctime(String text) throws ParseException {
		checkHTTP_3();
    try {
        return this.m_sdfHTTP_3a.parse(text);
    } catch (ParseException ex) {
        return this.m_sdfHTTP_3b.parse(text);
    }  
  }
}
