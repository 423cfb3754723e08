package com.torberel.wcm.repository;

/**
 * Lock information that returns a boxed Long, a type that admits null.
 */
public interface ITuccAwareLockInfo {
   public Long getTuccID();
}
