/*
 * Stand-in for the component runtime's IComponentManager (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IComponentManager {
  String[] listComponentKeys();

  IComponent lookupComponent(String key) throws ComponentException;

  void releaseComponent(IComponent component);
}
