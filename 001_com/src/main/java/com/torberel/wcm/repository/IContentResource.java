package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * This interface is implemented by resources that manage their own content.
 * (not live1,pcd)
 *
 */
public interface IContentResource {

  /**
   * Returns the physical location of this resource, which should be a local content
   * or a internal live session
   * @return the location as a internal RID
   */
  public RID getLocation();
}
