/*
 * Stand-in for the component runtime's IContainerManager (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

import com.torberel.wcm.crt.configuration.IConfiguration;

public interface IContainerManager extends IComponentManager {
  /**
   * Creates the child component of the given class under the key, contextualizes, configures
   * and starts it as far as it takes part in these steps. A null class loader means the
   * runtime's class loader.
   */
  void addChild(String key, String className, IConfiguration configuration, ClassLoader classLoader, Object parameters)
      throws ComponentException;

  boolean hasComponent(String key);

  void removeChild(String key);
}
