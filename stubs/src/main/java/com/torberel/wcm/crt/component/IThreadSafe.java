/*
 * Stand-in for the component runtime's IThreadSafe (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IThreadSafe {
}
