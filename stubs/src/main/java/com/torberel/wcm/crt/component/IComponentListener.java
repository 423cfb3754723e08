/*
 * Stand-in for the component runtime's IComponentListener (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IComponentListener {
  void notify(ComponentEvent event);
}
