/*
 * Stand-in for the configuration framework's IConfigItem (host runtime not in this commit; see Configuration).
 */
package com.torberel.config.fwk;

public interface IConfigItem {
}
