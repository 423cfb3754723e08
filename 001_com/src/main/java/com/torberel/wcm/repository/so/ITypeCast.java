package com.torberel.wcm.repository.so;

import java.util.Collection;

/*
This interface indicates, that objects dereived from this interfaceshall be treated as
semantic objects. They are a handle on top of resource handles. They support methods for
type identification and type casting. 

 */

public interface ITypeCast
{
  /**
   * Checks, whether a resource supports a special type or not. 
   * @param classRef	the type for which is asked for
   * @return	true if type matches and false on failure
   */
  public boolean isA(Class classRef);

  /**
   * Creates a type casted object handle for the given resource and the type
   * The system uses the implementation of the ObjectFactory that registered the resource type 
   * value (property) with the given type.
   * @param classRef	the type value for the new object
   * @return	the object handle for the resource and the desired type
   */
  public Object as(Class classRef) throws Exception;

  /**
   * Returns the classes of the types that are registered for a
   * resource. 
   * @return	a Collection of Class objects
   */
  public Collection listTypes();

}
