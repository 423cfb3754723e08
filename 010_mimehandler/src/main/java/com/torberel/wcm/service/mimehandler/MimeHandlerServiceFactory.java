/*
 * Static access point that fetches the service registered as "MimeHandlerService" from the shared
 * ServiceFactory and casts it to the extended interface.
 */
package com.torberel.wcm.service.mimehandler;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.ServiceFactory;

public final class MimeHandlerServiceFactory
{
  private MimeHandlerServiceFactory() {}
  
  public static IExtendedMimeHandlerService getInstance()
    throws WcmException
  {
    return (IExtendedMimeHandlerService)ServiceFactory.getInstance().getService("MimeHandlerService");
  }
}
