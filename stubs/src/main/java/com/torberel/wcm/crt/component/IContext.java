package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IContext (host runtime not in this commit).
 */
public interface IContext {
  /** The container manager that holds this component's children. */
  IContainerManager getContainerManager();

  /** The parameters the component was added with. */
  Object getParameters();
}
