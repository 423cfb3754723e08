package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IThreadSafe (host runtime not in this commit).
 */
public interface IThreadSafe {
}
