/*
 * Stand-in for the component runtime's IComponent (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IComponent {
}
