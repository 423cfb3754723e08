/*
 * A ResourceException subtype built from a URI or RID with an optional message; all four
 * constructors pass false to the superclass, so callers can tell it apart only by its type.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public class RevisionResourceException extends ResourceException {

  public RevisionResourceException(String msg, URI resourceID)
  {
    super(msg, resourceID, false);
  }


  public RevisionResourceException(URI resourceID)
  {
    super(resourceID, false);
  }


  public RevisionResourceException(String msg, RID resourceID)
  {
    super(msg, resourceID, false);
  }


  public RevisionResourceException(RID resourceID)
  {
    super(resourceID, false);
  }
}
