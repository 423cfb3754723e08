package com.torberel.wcm.app.xfbuilder.client.util.consistency.datatypes;

/** Checks whether a value conforms to a data type */
public class DataTypeChecker
{
  /** Create a new <code>DataTypeChecker</code>. */
  public DataTypeChecker()
  {
  }

  /** Check the value for consistency with the passed type */
  public boolean validate(String type, String value, boolean mandatory)
  {
    Validator v = getValidator(type);
    // Types without a validator are not checked, so any value passes for them.
    return v != null ? v.validate(value, mandatory) : true;
  }

  /** Returns a matching validator for the passed type */
  private Validator getValidator(String type)
  {
    // Type names match case-insensitively, and each call builds a new validator.
    if ("integer".equalsIgnoreCase(type))
      return new IntegerValidator();
    if ("boolean".equalsIgnoreCase(type))
      return new BooleanValidator();
    return null;
  }
}
