/*
 * Keeps a registry that maps resource type strings to implementation classes and the interfaces
 * they serve, and uses it to tell whether a resource supports an interface and to build semantic
 * objects for it. registerClass fills all four maps. isA reads the resource type property, single
 * or multivalued, and checks the type-to-interface map. as first calls isA, then for each type
 * value finds a Mapping that lists the interface and builds its implementation class by
 * reflection, passing the resource to the constructor. Lookups only succeed for classes registered
 * beforehand.
 */
package com.torberel.wcm.repository.so;

import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DefaultObjectFactory implements IMutableObjectFactory
{

  /**
   * One registration: a resource type, its implementation class and the interfaces it was
   * registered for; a single type may hold several of these.
   */
  private class Mapping
  {
    public String resourceType = null;
    public Class<?> classRefImpl = null; // classes realizing the interfaces
    public Vector<Class> interfaceRefs = new Vector<>(); // classes representing the interface

    public Mapping(String rt, Class<?> impl)
    {
      resourceType = rt;
      classRefImpl = impl;
    }
  }

  /**
   * Resource type to a Vector of Mapping entries in registration order; getMapping searches it.
   */
  protected Map mappings = new HashMap<>();
  /**
   * Resource type to the implementation classes registered for it.
   */
  protected Map rt_cr = new HashMap<>();
  /**
   * Resource type to registered interfaces; this is the map isA consults.
   */
  protected Map rt_ir = new HashMap<>();
  /**
   * Interface to the resource types registered for it.
   */
  protected Map ir_rt = new HashMap<>();

  /**
   * Returns the Vector stored under the key, first putting in an empty one if none exists, so
   * callers can add without a null check.
   */
  private synchronized Vector getSetVectorFromMap(Map map, Object key)
  {
    Vector vec = (Vector) map.get(key);
    if (null != vec)
      return vec;
    vec = new Vector();
    map.put(key, vec);
    return vec;
  }

  /**
   * Returns the first Mapping for the type, in registration order, whose interface list contains
   * the interface, or null if the type is unknown or has no such entry.
   */
  private Mapping getMapping(String resourceType, Class<?> interfaceRef)
  {
    Vector<Mapping> mappings_rt = (Vector<Mapping>) mappings.get(resourceType);
    if (null != mappings_rt)
    {
      for (Iterator<Mapping> iter = mappings_rt.iterator(); iter.hasNext();)
      {
        Mapping mapping = iter.next();
        if (mapping.interfaceRefs.contains(interfaceRef))
          return mapping;
      }
    }
    return null;
  }

  /**
   * A multivalued property matches as soon as any one value is registered with the interface, and
   * a missing property gives false. Example: values "a" and "b", with the interface registered
   * only for "b", return true on the second value.
   */
  public boolean isA(Class interfaceRef, IResource resource) throws ResourceException
  {
    IProperty prop = resource.getProperty(PropertyName.createResourceType());
    if (null != prop)
    {
      if (!prop.isMultivalued())
        return isA(interfaceRef, prop.getStringValue());
      else
      {
        for (Iterator vIter = prop.getValues().iterator(); vIter.hasNext();)
        {
          String value = (String) vIter.next();
          if (isA(interfaceRef, value))
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Collections first try a constructor taking ICollection, then one taking IResource. The
   * implementation must be assignable to ITypeCast, otherwise null is returned. A type without
   * a mapping for the interface gives null too, so the caller goes on with the next type.
   */
  private Object as(Class interfaceRef, String resourceType, IResource resource) throws ResourceException
  {
    Object proxy = null;
    Mapping mapping = getMapping(resourceType, interfaceRef);
    if (null == mapping)
      return null;
    try
    {
      if (!mapping.interfaceRefs.contains(interfaceRef))
        return null;
      // - simple test, if implementation class realizes ITypeCast
      Class classRefImpl = mapping.classRefImpl;
      if (!CrtClassLoaderRegistry.forName("com.torberel.wcm.repository.so.ITypeCast").isAssignableFrom(classRefImpl))
        return null;
      // Collections try the ICollection constructor first; any failure there leaves proxy null, so
      // the IResource constructor is tried next.
      if (resource.isCollection())
      { // test for ICollection constructor
        Class constrParams[] = { ICollection.class };
        Object params[] = { resource };
        try
        {
          Constructor constr = classRefImpl.getConstructor(constrParams);
          proxy = constr.newInstance(params);
        }
        catch (Exception ex)
        {
          proxy = null; // reset for later ... test IResource constructor
        }
      }
      if (null == proxy)
      { // no ICollection contructor found ... handle as IResource
        Class constrParams[] = { IResource.class };
        Object params[] = { resource };
        // A class without an IResource constructor throws here, and the outer catch turns that
        // into a ResourceException.
        Constructor constr = classRefImpl.getConstructor(constrParams);
        try
        {
          proxy = constr.newInstance(params);
        }
        catch (Exception e)
        {
          // The wrapped exception is itself caught by the outer catch and wrapped once more.
          throw new ResourceException(e);
        }
      }
      return proxy;
    }
    catch (Exception ex)
    {
      throw new ResourceException("can't create semantic object - no resource type property found", ex);
    }
  }

  public Object as(Class classRef, IResource resource) throws ResourceException
  {
    // The type-to-interface check runs first, so a resource whose types lack the interface returns
    // null without any reflection.
    if (false == isA(classRef, resource))
    {
      return null;
    }
    try
    {
      IProperty prop = resource.getProperty(PropertyName.createResourceType());
      if (null == prop)
        return null;
      if (prop.isMultivalued())
      {
        // With several type values the first one that yields an object wins, in the property's
        // value order; values whose lookup returns null are skipped.
        for (Iterator vIter = prop.getValues().iterator(); vIter.hasNext();)
        {
          String value = (String) vIter.next();
          Object proxy = as(classRef, value, resource);
          if (null != proxy)
            return proxy;
        }
      }
      else
      {
        String value = prop.getValueAsString();
        return as(classRef, value, resource);
      }
      return null;
    }
    catch (Exception ex)
    {
      throw new ResourceException("can't create semantic object - no resource type property found", ex);
    }
  }

  public Collection listTypes(IResource resouce)
  {
    return null;
  }

  /**
   * The interface list is taken from classRef.getInterfaces(), i.e. the interfaces the class
   * directly implements.
   */
  public void registerClass(String resourceType, Class classRef) throws SoException
  {
    Vector<Class<?>> interfaces = new Vector<>();
    Class<?> classes[] = classRef.getInterfaces();
    for (int i = 0; i < classes.length; i++)
      interfaces.add(classes[i]);
    registerClass(resourceType, classRef, interfaces);
  }

  /**
   * Interfaces are rejected. Otherwise a new Mapping is appended, so registering the same type
   * twice keeps both entries, and getMapping returns the earlier one for an interface they share.
   */
  public void registerClass(String resourceType, Class classRef, Vector interfaces) throws SoException
  {
    if (classRef.isInterface())
      throw new SoException("registered class is not an interface");
    Mapping mapping = new Mapping(resourceType, classRef);
    // The clone means later changes to the caller's Vector do not alter this mapping; the caller's
    // Vector is still what the loop below reads.
    mapping.interfaceRefs = (Vector<Class>) interfaces.clone();
    getSetVectorFromMap(mappings, resourceType).add(mapping);
    for (Iterator<Class> iIter = interfaces.iterator(); iIter.hasNext();)
    {
      Class interfaceRef = iIter.next();
      getSetVectorFromMap(ir_rt, interfaceRef).add(resourceType);
      getSetVectorFromMap(rt_ir, resourceType).add(interfaceRef);
    }
    getSetVectorFromMap(rt_cr, resourceType).add(classRef);
  }

  /**
   * True only when the interface was registered under exactly this type string; an unknown type
   * gives false.
   */
  protected boolean isA(Class interfaceRef, String resourceType)
  {
    Vector irefs = (Vector) rt_ir.get(resourceType);
    if (null != irefs)
      if (irefs.contains(interfaceRef))
        return true;
    return false;
  }

}
