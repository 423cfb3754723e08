/*
 * Defines three fixed folder kinds as typed constants, built on integer codes, each with a fixed
 * English text from toString and a locale-dependent label from getDisplayName. getDisplayName
 * looks up the two classify folders in the resource bundle named after this class and falls back
 * to the toString text when the lookup returns null. Both methods pick their case by comparing
 * this with each constant through equals.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification.enums;

import com.torberel.wcm.util.enums.AbstractEnum;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.Locale;

/**
 * Objects of this class are used as enumeration objects.
 */
public final class SpecialFolder extends AbstractEnum
{
  // enum value
  //
  private static final String RES_ID_NEVER_TO_CLASSIFY = "xtnd_NeverToClassify";
  /**
   * Bundle keys read by getDisplayName for the two classify folders.
   */
  private static final String RES_ID_TO_CLASSIFY = "xtnd_ToClassify";

  private static final String TO_STRING_TAXONOMY = "taxonomy";
  private static final String TO_STRING_TO_CLASSIFY = "to classify";
  private static final String TO_STRING_NEVER_TO_CLASSIFY = "never to classify";

  public static final SpecialFolder NEVER_TO_CLASSIFY = new SpecialFolder(1);
  public static final SpecialFolder TO_CLASSIFY = new SpecialFolder(2);
  public static final SpecialFolder TAXONOMY = new SpecialFolder(3);


  /**
   * Constructor. Private and therefore not available to user of this class.
   * 
   * @param code
   *          int - Code of the enum value to be constructed.
   */
  private SpecialFolder(int code)
  {
    super(code);
  }


  public String toString()
  {
    String string = null;

    if (this.equals(TAXONOMY))
    {
      string = "taxonomy";
    }
    else
      if (this.equals(TO_CLASSIFY))
      {
        string = "to classify";
      }
      else
        if (this.equals(NEVER_TO_CLASSIFY))
        {
          string = "never to classify";
        }
        else
        {
          // Reached only by an instance matching none of the three constants, which then gets an
          // empty string.
          string = new String();
        }

    return string;
  }


  /**
   * Returns a display name for the given locale.
   */
  public String getDisplayName(Locale locale)
  {
    String localeString = null;

    if (this.equals(TAXONOMY))
    {
      // The taxonomy folder is never looked up in the bundle, so its label is "taxonomy" for every
      // locale.
      localeString = TAXONOMY.toString();
    }
    else
      if (this.equals(TO_CLASSIFY))
      {
        localeString = ResourceBundles.getBundle(SpecialFolder.class.getName()).getString(RES_ID_TO_CLASSIFY, locale);
        // A null result means no text for this locale, so e.g. TO_CLASSIFY falls back to "to
        // classify".
        if (localeString == null)
        {
          localeString = TO_CLASSIFY.toString();
        }
      }
      else
        if (this.equals(NEVER_TO_CLASSIFY))
        {
          localeString = ResourceBundles.getBundle(SpecialFolder.class.getName()).getString(RES_ID_NEVER_TO_CLASSIFY, locale);
          if (localeString == null)
          {
            localeString = NEVER_TO_CLASSIFY.toString();
          }
        }
        else
          localeString = new String();

    // Never null: each branch either sets text or falls back to toString.
    return localeString;
  }
}
