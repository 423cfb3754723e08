/*
 * Stand-in for the configuration framework (host runtime not in this commit), backed by plain
 * files. A configuration manager is a folder; in it each config plugin (a path such as
 * /cm/utilities/caches) is the XML file at that path plus ".xml" (cm/utilities/caches.xml):
 *
 *   <plugin>
 *     <class name="memory_cache" extends="cache" idattribute="name">
 *       <attribute name="secure" type="boolean" default="false"/>
 *       <attribute name="kind" type="enumerate" values="a,b"/>
 *     </class>
 *     <configurable class="memory_cache">
 *       <property name="name" value="ca_default"/>
 *     </configurable>
 *   </plugin>
 *
 * A plugin without a file in the folder is read from the class path (wcmconfig/<path>.xml, the
 * shipped defaults); changes are always written to the folder. Config classes are looked up in
 * the plugin, then in the plugins above it. Plugins are locked per thread (getAndLockConfigPlugin);
 * changes to a plugin another thread holds the lock of are refused. Listeners hear of added,
 * updated, deleted and loaded configurables of the plugins at or below their domains, and of
 * managers initialized and terminated.
 *
 * Managers are set up by initializeConfigManager(folder); the folder's name is the manager's name.
 * A client asking for a manager not set up gets it in the default root: the system property
 * "cm.config.root", else <java.io.tmpdir>/wcm-config. The default manager name is the first
 * manager set up, else the system property "cm.config.manager", else "local".
 */
package com.torberel.config.fwk;

import com.torberel.config.event.ConfigEvent;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.event.IConfigEventService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Configuration implements IConfigurationService, IConfigUriResolver, IConfigEventService {
  public static final String ROOT_PROPERTY = "cm.config.root";
  public static final String MANAGER_PROPERTY = "cm.config.manager";

  private static final Configuration INSTANCE = new Configuration();

  private final Map managers = new LinkedHashMap();
  private final Map listeners = new LinkedHashMap();

  private Configuration() {
  }

  public static Configuration getInstance() throws InitialConfigException {
    return INSTANCE;
  }

  /** Sets up (or sets up anew) the manager kept in the folder; its name is the folder's name. */
  public IConfigManager initializeConfigManager(String path) throws InitialConfigException {
    File folder = new File(path);
    if (folder.exists() && !folder.isDirectory()) {
      throw new InitialConfigException("not a folder: " + path);
    }
    FileConfigManager manager = new FileConfigManager(this, folder.getName(), folder);
    synchronized (managers) {
      managers.put(manager.getName(), manager);
    }
    fire(new ConfigEvent(this, ConfigEvent.CONFIGMANAGER_INITIALIZED, new ConfigUri(manager.getName(), "/")), null);
    return manager;
  }

  public void terminateConfigManager(String name) throws InitialConfigException {
    Object removed;
    synchronized (managers) {
      removed = managers.remove(name);
    }
    if (removed == null) {
      throw new InitialConfigException("configuration manager " + name + " is not initialized");
    }
    fire(new ConfigEvent(this, ConfigEvent.CONFIGMANAGER_TERMINATED, new ConfigUri(name, "/")), null);
  }

  public boolean isInitialized(String configManagerName) {
    synchronized (managers) {
      return managers.containsKey(configManagerName);
    }
  }

  public IConfigManager getConfigManager(IConfigClientContext context) throws InitialConfigException {
    return getConfigManager(context == null ? null : context.getConfigManagerName(), context);
  }

  public IConfigManager getConfigManager(String name, IConfigClientContext context) throws InitialConfigException {
    synchronized (managers) {
      if (name == null) {
        name = managers.isEmpty() ? System.getProperty(MANAGER_PROPERTY, "local") : (String) managers.keySet().iterator().next();
      }
      IConfigManager manager = (IConfigManager) managers.get(name);
      if (manager != null) {
        return manager;
      }
    }
    String root = System.getProperty(ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "wcm-config").getPath());
    return initializeConfigManager(new File(root, name).getPath());
  }

  public IConfigUriResolver getConfigUriResolverInstance() throws InitialConfigException {
    return this;
  }

  public IConfigEventService getConfigEventServiceInstance() throws InitialConfigException {
    return this;
  }

  public IConfigItem getItem(IConfigUri uri, TypeToken type) throws InitialConfigException {
    IConfigManager manager;
    synchronized (managers) {
      manager = (IConfigManager) managers.get(uri.getConfigManagerName());
    }
    if (manager == null) {
      return null;
    }
    if (type == TypeToken.CONFIGMANAGER) {
      return manager;
    }
    try {
      return manager.getConfigurable(uri.getPath());
    } catch (CannotAccessConfigException ex) {
      return null;
    }
  }

  public void addConfigEventListener(IConfigEventListener listener, String[] domains) throws InvalidEntryException {
    if (listener == null || domains == null || domains.length == 0) {
      throw new InvalidEntryException("a listener and at least one domain are needed");
    }
    for (int i = 0; i < domains.length; i++) {
      if (domains[i] == null || !domains[i].startsWith("/")) {
        throw new InvalidEntryException("invalid domain " + domains[i] + " (a plugin path is needed)");
      }
    }
    synchronized (listeners) {
      listeners.put(listener, domains.clone());
    }
  }

  public void removeConfigEventListener(IConfigEventListener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  /** Tells the listeners whose domains cover the plugin path (all listeners for a null path). */
  void fire(ConfigEvent event, String pluginPath) {
    List targets = new ArrayList();
    synchronized (listeners) {
      for (Iterator it = listeners.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String[] domains = (String[]) e.getValue();
        for (int i = 0; i < domains.length; i++) {
          if (pluginPath == null || pluginPath.equals(domains[i]) || pluginPath.startsWith(domains[i].endsWith("/") ? domains[i] : domains[i] + "/")) {
            targets.add(e.getKey());
            break;
          }
        }
      }
    }
    for (Iterator it = targets.iterator(); it.hasNext();) {
      ((IConfigEventListener) it.next()).configEvent(event);
    }
  }
}
