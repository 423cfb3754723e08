/*
 * Stand-in for the configuration framework's IConfigUriResolver (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigUriResolver {
  final class TypeToken {
    public static final TypeToken CONFIGMANAGER = new TypeToken("configmanager");
    public static final TypeToken CONFIGURABLE = new TypeToken("configurable");

    private final String name;

    private TypeToken(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  /** The item the uri names, as the type token says, or null. */
  IConfigItem getItem(IConfigUri uri, TypeToken type) throws InitialConfigException;
}
