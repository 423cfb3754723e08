package com.torberel.wcm.repository;

/**
 * Lets tests in sub-packages create a fresh collection of the runtime.
 */
public class RepositoryResourcesTestAccess {
  public static ICollection createFolder(String prefix) throws Exception {
    return RepositoryResourcesTest.createFolder(prefix);
  }
}
