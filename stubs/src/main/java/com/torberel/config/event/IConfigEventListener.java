/*
 * Stand-in for the configuration framework's IConfigEventListener (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.event;

public interface IConfigEventListener {
  String getConfigListenerId();

  void configEvent(ConfigEvent event);
}
