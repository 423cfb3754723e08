package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;

/**
 * The IExtendedCollection provides methods provided to the client for generic and specialized interaction with the resource.
 * But only some methods are available if the resorce allows to use them.
 */
public interface IExtendedCollection {

  /**
   * Creates an external location link on a resource.<br>
   * Operation is allowed on immutable Resources.
   * @param name the name of the link.
   * @param targetReference  URIReference where to point to
   * @param permanent  if the link ist permanent
   * @param position position of the link inside its parent. If the position and its name are empty, the link is created at the end of it parent.
   * The position.offset has no effect.
   * @param props assigns given properties to the newly created BindingResource
   * @param overwrite overwrites any existing resource.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   */
  public IResource createExternalLink(String name, IUriReference targetReference, boolean permanent, IPosition position, IPropertyMap props, boolean overwrite) throws ResourceException;

  /**
   * Creates an external location link on a resource.
   * Operation is allowed on immutable Resources.
   * @param name the name of the link.
   * @param targetUri  the target URI.
   * @param permanent  if the link ist permanent
   * @param position position of the link inside its parent. If the position and its name are empty, the link is created at the end of it parent.
   * The position.offset has no effect.
   * @param props assigns given properties to the newly created BindingResource
   * @param overwrite overwrites any existing resource.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   */
  public IResource createExternalLink(String name, IUri targetUri, boolean permanent, IPosition position, IPropertyMap props, boolean overwrite) throws ResourceException;


  /**
   * Creates an internal dynamic location link on a resource.
   * Operation is allowed on immutable Resources.
   * @param name the name of the link.
   * @param targetLocation  the target RID.
   * @param position position of the link inside its parent. If the position and its name are empty, the link is created at the end of it parent.
   * The position.offset has no effect.
   * @param props assigns given properties to the newly created BindingResource
   * @param overwrite overwrites any existing resource.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   */
  public IResource createInternalDynamicLink(String name, RID targetLocation, IPosition position, IPropertyMap props, boolean overwrite) throws ResourceException;

  /**
   * Creates an internal static location link on a resource.
   * Operation is allowed on immutable Resources.
   * @param name the name of the link.
   * @param targetLocation  the target RID.
   * @param permanent if the binding is permanent
   * @param position position of the link inside its parent. If the position and its name are empty, the link is created at the end of it parent.
   * The position.offset has no effect.
   * @param props assigns given properties to the newly created BindingResource
   * @param overwrite overwrites any existing resource.
   * @return the created resource.
   * @exception  ResourceException     if an error occurs.
   */
  public IResource createInternalStaticLink(String name, RID targetLocation, boolean permanent, IPosition position, IPropertyMap props, boolean overwrite) throws ResourceException;
  
  /** 
   * The createWorkspace interface is intended to create a workspace, if the collction is allowed to create one.
   * @param workspaceName new name of the workspace.
   * @param position position of the link inside its parent. If the position and its name are empty, the link is created at the end of it parent.
   * The position.offset has no effect.
   * @return workspace resource, resource representating the workspace.
   * @exception  ResourceException      if an error occurs.
   * @exception  NotSupportedException  if the resource type does not support the feature.
   */
  public ICollection createWorkspace(String workspaceName, IPosition position ) throws ResourceException, NotSupportedException;
  
  /** The createVersionControlledResource method is intend to create a version-controlled resource from a non version-controlled resource.
   * @param resourceId the resourceId.
   * @param newName the new name.
   * @param position position of the resource. If the position is set to null, the resource is placed at the end with its current name. 
   * @return resource, resource representation as a version-controlled resource.
   * @exception  ResourceException      if an error occurs.
   * @exception NotSupportedException     in the case the resource does not support the method.
   */
  public IResource createVersionControlledResource(RID resourceId, String newName, IPosition position) throws ResourceException, NotSupportedException;

  /**
   * Returns a list of children (bindings will be resolved). 
   * 
   * @param withHidden   whether hidden resources are returned.
   * @param withChildren whether children are returned.
   * @param withLinks    whether links are returned.
   * @return the list of children
   * @exception ResourceException  if an error occurs.
   * @exception AccessDeniedException
   */
  public IResourceList getChildren(Boolean withHidden, Boolean withChildren, Boolean withLinks) throws ResourceException, AccessDeniedException;

}
