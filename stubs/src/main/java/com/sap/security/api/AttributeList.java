/*
 * Stand-in for the UME attribute list (outside code not in this commit), over the UserStore.
 */
package com.sap.security.api;

import java.util.ArrayList;
import java.util.List;

public class AttributeList {
  private final List attributes = new ArrayList();

  public void addAttribute(String namespace, String name) {
    attributes.add(new String[] {namespace, name});
  }

  public int getSize() {
    return attributes.size();
  }

  public String getNameSpaceOfAttribute(int i) {
    return ((String[]) attributes.get(i))[0];
  }

  public String getAttributeName(int i) {
    return ((String[]) attributes.get(i))[1];
  }
}
