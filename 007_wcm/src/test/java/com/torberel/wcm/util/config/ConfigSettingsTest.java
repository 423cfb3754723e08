/*
 * Tests the configuration helpers that the util classes build on. These are ConfigurationManager
 * loading .properties files with includes, modifier keys and placeholders, and getSubProperties
 * cutting out a prefix. They also cover the configuration service user, the ConfigPropertyDef
 * checks, ConfigurationProxy event listeners, and the shipped plugins behind SystemConfig,
 * TrexPropertyStore and ControlStatusService. Each test sets up its own data, and the ones that
 * write into the persistent configuration use names made unique per run.
 */
package com.torberel.wcm.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.config.event.ConfigEvent;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.controlstatus.ControlStatusService;
import com.torberel.wcm.util.controlstatus.IControlStatus;
import com.torberel.wcm.util.systemconfig.SystemConfig;
import com.torberel.wcm.util.trexconfig.TrexPropertyStore;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * .properties settings with includes and placeholders, the configuration service user, the
 * checks of configuration property definitions and the shipped plugins that util classes read.
 */
public class ConfigSettingsTest {

  @Test
  public void configurationManagerMergesIncludedFilesAndReplacesPlaceholders() throws Exception {
    File dir = Files.createTempDirectory("cfg").toFile();
    // The main file includes a file that exists and one that does not; the load is expected to
    // succeed anyway.
    write(new File(dir, "main.properties"), "include=more.properties, missing.properties\n"
        + "list=a,b\nother=x, y\nurl=http://<%hostname%>:8080/\nsub=0\nsub.one=1\nsub.two=2\n");
    // In the included file, +list=c appends to list (a,b becomes a,b,c), -other=x removes x from
    // "x, y" and leaves " y", and sub.two overrides the value from the main file. The line that
    // starts with an escaped = gives a key +plain that is taken literally, not as an append.
    write(new File(dir, "more.properties"), "+list=c\n-other=x\n\\=+plain=p\nsub.two=22\n");
    Properties replace = new Properties();
    // Keys of this map are filled into <%name%> placeholders in values, so <%hostname%> becomes
    // 127.0.0.1.
    replace.setProperty("hostname", "127.0.0.1");

    Properties p = new ConfigurationManager().loadPropertiesFromPath(dir.getPath(), "main.properties", replace);
    assertEquals("a,b,c", p.getProperty("list"));
    assertEquals("y", p.getProperty("other").trim());
    assertEquals("p", p.getProperty("+plain"));
    assertEquals("http://127.0.0.1:8080/", p.getProperty("url"));

    // Keys under sub. lose the prefix, and the bare key sub becomes the empty key, which gives
    // exactly three entries: "", one and two.
    Properties sub = ConfigurationManager.getSubProperties(p, "sub");
    assertEquals("0", sub.getProperty(""));
    assertEquals("1", sub.getProperty("one"));
    assertEquals("22", sub.getProperty("two"));
    assertEquals(3, sub.size());
  }

  @Test
  public void subPropertiesTakeDefaults() {
    Properties defaults = new Properties();
    defaults.setProperty("db.url", "jdbc:h2:mem:x");
    // db.url sits only in the defaults, so p's own entries do not include it; the sub-properties
    // must still find it through getProperty.
    Properties p = new Properties(defaults);
    p.setProperty("db.user", "sa");
    Properties sub = ConfigurationManager.getSubProperties(p, "db");
    assertEquals("jdbc:h2:mem:x", sub.getProperty("url"));
    assertEquals("sa", sub.getProperty("user"));
  }

  @Test
  public void configServiceUserAndPropertyChecks() throws Exception {
    assertEquals("index_service", ConfigCrutch.getConfigServiceUserUME().getUniqueName());

    Properties values = new Properties();
    values.setProperty("port", "80x");
    values.setProperty("secure", "TRUE");
    values.setProperty("home", System.getProperty("java.io.tmpdir"));
    values.setProperty("class", "java.lang.String");
    ConfigCollection collection = new ConfigCollection(values);

    // Each check returns null when the value passes, or a message built from the label otherwise;
    // 80x fails the integer check.
    assertEquals("Port: '80x' is not an integer.", new ConfigPropertyDef("port", "Port", ConfigPropertyDef.INTEGER, true, "80").check(collection));
    // The boolean check is case-sensitive: TRUE is rejected.
    assertEquals("Secure: 'TRUE' is not a boolean value (true or false).", new ConfigPropertyDef("secure", "Secure", ConfigPropertyDef.BOOLEAN, false, "false").check(collection));
    assertEquals("Host is required.", new ConfigPropertyDef("host", "Host", ConfigPropertyDef.STRING, true, null).check(collection));
    // A missing value passes when the definition is not required.
    assertNull(new ConfigPropertyDef("host", "Host", ConfigPropertyDef.STRING, false, null).check(collection));
    assertNull(new ConfigPropertyDef("home", "Home", ConfigPropertyDef.EXISTINGPATH, true, null).check(collection));
    // The temp directory exists, so it passes as a path but fails as a file.
    assertFalse(null == new ConfigPropertyDef("home", "Home", ConfigPropertyDef.EXISTINGFILE, true, null).check(collection));
    assertNull(new ConfigPropertyDef("class", "Class", ConfigPropertyDef.JAVACLASS, true, null).check(collection));
  }

  @Test
  public void listenersHearOfChangedConfigurablesUntilTerminated() throws Exception {
    final String plugin = "/cm/test/proxy_events";
    final ConfigurationProxy proxy = ConfigurationProxy.getInstance();
    final List heard = new ArrayList();
    IConfigEventListener listener = new IConfigEventListener() {
      public String getConfigListenerId() {
        return "ConfigSettingsTest";
      }

      public void configEvent(ConfigEvent event) {
        try {
          IConfigurable c = proxy.getConfigurableFromEvent(event);
          // Events that carry no configurable are skipped, so heard only lists configurable
          // changes.
          if (c == null) {
            return; // manager and loading events
          }
          heard.add(event.getType() + ":" + c.getIdValue());
        } catch (Exception e) {
          // An exception in the listener is recorded so that it shows up in the list comparison
          // rather than being lost.
          heard.add(e.toString());
        }
      }
    };
    proxy.addConfigEventListener(listener, new String[] {plugin});

    // changes are stored in the configuration folder: a name of its own for each run
    String name = "entry" + Long.toString(System.currentTimeMillis(), 36);
    Properties props = new Properties();
    props.setProperty("name", name);
    // The first save under a new name is heard as an add; the same name saved again is heard as an
    // update. The assertion right after the saves expects the events to have been delivered by
    // then.
    proxy.savePluginConfigurable(plugin, proxy.createPluginConfigurable(plugin, "Entry", props));
    props.setProperty("value", "1");
    proxy.savePluginConfigurable(plugin, proxy.createPluginConfigurable(plugin, "Entry", props));
    assertEquals(Arrays.asList(ConfigEvent.CONFIGURABLE_ADDED + ":" + name, ConfigEvent.CONFIGURABLE_UPDATED + ":" + name), heard);

    // After terminateListener, further saves reach the listener no more, so heard stays at two
    // entries.
    proxy.terminateListener(listener);
    props.setProperty("name", name + "b");
    proxy.savePluginConfigurable(plugin, proxy.createPluginConfigurable(plugin, "Entry", props));
    assertEquals(2, heard.size());
    // Removes both entries again, since saved changes stay in the configuration folder.
    proxy.removePluginConfigurable(plugin, name);
    proxy.removePluginConfigurable(plugin, name + "b");
  }

  @Test
  public void shippedPluginsServeSystemConfigTrexStoreAndControlStatus() throws Exception {
    SystemConfig systemConfig = SystemConfig.getInstance();
    IUser admin = WPUMFactory.getUserFactory().getUser("administrator");
    assertTrue(systemConfig.hasPermissions(admin, new String[] {"read", "write", "delete"}));
    assertTrue(systemConfig.canChangePermissions(admin));
    // jdoe is expected to lack even read permission.
    assertFalse(systemConfig.hasPermission(WPUMFactory.getUserFactory().getUser("jdoe"), "read"));

    TrexPropertyStore store = TrexPropertyStore.getInstance();
    String base = "server" + Long.toString(System.currentTimeMillis(), 36);
    store.setProperty("Server", base, "port", "30001");
    assertEquals("30001", store.getProperty(base, "port"));
    store.removeConfigurable(base);
    // After removeConfigurable the store answers null for that base.
    assertNull(store.getProperties(base));

    // with its shipped plugin the service keeps the statuses in the configured cache and lists them
    ControlStatusService service = ControlStatusService.getInstance();
    IControlStatus status = (IControlStatus) Proxy.newProxyInstance(IControlStatus.class.getClassLoader(),
        new Class[] {IControlStatus.class}, (proxy, method, args) -> method.getName().equals("toString") ? "status" : null);
    // addControlStatus returns a key under which the same object comes back.
    assertSame(status, service.getControlStatus(service.addControlStatus(status)));
    assertFalse(service.getCacheEntries(Locale.ENGLISH).isEmpty());
  }

  private static void write(File f, String text) throws Exception {
    // FileWriter uses the default charset, which does not matter for the ASCII text written here.
    Writer w = new FileWriter(f);
    w.write(text);
    w.close();
  }
}
