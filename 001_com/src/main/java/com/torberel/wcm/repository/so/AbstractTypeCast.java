package com.torberel.wcm.repository.so;

import com.torberel.wcm.repository.IResource;

import java.util.Collection;

/**
This abstract class provides common features for all class. The class reflects the interface ITypeCast.
The contructor takes the a resource handle as input value.

@see ITypeCast
 */

public abstract class AbstractTypeCast implements ITypeCast
{
  /**
   * The wrapped resource handle; every method below delegates to it, so it must be set before isA,
   * as or listTypes is called, as the constructor does not check it.
   */
  protected IResource resource = null;

  /**
   * The constructor expects a resource handle (instance of IResource). The value is
   * used to perform the 'is a'-test and retrieve type values for this resource.
   * @param	resource	an instance of a resource object (see IResource)
   */
  public AbstractTypeCast( IResource resource )
  {
    this.resource = resource;
  }

  /**
   * Retrieves the valued for the SAP resource type property of the resource object
   * instance and checks if the derived classes support this resource type.
   * @return	true if the derived class supports this resource type.
   */
  public final boolean isA( Class interface_type )
  {
    // Final so that subclasses cannot change the type test; the answer comes from the resource
    // alone.
    return resource.isA( interface_type );
  }

  /**
   * Creates an instance of the derived class object and returns it as a new semantic object.
   * @return	a new semantic object for the specified derived class
   */
  public final Object as( Class interface_type ) throws Exception
  {
    // Final for the same reason; the cast is always resolved by the resource.
    return resource.as( interface_type );
  }

  /**
   * Retrieves the valued for the SAP resource type property of the resource object
   * instance. All derived classes that support this resource type will be returned.
   * @return	a collection with all supported derived classes.
   */
  public Collection listTypes()
  {
    return resource.listTypes();
  }
    
}
