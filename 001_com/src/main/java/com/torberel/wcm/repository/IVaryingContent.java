package com.torberel.wcm.repository;

/**
 * This interface is used for resource that can have varying content.
 * If the method isVarying() returns true, the content of the resource is
 * changing continuously
 */
public interface IVaryingContent { 
  /**
   * Declares no checked exception, so the answer cannot report a failure.
   */
  public boolean isVarying();
}
