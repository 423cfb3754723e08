/*
 * Builds properties from string values and checks their typing: integer parsing, dates in ICE form
 * read as GMT, and refusal of mistyped list elements and setters. It also checks that a mutable
 * copy leaves its source unchanged, along with system property names, definitions, localized
 * descriptions and property maps keyed by name with immutable snapshots. A second test fills a
 * multi-language property and checks how it picks a language from a locale, how untagged edits are
 * marked for translation, and that untagged additions are refused.
 */
package com.torberel.wcm.repository;

import static org.junit.Assert.*;

import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Typed and multi-language properties, property definitions and property maps.
 */
public class PropertyTest {

  @Test
  public void typedPropertiesFromStringsDefinitionsAndMaps() throws Exception {
    IPropertyName count = PropertyName.getPN("urn:test", "count");
    IProperty p = Property.createPropertyFromStringValue(count, PropertyType.INTEGER, "42");
    assertEquals(PropertyType.INTEGER, p.getType());
    assertEquals(42, p.getIntValue());
    // getValue is expected to return an Integer equal to 42, not the string it was parsed from.
    assertEquals(new Integer(42), p.getValue());
    assertFalse(p.isMultivalued());

    // dates use the ICE form, read as GMT
    IProperty d = Property.createPropertyFromStringValue(PropertyName.createLastModified(), PropertyType.DATE, "2024-03-01T10:20:30");
    // Reading the date in a GMT calendar keeps the hour check independent of the JVM's default
    // time zone: the string's 10 must come back as 10.
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    cal.setTime(d.getDateValue());
    assertEquals(2024, cal.get(Calendar.YEAR));
    assertEquals(Calendar.MARCH, cal.get(Calendar.MONTH));
    assertEquals(10, cal.get(Calendar.HOUR_OF_DAY));
    // The string gives no milliseconds, so the parsed date must hold 0 there.
    assertEquals(0, cal.get(Calendar.MILLISECOND));
    try {
      Property.createPropertyFromStringValue(count, PropertyType.DATE, "01.03.2024");
      fail("a date not in ICE form must be refused");
    } catch (ResourceException expected) {
    }

    // a list value must match the type
    try {
      // The list mixes an Integer and a String; each element is checked against INTEGER, so the
      // second one makes the constructor throw.
      new Property(count, PropertyType.INTEGER, Arrays.asList(new Object[] {new Integer(1), "two"}));
      fail("a String in an INTEGER list must be refused");
    } catch (ResourceException expected) {
    }

    // mutable property: setters check the type
    IMutableProperty m = p.getMutable();
    m.setIntValue(7);
    assertEquals("7", m.getValueAsString());
    // getMutable gives a separate object: setting 7 on it must leave the source at 42.
    assertEquals("the original stays unchanged", 42, p.getIntValue());
    try {
      m.setStringValue("x");
      fail("a STRING setter on an INTEGER property must fail");
    } catch (ResourceException expected) {
    }

    // system properties and their definitions
    assertTrue(Property.isSystemProperty(PropertyName.getPN("http://torberel.com/xmlns/cm", "displayname")));
    assertFalse(Property.isSystemProperty(count));
    assertEquals(PropertyType.DATE, PropertyDef.createCreationDate().getType());
    assertEquals("Display name", Property.createDisplaynameProp("x").getDescription(
        ResourceContext.getInstance(null, Locale.ENGLISH)));

    // maps are keyed by property name: an equal name finds the property
    MutablePropertyMap map = new MutablePropertyMap();
    map.put(p);
    map.put(Property.createHiddenProp(true));
    // A freshly built name with the same namespace and local name finds the stored property, so
    // lookup goes by name equality and not by identity.
    assertEquals(42, map.get(PropertyName.getPN("urn:test", "count")).getIntValue());
    assertTrue(map.get(PropertyName.createHidden()).getBooleanValue());
    IPropertyMap immutable = map.getImmutable();
    map.remove(count);
    assertNull(map.get(count));
    // getImmutable was taken before remove and must still hold the property afterwards.
    assertEquals("the immutable copy keeps the property", 42, immutable.get(count).getIntValue());
  }

  @Test
  public void multiLanguagedPropertyPicksTheBestLanguage() throws Exception {
    IPropertyName title = PropertyName.getPN("urn:test", "title");
    MutableMultiLanguagedProperty mlp = new MutableMultiLanguagedProperty(title, Locale.GERMANY);
    mlp.setStringValue("en", "Hello");
    mlp.setStringValue("de", "Hallo");
    // The default language is expected to be en after setting en and then de, not the GERMANY
    // locale given to the constructor.
    assertEquals("en", mlp.getDefaultLanguage());
    assertEquals("de", mlp.getLastSetLanguageTag());
    // de_DE is not a tag, so the language de is taken
    assertEquals("Hallo", mlp.getStringValue());
    // a locale without a tag falls back to the default language
    assertEquals("Hello", mlp.getClone(Locale.FRENCH).getStringValue());
    assertTrue(MutableMultiLanguagedProperty.isMultiLanguaged(mlp));

    // an untagged set marks the other languages as needing translation
    mlp.setStringValue("Servus");
    assertEquals("Servus", mlp.getStringValue("de"));
    assertTrue(mlp.needsTranslation("en"));
    assertFalse(mlp.needsTranslation("de"));
    // markAsTranslated clears the translation flag for en without setting a new en value.
    mlp.markAsTranslated("en");
    assertFalse(mlp.needsTranslation("en"));

    mlp.deleteValue("en");
    // After deleting en, de is the only tag left.
    assertEquals(Arrays.asList(new String[] {"de"}), Arrays.asList(mlp.getLanguageTags()));
    try {
      // addValue without a language tag must throw a ResourceException.
      mlp.addValue("x");
      fail("untagged values must be refused");
    } catch (ResourceException expected) {
    }
  }
}
