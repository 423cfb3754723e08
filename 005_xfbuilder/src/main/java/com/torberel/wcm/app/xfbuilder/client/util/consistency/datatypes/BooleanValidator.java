/*
 * Accepts "true" or "false" in any letter case; an empty string passes only when not mandatory,
 * and anything else, null included, fails.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency.datatypes;

/** A boolean validation */
class BooleanValidator extends Validator
{
  /** Validates the passed value */
  public boolean validate(String val, boolean mandatory)
  {
      if ("false".equalsIgnoreCase(val))
          return true;
      if ("true".equalsIgnoreCase(val))
          return true;
      if ("".equalsIgnoreCase(val))
          return !mandatory;
      return false;
  }
}
