package com.torberel.wcm.control.util.search;

import com.torberel.wcm.WcmException;

/**
 * A search control could not build its query or render itself.
 */
public class SearchException extends WcmException
{
  public SearchException(String message)
  {
    super(message);
  }

  public SearchException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
