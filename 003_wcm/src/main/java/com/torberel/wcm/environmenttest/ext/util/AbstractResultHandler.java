/*
 * Keeps named handler settings in a Hashtable that subclasses read back, either as stored or with
 * a caller's fallback when the name was never set; Hashtable rejects a null name or value.
 */
package com.torberel.wcm.environmenttest.ext.util;

import java.util.Hashtable;

public abstract class AbstractResultHandler implements IResultHandler
{
  private Hashtable parameters;
  
  protected AbstractResultHandler()
  {
    parameters = new Hashtable();  
  }

  public void setParameter(String name, Object value)
  {
    parameters.put(name, value);
  }
  
  protected Object getParameter(String name)
  {
    return parameters.get(name);
  }

  protected Object getParameter(String name, Object def)
  {
    if(parameters.containsKey(name))
    {
      return parameters.get(name);
    }
    else
      return def;
  }

}
