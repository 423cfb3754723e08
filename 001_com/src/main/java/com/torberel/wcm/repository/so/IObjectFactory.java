package com.torberel.wcm.repository.so;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;

import java.util.Collection;

/**
This interface is an abstract definition for simple factories that help to create
semantic objects out of resources. Implementations of the IObjectFactory interface 
have to check, if a given resource supports a special interface and return the
semantic type for this resource.  

 */
public interface IObjectFactory
{

  /**
   * Checks whether a given resources supports a special interface 
   * @param interfaceRef	the representation of the searched for interface
   * @param resource	the resource
   * @return	true if the interfaceRef matches and false if not
   */
  public boolean isA(Class interfaceRef, IResource resource) throws ResourceException;

  /**
   * Creates a semantic object for a given resource and the specified interface.
   * The factory  is responsible for looking up the registered implementation class
   * for the interface and build the SO object with the resource as the constructor parameter. 
   * @param interfaceRef	the representation of the searched for interface
   * @param resource	the resource
   * @return	the semantic object or <code>null</code> if the resource doesn't support the interface 
   */
  public Object as(Class interfaceRef, IResource resource) throws ResourceException;

  /**
   * Returns the classes of the semantic object types that are registered for a
   * resource. 
   * @param resource the resource object
   * @return	a Collection of Class objects 
   */
  public Collection listTypes(IResource resource);

}
