/*
 * Stand-in for the component runtime's IContextualizable (host runtime not in this commit).
 */
package com.torberel.wcm.crt.component;

public interface IContextualizable {
  void contextualize(IContext context) throws ContextException;
}
