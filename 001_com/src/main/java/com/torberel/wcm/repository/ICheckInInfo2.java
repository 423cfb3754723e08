package com.torberel.wcm.repository;

/**
 * Implementations of the ICheckInInfo2 interface are always send back, if it can be foreseen, that the client
 * needs them. It gives to the paramters the client has send with the checkIn request back,
 * any additional information, which may be necessary for further processing the rersource.
 * The information inside the object form a common denominator of the information retrieved off all the versioning models 

 *
 */

public interface ICheckInInfo2 extends ICheckInInfo {
	
  /** 
   * Returns the ICheckOutInfo of the included working resource
   * @return	ICheckOutInfo		the CheckOutInfo of the working resource
   * @exception ResourceException if an error occurs
   */
  public ICheckOutInfo getCheckOutInfo() throws ResourceException;
}
