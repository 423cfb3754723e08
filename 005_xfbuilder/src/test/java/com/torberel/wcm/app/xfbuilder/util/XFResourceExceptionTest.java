/*
 * Checks that each resource error code from 0 to 11 keeps its code and yields its German bundle
 * text, formatted with the resource path, and that no two codes share a text.
 */
package com.torberel.wcm.app.xfbuilder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class XFResourceExceptionTest {

  @Test
  public void everyCodeHasItsOwnText() {
    ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.util.Res", Locale.GERMAN);
    java.util.Set<String> texts = new java.util.HashSet<String>();
    for (int code = 0; code <= 11; code++) {
      XFResourceException e = new XFResourceException(code, "Shop/Shop.xml");
      assertEquals(code, e.getCode());
      String text = e.getLocalizedMessage(Locale.GERMAN);
      assertEquals(java.text.MessageFormat.format(res.getString("xmsg_resource_error_" + code), "Shop/Shop.xml"), text);
      assertTrue(text, text.contains("Shop/Shop.xml"));
      // HashSet.add returns false on a repeated text.
      assertTrue(texts.add(text));
    }
  }
}
