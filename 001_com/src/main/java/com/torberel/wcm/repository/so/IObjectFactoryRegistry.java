package com.torberel.wcm.repository.so;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;

import java.util.ListIterator;

/**
This interface is used to handle a LIFO stack of ObjectFactories. 

 */

public interface IObjectFactoryRegistry
{
  /**
   * Registers a new factory as last element in the stack where the DefaultObjectFactory instance is still 
   * at the first position.
   * @param factory the new ObjectFactory whihh has to be put as last registered factory element
   * @see DefaultObjectFactory	
   */
  public void registerObjectFactory(IObjectFactory factory);

  /**
   * Returns the factory at the first position of the LIFO stack and should be an registered 
   * instance of DefaultObjectFactory. But there is no guaranty for this!
   * @return the IMutableObjectFactory which should be a registered instance of DefaultObjectFactory
   */
  public IMutableObjectFactory getDefaultObjectFactory();

  /**
   * Returns a Listlterator for all the registered factories in the LIFO stack
   * @return the Listlterator
   */
  public ListIterator factoryListIterator();

  /**
   * Checks each factory in the LIFO stack whether a given resources supports a special interface 
   * @param interfaceRef the representation of the searched for interface
   * @param resource the resource
   * @return true if the inteerfaceRef matches and false if not
   * @see com.torberel.wcm.repository.so.IObjectFactory#isA
   * 
   */
  public boolean isA(Class interfaceRef, IResource resource) throws WcmException;

  /**
   * Creates a semantic object for a given resource and the specified interface by the help of the factories
   * registered in the LIFO stack. If a factory can't create a SO out of the resource then the next factory is
   * addressed. The last choice for such a context is allways the DefaultObjectFactory which returns null on
   * uncapable requests. 
   * @param interfaceRef the representation of the searched for interface
   * @param resource the resource
   * @return the semantic object or null if no factory supports the desired SO creation 
   * @see DefaultObjectFactory	
   */
  public Object as(Class interfaceRef, IResource resource) throws WcmException;

}
