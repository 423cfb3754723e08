/*
 * Type-safe enumeration of four sensitivities with codes 1 to 4. toString and fromString convert
 * between the constants and lowercase names, so fromString("low") returns LOW and LOW.toString()
 * gives "low".
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.util.enums.AbstractEnum;

public final class BestClassesSensitivity extends AbstractEnum
{
  public final static BestClassesSensitivity HIGH = new BestClassesSensitivity(1);
  public final static BestClassesSensitivity MEDIUM = new BestClassesSensitivity(2);
  public final static BestClassesSensitivity LOW = new BestClassesSensitivity(3);
  public final static BestClassesSensitivity MANUAL = new BestClassesSensitivity(4);

  private BestClassesSensitivity(int code)
  {
    super(code);
  }


  public  String toString()
  {
    String string=null;

    if (equals(HIGH))
        string = "high";
    else if (equals(MEDIUM))
        string = "medium";
    else if (equals(LOW))
        string = "low";
    else if (equals(MANUAL))
        string = "manual";
    else
        string = new String();

    return string;
  }

  /**
   * Matching is exact and case-sensitive: "High" or an unknown name returns null, and a null
   * argument throws NullPointerException from s.equals.
   */
  public static BestClassesSensitivity fromString(String s)
  {
    if (s.equals("high"))
        return HIGH;
    else if (s.equals("medium"))
        return MEDIUM;
    else if (s.equals("low"))
        return LOW;
    else if (s.equals("manual"))
        return MANUAL;
    else return null;
}

}
