package com.torberel.wcm.repository;

/**
 * Turns version control on with an initial version list or off with an overwrite flag, and reports
 * whether it is on.
 */
public interface IVersionController {
  public void enable(IResourceList initialVersionSet) throws ResourceException;
  
  public void disable(boolean overwrite) throws ResourceException;
  
  public boolean isEnabled() throws ResourceException;
}
