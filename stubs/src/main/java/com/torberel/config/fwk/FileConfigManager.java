/*
 * Stand-in for a configuration manager of the configuration framework (host runtime not in this
 * commit; see Configuration): a folder of plugin files.
 */
package com.torberel.config.fwk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class FileConfigManager implements IConfigManager {
  private final Configuration configuration;
  private final String name;
  private final File folder;
  private final Map plugins = new HashMap();

  FileConfigManager(Configuration configuration, String name, File folder) {
    this.configuration = configuration;
    this.name = name;
    this.folder = folder;
  }

  public String getName() {
    return name;
  }

  Configuration getConfiguration() {
    return configuration;
  }

  File getFolder() {
    return folder;
  }

  static String normalize(String path) {
    String p = path.replace('\\', '/');
    if (!p.startsWith("/")) {
      p = "/" + p;
    }
    while (p.length() > 1 && p.endsWith("/")) {
      p = p.substring(0, p.length() - 1);
    }
    return p;
  }

  /** The plugin object of the path, existing or not (one object per path, it holds the lock). */
  FileConfigPlugin plugin(String path) {
    String p = normalize(path);
    synchronized (plugins) {
      FileConfigPlugin plugin = (FileConfigPlugin) plugins.get(p);
      if (plugin == null) {
        plugin = new FileConfigPlugin(this, p);
        plugins.put(p, plugin);
      }
      return plugin;
    }
  }

  public IConfigPlugin getConfigPlugin(String path) throws CannotAccessConfigException {
    FileConfigPlugin plugin = plugin(path);
    return plugin.exists() ? plugin : null;
  }

  public IConfigPlugin getAndLockConfigPlugin(String path, long lockTimeout, long waitTimeout)
      throws CannotAccessConfigException, LockConfigException {
    FileConfigPlugin plugin = plugin(path);
    if (!plugin.exists()) {
      throw new CannotAccessConfigException("plugin not found: " + path);
    }
    plugin.lock(lockTimeout, waitTimeout);
    return plugin;
  }

  public IConfigPlugin getAndLockConfigPlugin(String path, IConfigClientContext context, long lockTimeout, long waitTimeout)
      throws CannotAccessConfigException, LockConfigException {
    return getAndLockConfigPlugin(path, lockTimeout, waitTimeout);
  }

  public IConfigurable getConfigurable(String uri) throws CannotAccessConfigException {
    String p = normalize(uri);
    int slash = p.lastIndexOf('/');
    if (slash <= 0) {
      return null;
    }
    IConfigPlugin plugin = getConfigPlugin(p.substring(0, slash));
    return plugin == null ? null : plugin.getConfigurable(p.substring(slash + 1));
  }

  public IConfigurable getConfigurable(IConfigUri uri) throws CannotAccessConfigException {
    return getConfigurable(uri.getPath());
  }

  public String toString() {
    return "ConfigManager[" + name + ", " + folder + "]";
  }
}
