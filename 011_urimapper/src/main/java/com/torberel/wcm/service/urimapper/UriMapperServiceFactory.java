/*
 * Static access point for the URI mapper service, plus one GUID repository prefix shared by the
 * whole class.
 */
package com.torberel.wcm.service.urimapper;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.ServiceFactory;

public final class UriMapperServiceFactory
{

  /**
   * Null until first registered; afterwards only an equal prefix may be registered again.
   */
  private static String guidPrefix = null;

  private UriMapperServiceFactory()
  {}

  public static IUriMapperService getInstance() throws WcmException
  {
    // The cast throws ClassCastException if the registered service does not implement
    // IUriMapperService.
    return (IUriMapperService) ServiceFactory.getInstance().getService(IUriMapperService.SERVICE_ID);
  }

  public static void registerGuidRepositoryPrefix(String prefix)
  {
    if (prefix == null)
    {
      throw new RuntimeException("Can not register null prefix for GUID repository manager!");
    }
    else if (guidPrefix != null && guidPrefix.equals(prefix) == false)
    {
      throw new RuntimeException("Can not register more than one prefix for GUID repository manager (Already registered prefix was "+guidPrefix+", new prefix should be "+prefix+")!");
    }
    else
    {
      guidPrefix = prefix;
    }
  }

  public static String getGuidRepositoryPrefix()
  {
    return guidPrefix;
  }

}
