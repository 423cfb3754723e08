/*
 * Stand-in for the UME principal (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

import java.util.Date;

public interface IPrincipal {
  String getUniqueID();

  String getDisplayName();

  /** Values of the attribute, or null when the principal has none. */
  String[] getAttribute(String attributeNamespace, String attributeName);

  String[] getAttributeNamespaces();

  String[] getAttributeNames(String attributeNamespace);

  Date created();

  Date lastModified();

  void refresh() throws UMException;
}
