package com.torberel.wcm.repository.manager;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.util.events.IEvent;

/**
 * An event about a resource; the type codes are those of {@link ResourceEvent}.
 */
public interface IResourceEvent extends IEvent
{
  public IResource getResource();

  public IResourceContext getResourceContext();

  public String getClientId();

  public String getUniqueId();

  public String getCorrelationId();

  public Object getReceiverProperty(String name);

  public void setReceiverProperty(String name, Object value);
}
