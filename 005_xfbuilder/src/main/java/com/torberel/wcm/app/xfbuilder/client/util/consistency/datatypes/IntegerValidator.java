package com.torberel.wcm.app.xfbuilder.client.util.consistency.datatypes;

/** An integer validation */
class IntegerValidator extends Validator
{
  /** Validates the passed value: an optional sign followed by digits */
  public boolean validate(String val, boolean mandatory)
  {
      if (val == null)
          return false;
      // As with booleans, an empty value passes only for an optional field.
      if ("".equals(val))
          return !mandatory;
      return val.matches("[+-]?[0-9]+");
  }
}
