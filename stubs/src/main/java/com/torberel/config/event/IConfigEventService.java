/*
 * Stand-in for the configuration framework's IConfigEventService (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.event;

import com.torberel.config.fwk.InvalidEntryException;

public interface IConfigEventService {
  /** Registers the listener for events of the plugins at or below the given paths. */
  void addConfigEventListener(IConfigEventListener listener, String[] domains) throws InvalidEntryException;

  void removeConfigEventListener(IConfigEventListener listener);
}
