package com.torberel.config.fwk;

/*
 * Stand-in for the configuration framework's IConfigItem (host runtime not in this commit; see Configuration).
 */
public interface IConfigItem {
}
