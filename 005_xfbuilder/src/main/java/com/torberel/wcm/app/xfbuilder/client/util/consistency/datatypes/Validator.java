package com.torberel.wcm.app.xfbuilder.client.util.consistency.datatypes;

/** A generic abstract base class of all data type validators */
abstract class Validator
{
  /** Evaluate if the specified value is conformant to the validated one */
  public boolean validate(String val) 
  {
      // The one-argument form always treats the value as not mandatory.
      return validate(val, false);
  }
  
  /** Evaluate if the specified value is conformant to the validated one */
  public abstract boolean validate(String val, boolean mandatory);
}
