package com.torberel.wcm.repository.service.appproperties;

import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.RID;

/**
 * The application property of one name for several resources, keyed by RID.
 */
public interface IResourceAppPropertyMap
{
  public boolean containsProperty(RID rid);

  public IAppProperty get(RID rid);

  public IRidSet keySet();
}
