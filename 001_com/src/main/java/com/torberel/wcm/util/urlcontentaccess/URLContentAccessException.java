package com.torberel.wcm.util.urlcontentaccess;

import com.torberel.wcm.WcmException;

/**
 * Thrown when the content of a URL can't be loaded, read or stored, or when the URL content
 * access plugin can't be created.
 */
public class URLContentAccessException extends WcmException
{
  public URLContentAccessException(String message)
  {
    super(message);
  }

  public URLContentAccessException(String message, Exception e)
  {
    super(message, e);
  }
}
