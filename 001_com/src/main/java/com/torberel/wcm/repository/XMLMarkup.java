/*
 * Wraps a non-null XML string as a value whose text, equality and hash code all come from that
 * string.
 */
package com.torberel.wcm.repository;

/**
 * Class for XMLMarkup inside the WCM repository.
 *
 */
public class XMLMarkup {

  private String xml = null;

  public XMLMarkup(String xml) {
    // Rejecting null here lets hashCode and equals use xml without null checks.
    if (xml == null)
      throw new NullPointerException();
    this.xml = xml;
  }

  public String toString() {
    return xml;
  }

  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    return xml.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof XMLMarkup))
      return false;
    return xml.equals(((XMLMarkup)obj).xml);
  }

}
