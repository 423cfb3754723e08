/*
 * Splits a move into two calls taking copy parameters: moveDelete names the destination RID and
 * moveCreate names the source RID.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

public interface ISpecialMove {
  
  public void moveDelete(RID destinationResourceID, ICopyParameter copyParam) throws ResourceException, NotSupportedException, AccessDeniedException;
  
  public void moveCreate(RID sourceResourceID, ICopyParameter copyParam) throws ResourceException, NotSupportedException, AccessDeniedException;  
}
