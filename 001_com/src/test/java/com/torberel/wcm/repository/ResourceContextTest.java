package com.torberel.wcm.repository;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.enums.PropertyType;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The access context - user, locale precedence, values, variant context and clone.
 */
public class ResourceContextTest {

  private static IUser user(String logonId) throws Exception {
    return UMFactory.getUserFactory().getUserByLogonID(logonId);
  }

  @Test
  public void localePrecedenceValuesAndClone() throws Exception {
    IUser jdoe = user("jdoe"); // locale en in the user store
    // the user's locale wins over a locale that is not forced
    assertEquals(Locale.ENGLISH, ResourceContext.getInstance(jdoe, Locale.GERMAN).getLocale());
    // a forced locale wins over the user's
    assertEquals(Locale.GERMAN, ResourceContext.getInstance(jdoe, Locale.GERMAN, true).getLocale());
    // a user without locale takes the argument
    assertEquals(Locale.FRENCH, ResourceContext.getInstance(user("index_service"), Locale.FRENCH).getLocale());
    // no user: the anonymous user and the default locale, whatever locale is given
    ResourceContext anonymous = ResourceContext.getInstance(null, Locale.FRENCH, true);
    assertEquals("anonymous", anonymous.getUserUME().getUniqueName());
    assertEquals(Locale.getDefault(), anonymous.getLocale());

    ResourceContext ctx = ResourceContext.getInstance(jdoe, null, false, null, "tucc-1");
    ctx.setValue("a", "1");
    ctx.setObjectValue("n", new Integer(2));
    assertEquals("1", ctx.getValue("a"));
    assertEquals(new Integer(2), ctx.getObjectValue("n"));
    assertEquals("tucc-1", ctx.getTuccId());
    try {
      ctx.setObjectValue("", "x");
      fail("an empty name must be refused");
    } catch (ResourceException expected) {
    }

    IResourceContext clone = ctx.cloneContext();
    assertSame(jdoe, clone.getUserUME());
    assertEquals(ctx.getCreationTime(), clone.getCreationTime());
    assertEquals("tucc-1", clone.getTuccId());
    clone.setValue("a", "changed");
    assertEquals("the clone has its own values", "1", ctx.getValue("a"));
    assertEquals("changed", clone.getValue("a"));

    // a context without user still prints
    clone.setUserUME(null);
    assertTrue(clone.toString(), clone.toString().startsWith("ResourceContext: user=null"));
  }

  @Test
  public void variantContextRefusesMultiValuedProperties() throws Exception {
    IPropertyName pn = PropertyName.getPN("urn:test", "portal");
    MutablePropertyMap single = new MutablePropertyMap();
    single.put(new Property(pn, "main"));
    ResourceContext ctx = ResourceContext.getInstance(user("jdoe"), null, false, single);
    assertEquals("main", ctx.getVariantContext().get(pn).getStringValue());

    MutablePropertyMap multi = new MutablePropertyMap();
    multi.put(new Property(pn, PropertyType.STRING, Arrays.asList(new String[] {"a", "b"})));
    try {
      ResourceContext.getInstance(user("jdoe"), null, false, multi);
      fail("a multi-valued variant property must be refused");
    } catch (WcmException expected) {
    }
  }
}
