/*
 * Exception that carries, besides its message, the resource list given to its constructor;
 * getResourceErrorList returns that same reference, which may be null.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceList;

public class IndexErrorContainerException extends WcmException { 

  IResourceList resourceErrorList = null;
    
  public IndexErrorContainerException(String msg, IResourceList resourceErrorList){
  	super(msg);	
	this.resourceErrorList = resourceErrorList;  	
  }
  
  public IResourceList getResourceErrorList(){
  	return resourceErrorList;
  }
}
