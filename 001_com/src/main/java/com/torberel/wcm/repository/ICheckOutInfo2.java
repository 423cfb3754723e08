package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * Implementations of the ICheckOutInfo2 interface are always send back, if it can be foreseen, that the client
 * needs them. It gives to the paramters the client has send with the checkOut request back,
 * any additional information, which may be necessary for further processing the rersource.
 * The information inside the object form a common denominator of the information retrieved off all the versioning models 

 *
 */

public interface ICheckOutInfo2 extends ICheckOutInfo {
	
  /** 
   * Returns the workingResourceRID of the checked out resource
   * @return	RID		the workingResourceRID. If this method returns <code>null</code> 
   * there was no dynamic working resource caried out.
   * @exception ResourceException if an error occurs
   */	
  public RID getWorkingResourceRID() throws ResourceException;
}
