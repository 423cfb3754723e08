package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;

/**
 * This class provides the interpretation of a link.
 */
public class LinkInterpreter {
  public static final LinkType getType(ILink link) throws ResourceException {
    // A null link raises the unchecked IllegalArgumentException, not ResourceException.
    if (link == null)
      throw new IllegalArgumentException("Parameter ILink must not be null");
    return link.getLinkType();
  }
}
