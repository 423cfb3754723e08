package com.torberel.wcm.repository.manager;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.util.events.IEventBroker;
import com.torberel.wcm.util.events.IEventList;
import com.torberel.wcm.util.events.IEventMapper;
import com.torberel.wcm.util.events.IEventReceiver;

/**
 * The event broker of a repository manager, for resource events.
 */
public interface IResourceEventBroker extends IEventBroker
{
  /**
   * The events held for the given resource.
   */
  public IEventList getEvents(IResource resource);

  /**
   * Whether some receiver is registered for events of this type, so they must be sent.
   */
  public boolean mustSendResourceEventType(int type);

  public void registerForSerializedResourceEvents(IEventReceiver receiver, SerializedResourceEventTemplate template, IEventMapper mapping) throws WcmException;
}
