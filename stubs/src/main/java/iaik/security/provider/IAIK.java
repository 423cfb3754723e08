/*
 * Stand-in for the IAIK security provider (outside code not in this commit). The algorithms its
 * callers use (DESede ciphers, digests) are served by the JDK's own providers, so this provider
 * registers itself under its name and adds no algorithms.
 */
package iaik.security.provider;

import java.security.Provider;

public final class IAIK extends Provider {
  public IAIK() {
    super("IAIK", "1.0", "stand-in; the JDK providers serve the algorithms");
  }
}
