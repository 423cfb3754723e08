package com.torberel.wcm.app.xfbuilder.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;

import java.util.Locale;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The shipped palette (config/formitems.xml) as the client's FormItemFactory reads it: every
 * control's element name and class option must lead back to its own item class, because that is
 * how a saved form is turned into controls again.
 */
public class FormItemsXmlTest {

  @Test
  public void everyPaletteItemMapsBackToItsClass() throws Exception {
    FormItemFactory factory = FormItemFactory.getInstance();
    assertTrue(factory.init(Locale.ENGLISH, new PropertyResourceHandler()));
    String[] classes = factory.getFormItemTags();
    assertTrue(classes.length > 10);
    for (int i = 0; i < classes.length; i++) {
      Element rep = factory.getDomRep(classes[i]);
      assertNotNull(classes[i], rep);
      assertTrue(classes[i], factory.isItem(rep));
      assertEquals(classes[i], factory.getJClassName(rep));
      assertNotNull(classes[i], factory.getFormItemClass(classes[i]));
    }
  }
}
