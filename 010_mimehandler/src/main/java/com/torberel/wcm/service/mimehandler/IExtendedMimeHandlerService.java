/*
 * Declares extra lookups that resolve a name, RID or resource to an extension-specific mime entry,
 * and one that lists all such entries; each lookup may throw WcmException.
 */
package com.torberel.wcm.service.mimehandler;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.util.uri.RID;

public abstract interface IExtendedMimeHandlerService
  extends IMimeHandlerService
{
  public abstract IMime getExtensionSpecific(String name)
    throws WcmException;
  
  public abstract IMime getExtensionSpecific(RID rid)
    throws WcmException;
  
  public abstract IMime getExtensionSpecific(IResource resource)
    throws WcmException;
  
  public abstract IMime[] getExtensionSpecificMimetypes()
    throws WcmException;
}
