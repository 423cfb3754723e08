/*
 * Stand-in for the configuration framework's IConfigPlugin (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

import java.util.Properties;

public interface IConfigPlugin extends ILockable {
  /** The path, e.g. /cm/utilities/caches. */
  String getPath();

  /** A working copy of the configurable, or null. */
  IMutableConfigurable getConfigurable(String id) throws CannotAccessConfigException;

  IMutableConfigurable[] getConfigurables() throws CannotAccessConfigException;

  /** The configurables of the class (with subclasses: or of a class derived from it). */
  IMutableConfigurable[] getConfigurables(String configClassName, boolean subclasses) throws CannotAccessConfigException;

  IConfigClass getConfigClass(String name) throws CannotAccessConfigException;

  /** A new configurable of the class with these properties; not yet stored. */
  IMutableConfigurable createConfigurable(String configClassName, IConfigProperty[] properties) throws ConfigException;

  IMutableConfigurable createConfigurable(Properties properties, String configClassName) throws ConfigException;

  void addConfigurable(IConfigurable configurable) throws ConfigException;

  void replaceConfigurable(IConfigurable configurable) throws ConfigException;

  void removeConfigurable(IConfigurable configurable) throws ConfigException;

  boolean isLockedByMe();

  void unlock() throws LockConfigException;
}
