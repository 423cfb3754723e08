package com.torberel.wcm.repository;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class provides functionality for properties with need of multiple
 * language variations.
 */
public class MutableMultiLanguagedProperty implements
		IMutableMultiLanguagedProperty {

	private static final Location log = Location
			.getLocation(MutableMultiLanguagedProperty.class);

	/**
	 * Holds a comma-separated tag list kept parallel to the value list: the tag at position i
	 * names the language of value i. An empty tag is stored as a single space, because
	 * StringTokenizer skips empty tokens between commas. makeList turns the space back into "".
	 * Example: tags "" and "en" are stored as " ,en".
	 */
	private static final String LANGUAGE_ATTRIBUTE = "languages";

	/**
	 * Comma-separated tags whose values are out of date. invalidateLanguages writes it and
	 * markAsTranslated trims it.
	 */
	private static final String NEEDS_TRANSLATION_ATTRIBUTE = "needsTranslation";

	private static final String DEFAULT_LANG_ATTRIBUTE = "defaultLanguage";

	/**
	 * Holds the tag passed to the latest per-language setter, or the best-fitting tag after an
	 * untagged set.
	 */
	private static final String LAST_SET_ATTRIBUTE = "lastLanguageSet";

	/**
	 * All values and attributes live in this wrapped property; instances made by getMutable and
	 * getClone share it.
	 */
	private MutableProperty m = null;

	/**
	 * Chooses the language for the untagged getters and setters. A null locale makes those calls
	 * throw NullPointerException.
	 */
	private Locale locale = null;

	/**
	 * Checks whether the given property is a real multi-languaged prop, i.e.
	 * whether it has as many language tags as values.
	 * 
	 * @param prop
	 * @return true, if property is multi-languaged.
	 */
	public static boolean isMultiLanguaged(IProperty prop)
			throws ResourceException {
		// Same attribute as LANGUAGE_ATTRIBUTE. Example: "de,en" with two values counts as
		// multi-languaged. A missing value list counts as 0 values, so an empty attribute also
		// passes, while a missing attribute always fails.
		String s = prop.getAttribute("languages");
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ",");
			int entries = 0;
			if (prop.getValues() != null) {
				entries = prop.getValues().size();
			}
			if (st.countTokens() == entries) {
				return true;
			}
		}
		return false;
	}

	/**
	 * CTOR for MultiLanguagedProperty.
	 * 
	 * @param name
	 * @param locale
	 *            value
	 * @throws ResourceException
	 */
	public MutableMultiLanguagedProperty(IPropertyName name, Locale locale)
			throws ResourceException {
		super();
		m = new MutableProperty(name, (String) null);
		// Starts the tag list as "" rather than null. The first addLanguage then writes ",en",
		// which the tokenizer still reads as the single tag "en".
		setAttribute(LANGUAGE_ATTRIBUTE, "");
		this.locale = locale;
	}

	/**
	 * CTOR for MultiLanguagedProperty.
	 * 
	 * @param name
	 * @param def
	 * @param locale
	 *            value
	 * @throws ResourceException
	 */
	public MutableMultiLanguagedProperty(IPropertyName name,
			IPropertyDef def, Locale locale) throws ResourceException {
		super();
		// Each language holds exactly one value, so a multi-valued definition is refused.
		if (def.isMultivalued())
			throw new ResourceException(
					"multivalued multilanguaged properties are not allowed!");
		m = new MutableProperty(name, def, (String) null);
		setAttribute(LANGUAGE_ATTRIBUTE, "");
		this.locale = locale;
	}

	/**
	 * CTOR for MultiLanguagedProperty.
	 * 
	 * @param prop
	 * @param locale
	 *            value
	 */
	public MutableMultiLanguagedProperty(MutableProperty prop, Locale locale) {
		super();
		m = prop;
		this.locale = locale;
	}

	/**
	 * CTOR for MultiLanguagedProperty.
	 * 
	 * @param prop
	 * @param values
	 * @param locale
	 *            value
	 */
	public MutableMultiLanguagedProperty(MutableProperty prop, List values,
			Locale locale) {
		super();
		m = prop;
		// Replaces the wrapped property's value list with this very list object, without copying
		// it or checking it against the tag list.
		m.m_values = values;
		this.locale = locale;
	}

	/**
	 * defaultvalue is false.
	 */
	public boolean getBooleanValue(String languageTag)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			// The cast assumes the value stored for that language is a Boolean; any other type
			// raises ClassCastException.
			return ((Boolean) getValues().get(i)).booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * defaultvalue is 0.
	 */
	public int getIntValue(String languageTag) throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			return ((Integer) getValues().get(i)).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * defaultvalue is 0.
	 */
	public long getLongIntValue(String languageTag) throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			return ((Long) getValues().get(i)).longValue();
		} else {
			return 0;
		}
	}

	/**
	 * defaultvalue is null.
	 */
	public Date getDateValue(String languageTag) throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			return (Date) getValues().get(i);
		} else {
			return null;
		}
	}

	/**
	 * defaultvalue is null.
	 */
	public String getStringValue(String languageTag) throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			return (String) getValues().get(i);
		} else {
			return null;
		}
	}

	/**
	 * defaultvalue is null.
	 */
	public String getValueAsString(String languageTag) throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			// Works for any stored type, but a null stored value throws NullPointerException here.
			return getValues().get(i).toString();
		} else {
			return null;
		}
	}

	/**
	 * defaultvalue is -1.
	 */
	private int getLangIndex(String languageTag) throws ResourceException {
		// Returns -1 for a null tag, a missing attribute or no match. An empty tag is compared as
		// " ", matching how addLanguage stores it.
		if (languageTag != null) {
			if (languageTag.length() == 0) {
				languageTag = " ";
			}
			String s = getAttribute(LANGUAGE_ATTRIBUTE);
			if (s != null) {
				StringTokenizer st = new StringTokenizer(s, ",");
				int i = 0;
				while (st.hasMoreTokens()) {
					if (languageTag.equals(st.nextToken())) {
						return i;
					}
					i++;
				}
			}
		}
		return -1;
	}

	/**
	 * Appends a language tag to the language attribute.
	 * 
	 * @param languageTag
	 * @throws ResourceException
	 */
	private void addLanguage(String languageTag) throws ResourceException {
		// A null tag adds nothing. An empty tag is stored as " " so the tokenizer keeps its
		// position.
		if (languageTag != null) {
			if (languageTag.length() == 0) {
				languageTag = " ";
			}
			String s = getAttribute(LANGUAGE_ATTRIBUTE);
			if (s == null) {
				s = languageTag;
			} else {
				s = s + "," + languageTag;
			}
			setAttribute(LANGUAGE_ATTRIBUTE, s);
		}
	}

	/**
	 * 
	 * @param attribName
	 * @return
	 * @throws ResourceException
	 */
	private String[] makeList(String attribName) throws ResourceException {
		// Returns null when the attribute is absent, and an empty array when it is "".
		String s = getAttribute(attribName);
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ",");
			List l = new ArrayList();
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				if (" ".equals(t)) {
					t = "";
				}
				l.add(t);
			}
			return (String[]) l.toArray(new String[l.size()]);
		}
		return null;
	}

	/**
	 * Gets all available language tags for this property.
	 * 
	 * @return Array with all language tags.
	 */
	public String[] getLanguageTags() throws ResourceException {
		return makeList(LANGUAGE_ATTRIBUTE);
	}

	/**
	 * Gets the languages that needs translation.
	 * 
	 * @return array of languages that needst translations. Nullable!
	 */
	public String[] getLanguageTagsNeedingTranslation()
			throws ResourceException {
		return makeList(NEEDS_TRANSLATION_ATTRIBUTE);
	}

	/**
	 * @param languageTag
	 * @return boolean
	 */
	public boolean needsTranslation(String languageTag)
			throws ResourceException {
		// Returns false for a null tag or for an absent or empty attribute.
		if (languageTag != null) {
			String s = getAttribute(NEEDS_TRANSLATION_ATTRIBUTE);
			if (s != null && s.length() > 0) {
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					if (languageTag.equals(st.nextToken())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gets the last set language.
	 * 
	 * @return languageTag of the last set value. Nullable!
	 */
	public String getLastSetLanguageTag() throws ResourceException {
		return getAttribute(LAST_SET_ATTRIBUTE);
	}

	public IPropertyName getPropertyName() {
		return m.getPropertyName();
	}

	public PropertyType getType() {
		return m.getType();
	}

	public boolean isMultivalued() {
		// by definition, a multilanguaged prop must be single-valued!
		return false;
	}

	public IPropertyDef getPropertyDef() {
		return m.getPropertyDef();
	}

	public String getValueAsString() {
		String ret = null;
		try {
			// Falls back from the locale to the default language, then to the first tag. With no
			// tags at all, lang is null and the lookup returns null.
			String lang = getBestFittingLanguageOrFallback();
			ret = getValueAsString(lang);
		} catch (ResourceException e) {
			// The ResourceException is logged and swallowed, so the caller just sees null.
			log.warningT("exception occured in getValueAsString - " + e);
		}
		return ret;
	}

	/**
	 * The boolean value is false if a exception occurs.
	 */
	public boolean getBooleanValue() {
		boolean ret = false;
		try {
			String lang = getBestFittingLanguageOrFallback();
			ret = getBooleanValue(lang);
		} catch (ResourceException e) {
			log.warningT("exception occured in getBooleanValue - " + e);
		}
		return ret;
	}

	/**
	 * The integer value is 0 if a exception occurs.
	 */
	public int getIntValue() {
		int ret = 0;
		try {
			String lang = getBestFittingLanguageOrFallback();
			ret = getIntValue(lang);
		} catch (ResourceException e) {
			log.warningT("exception occured in getIntValue - " + e);
		}
		return ret;
	}

	/**
	 * The long integer value is 0 if a exception occurs.
	 */
	public long getLongIntValue() {
		long ret = 0;
		try {
			String lang = getBestFittingLanguageOrFallback();
			ret = getLongIntValue(lang);
		} catch (ResourceException e) {
			log.warningT("exception occured in getLongIntValue - " + e);
		}
		return ret;
	}

	/**
	 * The date value is null if a exception occurs.
	 */
	public Date getDateValue() {
		Date ret = null;
		try {
			String lang = getBestFittingLanguageOrFallback();
			ret = getDateValue(lang);
		} catch (ResourceException e) {
			log.warningT("exception occured in getDateValue - " + e);
		}
		return ret;
	}

	/**
	 * The string value is null if a exception occurs.
	 */
	public String getStringValue() {
		String ret = null;
		try {
			String lang = getBestFittingLanguageOrFallback();
			ret = getStringValue(lang);
		} catch (ResourceException e) {
			log.warningT("exception occured in getStringValue - " + e);
		}
		return ret;
	}

	/**
	 * Always returns a fresh copy, so changes to the result never reach the property. A missing
	 * list yields an empty one.
	 */
	public List getValues() throws ResourceException {
		if (m.m_values == null) {
			return new ArrayList();
		} else {
			return new ArrayList(m.m_values);
		}
	}

	public Object getValue() throws ResourceException {
		return m.getValue();
	}

	public IMutableProperty getMutable() {
		// Shares m with this instance instead of copying it, so edits made through either one show
		// in both.
		return new MutableMultiLanguagedProperty(m, locale);
	}

	public IMultiLanguagedProperty getClone(
			Locale locale) {
		// Shares m in the same way as getMutable; only the locale differs.
		return (IMultiLanguagedProperty) new MutableMultiLanguagedProperty(m,
				locale);
	}

	public String getAttribute(String name) throws ResourceException {
		return m.getAttribute(name);
	}

	public Properties getAttributes() throws ResourceException {
		return m.getAttributes();
	}

	public String getDescription() throws WcmException {
		return m.getDescription();
	}

	public String getDescription(IResourceContext context) throws WcmException {
		return m.getDescription(context);
	}

	public void setIntValue(int value) throws ResourceException {
		// The per-language setter must run first. That way a newly added tag is already in the
		// list when invalidateLanguages copies it into the needs-translation attribute.
		setIntValue(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	public void setDateValue(Date value) throws ResourceException {
		setDateValue(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	/**
	 * Stores the value as a Date object.
	 */
	public void setDateValueFromLong(long value) throws ResourceException {
		setDateValueFromLong(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	public void setStringValue(String value) throws ResourceException {
		setStringValue(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	public void setLongIntValue(long value) throws ResourceException {
		setLongIntValue(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	public void setBooleanValue(boolean value) throws ResourceException {
		setBooleanValue(getBestFittingLanguage(), value);
		invalidateLanguages();
	}

	public void setValues(List values) throws ResourceException {
		// Values must stay aligned with language tags, and a bulk or untagged addition would break
		// that, so these always fail.
		throw new ResourceException(
				"setValues is not allowed on multilanguaged properties");
	}

	public void addValue(Object value) throws ResourceException {
		throw new ResourceException(
				"addValue is not allowed on multilanguaged properties");
	}

	/**
	 * Replaces a value in place and leaves the tags unchanged. An index out of range becomes
	 * ResourceException("Index out of bounds"). A missing value list fails with
	 * NullPointerException, which is wrapped as well.
	 */
	public void setValue(int index, Object value) throws ResourceException {
		m.validateType(value);
		try {
			m.m_values.set(index, value);
		} catch (IndexOutOfBoundsException ex) {
			throw new ResourceException("Index out of bounds");
		} catch (Exception ex) {
			throw new ResourceException(ex);
		}
	}

	public void removeValue(int index) throws ResourceException {
		try {
			// The value is removed first; if that fails, no attribute changes. The tag is then
			// read from the still-unchanged language list at the same index and dropped from
			// needs-translation. Finally the list is rebuilt without its index-th token. Example:
			// "de,en,fr" with index 1 becomes "de,fr", and removing the only tag leaves "".
			m.m_values.remove(index);
		} catch (IndexOutOfBoundsException ex) {
			throw new ResourceException("Index out of bounds");
		} catch (Exception ex) {
			throw new ResourceException(ex);
		}
		// remove language from internal list (lang attrib)
		String language = getLanguageTags()[index];
		markAsTranslated(language.length() == 0 ? " " : language);
		String s = getAttribute(LANGUAGE_ATTRIBUTE);
		if (s != null) {
			if (language.length() == 0) {
				language = " ";
			}
			StringTokenizer st = new StringTokenizer(s, ",");
			int i = 0;
			String t = null;
			while (st.hasMoreTokens()) {
				String lang = st.nextToken();
				if (i != index) {
					if (t == null) {
						t = lang;
					} else {
						t = t + "," + lang;
					}
				}
				i++;
			}
			setAttribute(LANGUAGE_ATTRIBUTE, (t == null ? "" : t));
		}
	}

	public void setAttribute(String name, String value)
			throws ResourceException {
		m.setAttribute(name, value);
	}

	public void setAttributes(Properties attributes) throws ResourceException {
		m.setAttributes(attributes);
	}

	public void removeAttribute(String name) throws ResourceException {
		m.removeAttribute(name);
	}

	/**
	 * Returns the default language this property is delivered with, if
	 * available.
	 * 
	 * @return Language tag of default language. Could return null if none is
	 *         set!
	 * @throws ResourceException
	 */
	public String getDefaultLanguage() throws ResourceException {
		return getAttribute(DEFAULT_LANG_ATTRIBUTE);
	}

	/**
	 * Sets the int value for a given language.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setIntValue(String languageTag, int value)
			throws ResourceException {
		// Updates the value at the tag's position, or appends value and tag together. The first
		// tag ever set also becomes the default language unless one already exists.
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, new Integer(value));
		} else {
			addValue(new Integer(value), languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		// also set the value on the underlying property
		m.setIntValue(value);
	}

	/**
	 * Sets the date value for a given language.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setDateValue(String languageTag, Date value)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, value);
		} else {
			addValue(value, languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		m.setDateValue(value);
	}

	/**
	 * Stores the value for a given language as a Date object.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setDateValueFromLong(String languageTag, long value)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, new Date(value));
		} else {
			addValue(new Date(value), languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		m.setDateValueFromLong(value);

	}

	/**
	 * Sets the string value for a given language.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setStringValue(String languageTag, String value)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, value);
		} else {
			addValue(value, languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		m.setStringValue(value);
	}

	/**
	 * Sets the long integer value for a given language.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setLongIntValue(String languageTag, long value)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, new Long(value));
		} else {
			addValue(new Long(value), languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		m.setLongIntValue(value);

	}

	/**
	 * Sets the boolean value for a given language.
	 * 
	 * @param languageTag
	 * @param value
	 * @throws ResourceException
	 */
	public void setBooleanValue(String languageTag, boolean value)
			throws ResourceException {
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			setValue(i, new Boolean(value));
		} else {
			addValue(new Boolean(value), languageTag);
		}
		setLastAndDefaultLanguageIfAbsent(languageTag);
		m.setBooleanValue(value);

	}

	/**
	 * Removes the value of the given language.
	 * 
	 * @param languageTag
	 */
	public void deleteValue(String languageTag) throws ResourceException {
		// Unknown tags are ignored.
		int i = getLangIndex(languageTag);
		if (i >= 0) {
			removeValue(i);
		}
	}

	/**
	 * Marks the specific language as 'already translated'.
	 * 
	 * @param languageTag
	 * @throws ResourceException
	 */
	public void markAsTranslated(String languageTag) throws ResourceException {
		if (languageTag != null) {
			String s = getAttribute(NEEDS_TRANSLATION_ATTRIBUTE);
			if (s != null && s.length() > 0) {
				StringTokenizer st = new StringTokenizer(s, ",");
				// Every kept tag is prefixed with a comma and the first comma is cut off
				// afterwards. Example: removing "en" from "de,en,fr" gives ",de,fr", which is
				// stored as "de,fr".
				StringBuffer sb = new StringBuffer();
				while (st.hasMoreTokens()) {
					String t = st.nextToken();
					if (!languageTag.equals(t)) {
						sb.append("," + t);
					}
				}
				setAttribute(NEEDS_TRANSLATION_ATTRIBUTE, sb.length() > 0 ? sb
						.toString().substring(1) : "");
			}
		}
	}

	/**
	 * Marks all languages as 'already translated'.
	 * 
	 * @throws ResourceException
	 */
	public void markAsTranslated() throws ResourceException {
		// Removes the attribute entirely, so getLanguageTagsNeedingTranslation then returns null.
		removeAttribute(NEEDS_TRANSLATION_ATTRIBUTE);
	}

	/**
	 * Sets the default (fallback) language tag.
	 * 
	 * @param languageTag
	 * @throws ResourceException
	 */
	public void setDefaultLanguage(String languageTag)
			throws ResourceException {
		setAttribute(DEFAULT_LANG_ATTRIBUTE, languageTag);
	}

	/**
	 * Marks all languages except the best fitting one as needing translation.
	 * 
	 * @throws ResourceException
	 */
	private void invalidateLanguages() throws ResourceException {
		// invalidate all languages, then mark the current one as translated
		setAttribute(NEEDS_TRANSLATION_ATTRIBUTE, getAttribute(LANGUAGE_ATTRIBUTE));
		// An empty best-fitting tag removes the last-set attribute instead of storing "".
		String l = getBestFittingLanguage();
		if (l == null || l.length() == 0) {
			removeAttribute(LAST_SET_ATTRIBUTE);
		} else {
			markAsTranslated(l);
			setAttribute(LAST_SET_ATTRIBUTE, l);
		}

	}

	/**
	 * 
	 * @param value
	 * @param languageTag
	 * @throws ResourceException
	 */
	private void addValue(Object value, String languageTag)
			throws ResourceException {
		m.validateType(value);
		// Created lazily, since a wrapped property may not have a value list yet.
		if (m.m_values == null) {
			m.m_values = new ArrayList();
		}
		// The value and its tag are appended together, so their positions stay aligned.
		m.m_values.add(value);
		addLanguage(languageTag);
	}

	/**
	 * Returns the best fitting language for this property, falling back to the
	 * default language and then to the first available language.
	 * 
	 * @return language tag, null if no language is available.
	 * @throws ResourceException
	 */
	private String getBestFittingLanguageOrFallback() throws ResourceException {
		// try to retrieve the exactly fitting language
		String lang = getBestFittingLanguage();
		// if not fitting, go for the default lang
		if (getLangIndex(lang) == -1) {
			// A default that is set but absent from the tags is skipped in favour of the first
			// tag.
			lang = getAttribute(DEFAULT_LANG_ATTRIBUTE);
			if (lang != null && getLangIndex(lang) != -1) {
				return lang;
			} else {
				// the default is also not usable, return the first one if present
				String[] langs = getLanguageTags();
				if (langs != null && langs.length > 0) {
					lang = langs[0];
				} else {
					lang = null;
				}
			}
		}
		return lang;
	}

	private String getBestFittingLanguage() throws ResourceException {
		return getBestFittingLanguage(locale);
	}

	/**
	 * Tries the most specific tag present. Example: for de_CH_X the order is "de_CH_X", "de_CH",
	 * then "de". For a locale with variant X but no country it tries "de__X" and "de_". The plain
	 * language is returned even when it is not among the tags.
	 */
	private String getBestFittingLanguage(Locale l) throws ResourceException {
		String lang = l.getLanguage();
		String coun = l.getCountry();
		String vari = l.getVariant();

		String ret = lang; // default to lang
		if (coun.length() > 0 || vari.length() > 0) {
			// try the most specialized form first (lang_COUNTRY_VARIANT)
			ret = lang + "_" + coun + "_" + vari;
			if (getLangIndex(ret) == -1) {
				// not fitting, try less specialized one (lang_COUNTRY)
				ret = lang + "_" + coun;
				if (getLangIndex(ret) == -1) {
					// not fitting to less specialized one
					ret = lang;
				}
			}
		}
		return ret; // default to lang
	}

	private void setLastAndDefaultLanguageIfAbsent(String language)
			throws ResourceException {
		// Overwritten on every per-language write, while the default is set only once.
		setAttribute(LAST_SET_ATTRIBUTE, language);
		// set the default language if none is set yet
		String s = getAttribute(DEFAULT_LANG_ATTRIBUTE);
		if (s == null) {
			setAttribute(DEFAULT_LANG_ATTRIBUTE, language);
		}
	}

	public final String toString() {
		try {
			return m.toString() + "(Multilanguage attributes: "
					+ "LANGUAGE_ATTRIBUTE" + "= "
					+ getAttribute(LANGUAGE_ATTRIBUTE) + ", "
					+ "NEEDS_TRANSLATION_ATTRIBUTE" + "= "
					+ getAttribute(NEEDS_TRANSLATION_ATTRIBUTE) + ", "
					+ "DEFAULT_LANG_ATTRIBUTE" + "= "
					+ getAttribute(DEFAULT_LANG_ATTRIBUTE) + ", "
					+ "LAST_SET_ATTRIBUTE" + "= "
					+ getAttribute(LAST_SET_ATTRIBUTE) + ")";
		} catch (ResourceException e) {
			// An attribute lookup failed, so the call stack is logged and only the wrapped
			// property's text is returned.
			log.errorT(LoggingFormatter.extractCallstack(e));
			return m.toString();
		}
	}

}
