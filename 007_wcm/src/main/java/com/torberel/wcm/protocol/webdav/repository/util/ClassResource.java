/*
 * Immutable record of one classpath resource to copy: the class it loads relative to, its local
 * and target names, content type and hidden flag.
 */
package com.torberel.wcm.protocol.webdav.repository.util;

public class ClassResource {
  public final Class base;
  public final String localName;
  public final String targetName;
  public final String contentType;
  public final boolean hidden;
  public ClassResource( Class base, String localName, String targetName, String contentType, boolean hidden ) {
    this.base = base;
    this.localName = localName;
    this.targetName = targetName;
    this.contentType = contentType;
    this.hidden = hidden;
  }
}
