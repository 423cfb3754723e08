package com.torberel.wcm.repository;

import com.torberel.wcm.util.uri.IUri;

import java.util.Map;

/**
 * The ICollectionVersionResource is a form of a direct access to the live resource, as it is accessed with GET.
 * It is autocheckedout on access.
 *
 */
public interface ICollectionVersionResource {

/**
 * Returns a java.util.Map containing (String, URI ) pairs which name the currently visible bindings based 
 * on this collection live resource.
 * @return a Map containing binding names and bindings
 * @throws ResourceException if an error occurs
*/ 
public Map getVersionControlledBindingSet() throws ResourceException;

/**
 * Returns a IUri describing the ordering of children of this vesion controlled collection
 * @return the orderinType as IUri
 * @throws ResourceException if an error occurs
*/ 
public IUri getOrderingType() throws ResourceException;

}
