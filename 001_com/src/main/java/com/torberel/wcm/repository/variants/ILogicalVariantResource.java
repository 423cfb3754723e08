package com.torberel.wcm.repository.variants;

import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.content.IContent;

import java.util.List;

/**
 * declares operations on logical variant resources
 * 
 */
public interface ILogicalVariantResource {
    
    /**
     * gets the physical resource that 
     * matches the current variant context
     * @return the matching physical resource
     * @throws InvalidVariantContextException if the set context is invalid
     */
    IResource getPhysicalResource() throws ResourceException;
    

    /**
     * creates a physical resource matching the current variant context
     * when creating a physical resource for a given context,
     * all appropriate invariant properties are also inherited
     * to the physical resource that was created (if not explicitly set).
     * @param content the content of physical resource. can be:
     * 		  null - for container resources,
     * 		  empty - for empty content resources,
     * 		  not empty - for normal content resources
     * @param properties the physical resource properties to set
     * @param cascade flag indicating whether the following actions should 
     * be done:
     * 		  if true - the current invariant properties of logical resource 
     * 		  will also be inherited to the created physical resource
     * @return the created physical resource
     * @throws PhysicalResourceAlreadyExistsException if a physical resource 
     * of the same type (container, empty or content) already exists for the
     * current context
     * @throws InvalidVariantContextException if the set context is invalid
     */
    IResource createPhysicalResource(IContent content,
									 IPropertyMap properties,
									 boolean cascade)
    									throws 	ResourceException,
												InvalidVariantContextException;
    
    
    /**
     * finds physical resources owned by the logical resource
     * @param filter the search filter
     * @return the resources list matching the search filter
     */
    IResourceList findPhysicalResources(IPropertyMap filter)
    									throws	ResourceException;
    
    
    /**
     * navigates to physical resources owned by the logical resource
     * (if existing)
     * @param names names of properties
     * @return properties list representing the navigated and fetched
     * physical resources
     * @throws ResourceException 
     */
    IPropertyMap getInvariantProperties(IPropertyNameList names)
    										throws ResourceException;
    															 
    
    /**
     * gets value of a specified invariant property of 
     * a resource for the current context
     * @param name the name of the property
     * @return the property,
     * or null if the property does not exist for current context
     * @throws InvalidVariantContextException if the current context is invalid
     */
    IProperty getInvariantProperty(IPropertyName name)
    								throws	ResourceException;
    
    
    /**
     * sets an invariant property.
     * property values equal to null will be ignored
     * @param property reference to the property to set
     * @throws InvalidVariantContextException if the set context is invalid
     */
    void setInvariantProperty(IProperty property)
    								throws	ResourceException;
    
    
    /**
     * overwrites the invariant set of this resource
     * @param properties set of properties to set as
     * invariant
     * @throws ResourceException 
     */
    void updateInvariantProperties(List properties)
    								throws ResourceException;
    								
    
    /**
     * sets an invariant property to NULL,
     * making it inherit values on all physical resources
     * @param name name of property to delete
     * @throws InvalidVariantContextException if the set context is invalid
     */
    void deleteInvariantProperty(IPropertyName name)
    								throws	ResourceException;
    
    
}
