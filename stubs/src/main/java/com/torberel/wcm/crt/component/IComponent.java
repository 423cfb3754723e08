package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IComponent (host runtime not in this commit).
 */
public interface IComponent {
}
