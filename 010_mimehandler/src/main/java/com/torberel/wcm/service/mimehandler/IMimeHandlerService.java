/*
 * Maps names, RIDs, URIs and resources to mime entries and mimetype strings, and back from a
 * mimetype to its extensions. The IMime-returning lookups declare WcmException. The string helpers
 * for extensions, mimetypes, images and descriptions declare no checked exception. Descriptions
 * can be requested with or without a Locale.
 */
package com.torberel.wcm.service.mimehandler;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.util.Locale;

public abstract interface IMimeHandlerService
  extends IService
{
  /**
   * Registry key for this service; MimeHandlerServiceFactory looks the service up by this same
   * string, so the two must stay equal.
   */
  public static final String MIMEHANDLER_SERVICE = "MimeHandlerService";
  
  public abstract IMime get(String name)
    throws WcmException;
  
  public abstract IMime getMime(String mimetype)
    throws WcmException;
  
  public abstract IMime get(RID rid)
    throws WcmException;
  
  public abstract IMime get(IResource resource)
    throws WcmException;
  
  public abstract IMime[] getMimetypes()
    throws WcmException;
  
  public abstract String[] getExtensionsForMimetype(String mimetype);
  
  public abstract String getMimetypeForExtension(String extension);
  
  public abstract String getMimetypeForURI(URI uri);
  
  public abstract String getMimetypeForRid(RID rid);
  
  public abstract String getImage(String name);
  
  public abstract String getImage(IResource resource);
  
  public abstract String getImagePath(String name);
  
  public abstract String getImagePath(IResource resource);
  
  public abstract String getDescription(String name);
  
  public abstract String getDescription(String name, Locale locale);
}
