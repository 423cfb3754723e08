/*
 * Stand-in for the configuration framework's IConfigManager (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigManager extends IConfigItem {
  String getName();

  /** The plugin at the path, or null when there is none. */
  IConfigPlugin getConfigPlugin(String path) throws CannotAccessConfigException;

  /**
   * The plugin, locked for the client until unlock or lockTimeout ms; waits up to waitTimeout ms
   * for another client's lock to go.
   */
  IConfigPlugin getAndLockConfigPlugin(String path, long lockTimeout, long waitTimeout)
      throws CannotAccessConfigException, LockConfigException;

  IConfigPlugin getAndLockConfigPlugin(String path, IConfigClientContext context, long lockTimeout, long waitTimeout)
      throws CannotAccessConfigException, LockConfigException;

  /** The configurable at plugin path + "/" + id, or null. */
  IConfigurable getConfigurable(String uri) throws CannotAccessConfigException;

  IConfigurable getConfigurable(IConfigUri uri) throws CannotAccessConfigException;
}
