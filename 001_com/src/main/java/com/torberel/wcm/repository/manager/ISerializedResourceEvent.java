package com.torberel.wcm.repository.manager;

import com.torberel.wcm.util.events.IEvent;
import com.torberel.wcm.util.uri.RID;

/**
 * The stored form of a resource event: the RID instead of the resource handle.
 */
public interface ISerializedResourceEvent extends IEvent
{
  public RID getRID();

  public long getSendTime();

  public String getSubClassName();

  public long getAutoID();

  public boolean getCollectionFlag();
}
