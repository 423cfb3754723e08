package com.torberel.wcm.crt.component;

/*
 * Stand-in for the component runtime's IContextualizable (host runtime not in this commit).
 */
public interface IContextualizable {
  void contextualize(IContext context) throws ContextException;
}
