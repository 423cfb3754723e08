package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.RID;

/**
 * The IBindController provides methods for the BIND Feature in the Collection Interface 
 * 
 */
public interface IBindController {

  /** The createBind method is intend to create a bind.
   * @param bindName			the new bindName.
   * @param position			the position.
   * @param resourceId  	the rid the resource.
   * @param overwrite     overwrite flag.	   
   * @throws ResourceException  if an error occurs	    
  */
  public boolean createBind(String bindName, IPosition position, RID resourceId, boolean overwrite) throws ResourceException;
  
  /** The createBind method is intend to create a bind.
  * @param bindName			the new bindName.
  * @param position 	  the position.
  * @param resource	    the resource.
  * @param overwrite     overwrite flag.	   
  *	@throws ResourceException if an error occurs	    
  */
  public boolean createBind(String bindName, IPosition position, IResource resource, boolean overwrite) throws ResourceException;
}
