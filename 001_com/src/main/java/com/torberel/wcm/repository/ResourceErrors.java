package com.torberel.wcm.repository;

/**
 * This class serves to store the reference to class ResourceException which is used for
 * aggregating exceptions that are occur on resources. <br>
 * This class does not extend any Exception. It is only a helper class.
 * A ResourceErrors object can be created and the exceptions that occur are stored in this ResourceErrors
 * object through the <code>append</code> method. The exceptions are chained each other.
 * Once an exception is chained to this ResourceErrors object, it can be retrieved using the
 * <code>getResourceException</code> method.<br>
 * The code for having the aggregated exceptions is as follows:
 * <pre><code>
 * 	<br>
 * 	try{
 * 		ResourceErrors errors = new ResourceErrors();
 * 		IPropertyMap propertyMap=folder.getAllProperties(context, errors, 4);
 * 		ResourceException re = errors.getResourceException();
 * 	} catch (ResourceException){
 * 		...
 * 	
 * 	} 
 *
 * </code></pre>
 **/


public class ResourceErrors
{
  /**
   * Holds ResourceException.
   */
  private ResourceException first = null;
  
  /**
   * Holds the last ResourceException of the chain.
   */

  private ResourceException next = null;

  
  /**
   * method to chain ResourceExceptions. If the exception passed as parameter is chained
   * to any exceptions, all these are appended to this ResourceErrors object.
   */  
  public void append(ResourceException ex){
	  // Walks to the tail of the chain passed in, so a pre-linked chain is appended whole. A null
	  // argument throws NullPointerException.
	  ResourceException last;
	  for (last = ex; last.getNextResourceException()!= null; last = last.getNextResourceException());
      // The first append makes ex the head and its own tail the tail.
      if ( first == null){
        next = last;  
        first=ex;
      }
      else { 
        // Links ex onto the current tail. For example, A→B followed by C→D gives A→B→C→D with the
        // tail at D.
        next.setNextResourceException(ex);
        next = last;
      }
      
  }


  /**
   * Appends another ResourceErrors to this ResourceErrors object.
   */
  public void append(ResourceErrors errors){
	  // An empty ResourceErrors has no head, so nothing is appended.
	  ResourceException ex = errors.getResourceException();
	  if ( ex != null )
	  	  append(ex);
  }

  /**
   * Gets the ResourceException.
   * @return ResourceException object stored in this ResourceErrors.
   */
  public ResourceException getResourceException(){
    
    // Null when nothing has been appended.
    return this.first;  

  }

}
