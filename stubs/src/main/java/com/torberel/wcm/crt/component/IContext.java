/*
 * Stand-in for the component runtime's IContext (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IContext {
  /** The container manager that holds this component's children. */
  IContainerManager getContainerManager();

  /** The parameters the component was added with. */
  Object getParameters();
}
