package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IComponentListener (host runtime not in this commit).
 */
public interface IComponentListener {
  void notify(ComponentEvent event);
}
