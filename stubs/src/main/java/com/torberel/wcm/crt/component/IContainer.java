package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IContainer (host runtime not in this commit).
 */
public interface IContainer {
}
