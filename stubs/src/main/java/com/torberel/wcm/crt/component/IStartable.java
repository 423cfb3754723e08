/*
 * Stand-in for the component runtime's IStartable (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IStartable {
  void start() throws StartupException;

  void stop();
}
