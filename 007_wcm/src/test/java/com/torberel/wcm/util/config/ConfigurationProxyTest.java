/*
 * Tests ConfigurationProxy on the plugin /cm/test/proxy_channels, which ships with a configurable
 * named mail. The test reads that configurable, creates fax with a placeholder in a value, saves
 * fax again with one more property and counts the configurables. It then removes fax and checks
 * that lookups of removed configurables and missing plugins throw CannotAccessConfigException
 * rather than returning null.
 */
package com.torberel.wcm.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torberel.config.fwk.CannotAccessConfigException;

import java.util.Properties;

import org.junit.Test;

/**
 * ConfigurationProxy reading and storing the configurables of a config plugin through the
 * configuration framework, with the placeholders of config.properties replaced.
 */
public class ConfigurationProxyTest {
  private static final String PLUGIN = "/cm/test/proxy_channels";

  @Test
  public void readsAndStoresPluginConfigurables() throws Exception {
    ConfigurationProxy proxy = ConfigurationProxy.getInstance();

    Properties mail = proxy.getPluginConfigurableProperties(PLUGIN, "mail");
    assertEquals("127.0.0.1", mail.getProperty("host"));
    assertEquals("25", mail.getProperty("port"));

    Properties props = new Properties();
    props.setProperty("name", "fax");
    props.setProperty("host", "<%dbserver%>:2525");
    proxy.savePluginConfigurable(PLUGIN, proxy.createPluginConfigurable(PLUGIN, "EmailChannel", props));
    assertEquals("127.0.0.1:2525", proxy.getPluginConfigurableProperties(PLUGIN, "fax").getProperty("host"));

    props.setProperty("port", "587");
    // A save under an existing name replaces that configurable, so the plugin still holds two:
    // mail and fax.
    proxy.savePluginConfigurable(PLUGIN, proxy.createPluginConfigurable(PLUGIN, "EmailChannel", props));
    assertEquals("587", proxy.getPluginConfigurableProperties(PLUGIN, "fax").getProperty("port"));
    assertEquals(2, proxy.getPluginConfigurables(PLUGIN).length);

    // Leaves the plugin as shipped, with mail only.
    proxy.removePluginConfigurable(PLUGIN, "fax");
    try {
      proxy.getPluginConfigurableProperties(PLUGIN, "fax");
      fail("removed configurable still found");
    } catch (CannotAccessConfigException expected) {
    }
    try {
      proxy.getPluginConfigurables("/cm/test/no_such_plugin");
      fail("missing plugin found");
    } catch (CannotAccessConfigException expected) {
    }
  }
}
