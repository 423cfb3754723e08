/*
 * Stand-in for the component runtime's class loader registry (host runtime not in this commit).
 * All parts run in one class path here, so the registry has one loader: the one that loaded the
 * runtime (or the thread's context loader, when set).
 */
package com.torberel.wcm.crt;

public final class CrtClassLoaderRegistry {
  private CrtClassLoaderRegistry() {
  }

  public static ClassLoader getClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : CrtClassLoaderRegistry.class.getClassLoader();
  }

  public static Class forName(String className) throws ClassNotFoundException {
    try {
      return Class.forName(className, true, getClassLoader());
    } catch (ClassNotFoundException ex) {
      return Class.forName(className, true, CrtClassLoaderRegistry.class.getClassLoader());
    }
  }
}
