/*
 * Describes a content filter that also extends IVaryingContent and identifies its resource by RID
 * rather than URI. It also exposes the resource and the repository manager.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IVaryingContent;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;

public interface IContentFilter2 extends IFilter, IContent, IVaryingContent
{
	public IResource getResource() throws WcmException;
	
    public RID getRID() throws WcmException;
    
    public IRepositoryManager getRepositoryManager() throws WcmException;
}
