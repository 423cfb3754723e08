/*
 * Exception for content failures that adds no state or behaviour of its own: each constructor
 * hands its text, cause and logging flag unchanged to the matching WcmException constructor.
 */
package com.torberel.wcm.util.content;

import com.torberel.wcm.WcmException;

/**
 * The ContentException is an exception if constructing an inputstream
 * for the content of a resource.
 *
 */
public class ContentException extends WcmException
{

  public ContentException()
  {
    // With no flag given, logging is switched on by passing true.
    super(true);
  }

  public ContentException(boolean logging)
  {
    super(logging);
  }

  public ContentException(String text)
  {
    // Like the no-argument form, the text-only form passes true for logging.
    super(text, true);
  }

  public ContentException(String text, boolean logging)
  {
    super(text, logging);
  }

  public ContentException(String description, Exception e)
  {
    super(description, e);
  }

  public ContentException(Exception e)
  {
    super(e);
  }

  public ContentException(String description, Exception e, boolean logging)
  {
    super(description, e, logging);
  }

  public ContentException(Exception e, boolean logging)
  {
    super(e, logging);
  }
}
