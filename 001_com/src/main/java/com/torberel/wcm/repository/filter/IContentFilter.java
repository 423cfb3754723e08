/*
 * Describes a filter over content that also exposes its resource, URI and repository manager. Each
 * accessor may throw WcmException.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.URI;

public interface IContentFilter extends IFilter, IContent
{
	public IResource getResource() throws WcmException;
    public URI getURI() throws WcmException;  
    
    public IRepositoryManager getRepositoryManager() throws WcmException;
}
