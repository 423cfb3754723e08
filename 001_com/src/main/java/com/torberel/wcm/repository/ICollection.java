package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.OrderType;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.URL;

/**
 * The ICollection interface describes the interface of a collection resource.
 *
 */
public interface ICollection extends IResource {

  /**
   * The getChildren method is intend to get the children of the Collection
   *
   * @return IResourceList    if the resource has childresources, a resourcelist is returned,
   * else an empty list.
   * @exception ResourceException  if an error occurs
   * @exception AccessDeniedException   if a user is not granted to read any child of the collection.
   */
  public IResourceList getChildren() throws ResourceException, AccessDeniedException;

  /**
   * Returns a list of all children.
   * @param    withLinks            true, if links should also be returned.
   * @param    withHidden           true, if hidden resources should also be returned.
   * @param    recursive            if true, the list contains all resources of the subcollections (and resources of in these subcollctions, if true).
   * if recursive is set  only the first recursion is returned, if <code>recursive</code> is set to false.
   * @return   a ResourceList (or a List if links should also be returned).
   * @exception ResourceException  if an error occurs.
   * @exception AccessDeniedException   if a user is not granted to read any child of the collection.
   */
  public IResourceList getChildren(boolean recursive, boolean withLinks, boolean withHidden) throws ResourceException, AccessDeniedException;
  
  /**
   * Returns the number of all children.
   * @param    withLinks            true, if links should also be returned.
   * @param    withHidden           true, if hidden resources should also be returned.
   * @param    recursive            if true, the list contains all resources of the subcollections (and resources of in these subcollctions, if true).
   * if recursive is set  only the first recursion is returned, if <code>recursive</code> is set to false.
   * @return   the number of all children
   * @exception ResourceException  if an error occurs.
   * @exception AccessDeniedException   if a user is not granted to read any child of the collection.
   */
  public int getChildrenCount(boolean recursive, boolean withLinks, boolean withHidden) throws ResourceException, AccessDeniedException;

  /**
   * Returns a collated list of selectd children.
   * If a resource of the requested type does not contain the property stated, that resource is not returned.
   * @param selector      the selector for children.
   * @param collator      the collator for the sorting order.
   * @param propertyNames    the list of properties, which should be returned. If PROPERTIES_NONE a empty list is returned,
   * except, if the flag <code>includeProperties</code> in the selector is set to true.
   * If PROPERTIES_ALL all properties should be returned, except, if the flag <code>includeProperties</code> is set to false.
   * @exception ResourceException  if an error occurs.
   * @exception AccessDeniedException   if a user is not granted to read any child of the collection.
   */
  public IResourceList getChildren(Selector selector, Collator collator, IPropertyNameList propertyNames) throws ResourceException, AccessDeniedException;

  /**
   * Returns a collated list of selectd children.
   * If a resource of the requested type does not contain the property stated, that resource is not returned.
   * @param selector   the selector for children.
   * @param collator   the collator for the sorting order (null = natural order)
   * @param propertyNames    the list of properties, which should be returned. If PROPERTIES_NONE a empty list is returned,
   * except, if the flag <code>includeProperties</code> in the selector is set to true.
   * If PROPERTIES_ALL all properties should be returned, except, if the flag <code>includeProperties</code> is set to false.
   * @param extraNames   extra properties (display names).
   * @exception ResourceException if an error occurs.
   * @exception AccessDeniedException if a user is not granted to read any child of the collection.
   */
  public IResourceList getChildren(Selector selector, Collator collator, IPropertyNameList propertyNames, String[] extraNames) throws ResourceException, AccessDeniedException; 

  /**
   * Is intended to inform if the ICollection has children.
   * @return if the ICollection has childResources, it returns true,
   * else it returns false.
   * @exception ResourceException  if an error occurs
   */
  public boolean hasChildren() throws ResourceException;

  /**
   * Returns the ordertype of the collection
   * @return ordertype describes the ordering of child resources in a collection
   * @exception ResourceException  if an error occurs
   */
  public OrderType getOrderType() throws ResourceException;

  /**
   * Sets the ordertype of the collection
   * @param type describes the ordering of child resources in a collection
   * @exception ResourceException if an error occurs
   * @exception AccessDeniedException    if the client has not enough privileges to set the oder type.
   */
  public void setOrderType(OrderType type) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Explicitly reorders the childs of this collection
   * @param reorderList a list of names of child resources in the order, in which they should appear
   * @exception ResourceException if an error occurs
   * @exception AccessDeniedException    if the client has not enough privileges to set the oder type.
   */
  public void reorder(IReorderList reorderList) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a child collection in this collection
   * @param name name of the child to be created
   * @param properties assignes given properties to the newly created child
   * @return the newly created collection.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException    if the user is not granted to create the collection.
   * @see #createCollection(String, IPropertyMap, boolean)
   */
  public ICollection createCollection(String name, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a child collection in this collection at specified position. if position is null, the collection is positioned to the end.
   * @param name    the new name.
   * @param properties assigns given properties to the newly created childResource
   * @param position   where the collection is located. If set to null, it will be positioned to the end.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException    if the user is not granted to create the collection.
   * @see #createCollection(String, IPosition,  IPropertyMap, boolean)
   */
  public ICollection createCollection(String name, IPosition position, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a child collection in this collection
   * @param name name of the child to be created
   * @param properties assigns given properties to the newly created child
   * @param overwrite overwrites any existing Resource
   * @return the newly created collection.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException    if the user is not granted to create the collection.
   * @see #createCollection(String, IPropertyMap)
   */
  public ICollection createCollection(String name, IPropertyMap properties, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a child collection in this collection at specified position. if position is null, the collection is positioned to the end.
   * @param name    the new name.
   * @param properties assigns given properties to the newly created childResource
   * @param position   where the collection is located. If set to null, it will be positioned to the end.
   * @param overwrite overwrites any existing Resource.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException    if the user is not granted to create the collection.
   * @see #createCollection(String, IPosition,  IPropertyMap)
   */
  public ICollection createCollection(String name, IPosition position, IPropertyMap properties, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The method creates a child resource in this collection. If a resource or collection with the same name already exist in this collection a NonUniqueResourceException
   * is thrown
   * @param name name of the child to be created
   * @param properties assigns given properties to the newly created child
   * @param content the newly created resources content. If this is set to null, content header is not set and the resource has no content.
   * @return the newly created resource
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException   if the resource does not support the use of properties or the use set in the content
   * @exception AccessDeniedException   if due to the lock not enough permissions to set the properties are granted.
   * @see #createResource(String, IPropertyMap, IContent, boolean)
   */
  public IResource createResource(String name, IPropertyMap properties, IContent content) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The method creates a child resource in this collection. If a resource or collection with the same name already exist in this collection a NonUniqueResourceException
   * is thrown.
   * @param name the new name.
   * @param properties assigns given properties to the newly created child
   * @param content the newly created resources content. If set to null, a this resource has no content.
   * @param position where the resource is located. If set to null, it will be positioned to the end.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException   if the resource does not support the use of properties or the use set in the content
   * @exception AccessDeniedException   if due to the lock not enough permissions to set the properties are granted.
   * @see #createResource(String, IPosition, IPropertyMap, IContent, boolean)
   * @see #createResource(String, ILockProperties)
   */
  public IResource createResource(String name, IPosition position, IPropertyMap properties, IContent content) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The method creates a child resource in this collection. If a resource or collection with the same name already exist in this collection a NonUniqueResourceException
   * is thrown
   * @param name name of the child to be created
   * @param properties assigns given properties to the newly created child
   * @param content the newly created resources content. If this is set to null, content header is not set and the resource has no content.
   * @param overwrite overwrites any existing resource.
   * @return the newly created resource
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException   if the resource does not support the use of properties or the use set in the content
   * @exception AccessDeniedException   if due to the lock not enough permissions to set the properties are granted.
   * @see #createResource(String, IPropertyMap, IContent)
   */
  public IResource createResource(String name, IPropertyMap properties, IContent content, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * The method creates a child resource in this collection. If a resource or collection with the same name already exist in this collection a NonUniqueResourceException
   * is thrown.
   * @param name the new name.
   * @param properties assigns given properties to the newly created child
   * @param content the newly created resources content. If set to null, a this resource has no content.
   * @param position where the resource is located. If set to null, it will be positioned to the end.
   * @param overwrite overwrites any existing resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException   if the resource does not support the use of properties or the use set in the content
   * @exception AccessDeniedException   if due to the lock not enough permissions to set the properties are granted.
   * @see #createResource(String, IPosition, IPropertyMap, IContent)
   * @see #createResource(String, ILockProperties)
   */
  public IResource createResource(String name, IPosition position, IPropertyMap properties, IContent content, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException;

  
  /**
   * The method creates a child resource in this collection. If a resource or collection with the same name already exist in this collection a NonUniqueResourceException
   * is thrown. 
   * 
   * @param name		The name of the child resource.
   * @param lockProperties Use createResource with the data that will be used to lock it. The newly created resource has the same name but a different RID.
   * The Resource is locked with the given username/scope/depth/timeout.
   * @return information about the lock. The LockProperties ILockInfo#getLockToken() is also done.
   * @exception  ResourceException      if an error occurs.
   * @exception NotSupportedException   if the resource does not support this operation.
   * @exception AccessDeniedException   if due to the lock not enough permissions to create the resource are granted.
   * 
   * @see #createResource(String, IPosition, IPropertyMap, IContent)
   */  
  public ILockInfo createResource(String name, ILockProperties lockProperties) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a new link in this collection.
   * @param name the new name.
   * @param targetURL a URL, which is the target of the link.
   * @param linkType the type describing the linktype.
   * @param properties assigns given properties to the newly created childResource
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException      if the user is not granted to change the collection.
   * @see #createLink(String, URL, LinkType, IPropertyMap, boolean)
   */
  public IResource createLink(String name, URL targetURL, LinkType linkType, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a new link in this collection.
   * @param name the new name.
   * @param targetURL a URL, which is the target of the link.
   * @param linkType the linktype.
   * @param position where the resource is located. If set to null, it will be positioned to the end.
   * @param properties the proeprties to set, may be <code>null</code>
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException      if the user is not granted to change the collection.
   * @see #createLink(String, URL, LinkType, IPosition, IPropertyMap, boolean)
   */
  public IResource createLink(String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a new link in this collection.
   * @param    name            the new name.
   * @param targetURL          a URL, which is the target of the link.
   * @param linkType           the type describing the linktype.
   * @param properties         assigns given properties to the newly created childResource
   * @param ignorePropertyFailures   If this flag is set, all errors regarding an property assignement will be ignored.
   * @return                   the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException      if the user is not granted to create a new resource in this collection.
   * @see #createLink(String, URL, LinkType, IPropertyMap)
   */
  public IResource createLink(String name, URL targetURL, LinkType linkType, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException;

  /**
   * Creates a new link in this collection.
   * @param    name            the new name
   * @param targetURL          a URL, which is the target of the link.
   * @param linkType           the type describing the linktype.
   * @param position           where the link is located. If position.name is set, this name is used instead of the parameter.
   * @param properties         assigns given properties to the newly created childResource
   * @param ignorePropertyFailures   If this flag is set, all errors regarding an property assignement will be ignored.
   * @return                   the created resource.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      the use of properties or access modes is not supported for this repository or resource encoding.
   * @exception AccessDeniedException      if the user is not granted to create a new resource in this collection.
   * @see #createLink(String, URL, LinkType, IPropertyMap)
   */
  public IResource createLink(String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException;

  
  /**
   * Similar to getChildren() returns the list of children, but does not resolve links, i.e. 
   * for links the link resource itself is returned instead of the resource the link points to. 
   * All resources marked as deleted are omitted.
   * 
   * @return the list of all children, links not resolved.
   * @exception  ResourceException     if an error occurs.
   * @exception NotSupportedException      if the resource does not support the use of properties or the use set in the content
   * @exception AccessDeniedException      if due to the lock not enough permissions to set the properties are granted.
   * 
   */
  public IResourceList getChildrenWithoutLinkMapping() throws ResourceException, NotSupportedException, AccessDeniedException;
}
