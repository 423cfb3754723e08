package com.torberel.wcm.service.indexmanagement.retrieval.classification.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * Objects of this class are used as enumeration objects.
 */
public final class TaxonomyType extends AbstractEnum
{
  // enum value
  //
  public static final TaxonomyType SAMPLE_BASED = new TaxonomyType(1);
  /**
   * The codes 1 and 2 are the whole range of this enum.
   */
  public static final TaxonomyType QUERY_BASED = new TaxonomyType(2);

  /**
   * Constructor. Private and therefore not available to user of this class.
   * 
   * @param code
   *          int - Code of the enum value to be constructed.
   */
  private TaxonomyType(int code)
  {
    super(code);
  }


  /**
   * For an unlisted value it returns an empty string, not null.
   */
  public String toString()
  {
    String string = null;

    if (this.equals(SAMPLE_BASED))
    {
      string = "sample based";
    }
    else
      if (this.equals(QUERY_BASED))
      {
        string = "query based";
      }
      else
      {
        string = new String();
      }

    return string;
  }
}
