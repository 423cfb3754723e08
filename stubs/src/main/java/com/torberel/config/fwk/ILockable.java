/*
 * Stand-in for the configuration framework's ILockable (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface ILockable {
  /** Gives the lock back that the client holds. */
  void unlock(IConfigClientContext context) throws LockConfigException;
}
