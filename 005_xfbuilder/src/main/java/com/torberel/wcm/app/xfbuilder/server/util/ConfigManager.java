/*
 * Serves the XML Forms settings (forms path, forms root, help link and test-data link) from the
 * /cm/xml_forms configuration plugin through one lazily created instance. Every getter first calls
 * checkUpdate, which re-reads the values when a configuration event has set needsUpdate or when
 * more than ten minutes have passed since the last read. The listener registered in the
 * constructor only raises that volatile flag, so the actual read always happens in a later getter
 * call, on the caller's thread.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.tc.logging.Location;
import com.torberel.config.event.ConfigEvent;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * Manager class that holds configuration variables.
 */
public class ConfigManager {

  /**
   * time (in milliseconds) after which the values from the configuration shall be re-read
   * currently: 10 minutes
   */
  private static final long INVALIDATION_TIME = 600000L;

  private static final String CONFIGURABLE_KEY = "XmlForms";

  private static final String PROPKEY_XFBUILDER_HELP = "xfbuilder_help";
  private static final String PROPKEY_XFBUILDER_TESTDATA = "xfbuilder_test";
  private static final String PROPKEY_XML_FORMS_PATH = "xml_forms_path";
  private static final String PROPKEY_XML_FORMS_ROOT = "Preferences";

  private static final String CFG_PLUGIN_CM_XML_FORMS = "/cm/xml_forms";

  private static final Location log = Location.getLocation(ConfigManager.class.getName());

  /**
   * The plugin paths whose change events mark the cached values stale.
   */
  private static String [] configs = {CFG_PLUGIN_CM_XML_FORMS};
  private static ConfigManager instance = null;

  private String xmlFormsRoot = null;
  private String xmlformsPath = null;
  private String helpLink = null;
  private String testDataLink = null;

  private long lastReadTime = 0;
  /**
   * Starts true so the first getter call reads the configuration even though lastReadTime is 0.
   */
  private volatile boolean needsUpdate = true;

  public static synchronized ConfigManager getInstance() {
    if (instance == null) {
      instance = new ConfigManager();
    }
    return instance;
  }

  /**
   * If registration fails, the error is logged and the instance is still created; changes are then
   * picked up only by the ten-minute timer.
   */
  private ConfigManager() {
    try {
      ConfigHelper.addConfigEventListener(new ConfigListener(), configs);
    } catch (InitialConfigException e) {
      log.errorT("Cannot get configuration instance: " + e.getClass().getName() + " - " + e.getMessage());
      log.debugT(LoggingFormatter.extractCallstack(e));
    } catch (InvalidEntryException e) {
      log.errorT("Invalid configuration entry: " + e.getClass().getName() + " - " + e.getMessage());
      log.debugT(LoggingFormatter.extractCallstack(e));
    }
  }

  private void checkUpdate() {
    long now = System.currentTimeMillis();
    // Example: after a read at now = 1,000,000 ms, the next timed re-read happens on the first
    // call after 1,600,000 ms.
    if (needsUpdate || (now > lastReadTime+INVALIDATION_TIME)) {
      synchronized (this) {
        // The flag is cleared before reading, so a change event that arrives while update runs
        // sets it again and causes one more read on the next call.
        needsUpdate = false;
        update();
        lastReadTime = now;
      }
    }
  }

  /**
   * Path and links are replaced after each read. If reading fails or no configurable exists, they return null
   * instead of their earlier values.
   */
  private void update() {
    IConfigClientContext context = IConfigClientContext.createNewerContext(null);
    String path = null;
    String help = null;
    String testData = null;
    IMutableConfigurable[] configurables;
    try {
      IConfigManager configManager = Configuration.getInstance().getConfigManager(context);
      IConfigPlugin plugin = configManager.getConfigPlugin(CFG_PLUGIN_CM_XML_FORMS);
      configurables = plugin.getConfigurables(CONFIGURABLE_KEY, true);
      // get the data from the xml_forms preferences tree
      if (configurables != null && configurables.length > 0) {
        // Only the first configurable returned for the XmlForms key is used.
        path = configurables[0].getPropertyValue(PROPKEY_XML_FORMS_PATH);
        // we do not want the trailing slash to be part of the path
        if (path != null && path.endsWith("/")) {
          // Example: "/forms/" becomes "/forms"; only one trailing slash is removed.
          path = path.substring(0, path.length() - 1);
        }
        // Unlike the other three values, the root is written to the field at once, so when no
        // configurable is found or reading throws before this line, the earlier root is kept.
        xmlFormsRoot = configurables[0].getPropertyValue(PROPKEY_XML_FORMS_ROOT);
        // we do not want the trailing slash to be part of the path
        if (xmlFormsRoot != null && xmlFormsRoot.endsWith("/")) {
          xmlFormsRoot = xmlFormsRoot.substring(0, xmlFormsRoot.length() - 1);
        }
        help = configurables[0].getPropertyValue(PROPKEY_XFBUILDER_HELP);
        testData = configurables[0].getPropertyValue(PROPKEY_XFBUILDER_TESTDATA);
      }

    } catch (InitialConfigException e) {
      log.errorT("Cannot get configuration instance: " + e.getClass().getName() + " - " + e.getMessage());
      log.debugT(LoggingFormatter.extractCallstack(e));
    } catch (CannotAccessConfigException e) {
      log.errorT("Cannot access XML Forms configuration: " + e.getClass().getName() + " - " + e.getMessage());
      log.debugT(LoggingFormatter.extractCallstack(e));
    }
    // These assignments sit after the try block, so a failed read or an empty result leaves path
    // and both links null.
    xmlformsPath = path;
    helpLink = help;
    testDataLink = testData;
  }

  public String getHelpLink() {
    checkUpdate();
    return helpLink;
  }

  public String getXMLFormsPath() {
    checkUpdate();
    return xmlformsPath;
  }

  public String getXMLFormsRoot() {
    checkUpdate();
    return xmlFormsRoot;
  }

  public String getTestDataLink() {
    checkUpdate();
    return testDataLink;
  }

  /**
   * Change listener, bound to the manager instance, whose only job is to mark the cached values
   * stale.
   */
  private class ConfigListener implements IConfigEventListener {

    public String getConfigListenerId() {
      // The id comes from Object.toString, so it differs for each listener instance.
      return toString();
    }

    public void configEvent(ConfigEvent e) {
      needsUpdate = true;
    }
  }

}
