/*
 * Stand-in for the component runtime's IAutoStartable (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

/** A startable component the runtime starts as soon as it is configured. */
public interface IAutoStartable extends IStartable {
}
