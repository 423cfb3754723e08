// Stand-in for the event broker of a repository manager of the repository runtime (the server
// runtime is not part of this code base): the project's EventBroker, per manager.
package com.torberel.wcm.repository.runtime;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.manager.IResourceEventBroker;
import com.torberel.wcm.repository.manager.SerializedResourceEventTemplate;
import com.torberel.wcm.util.events.EventBroker;
import com.torberel.wcm.util.events.IEventList;
import com.torberel.wcm.util.events.IEventMapper;
import com.torberel.wcm.util.events.IEventReceiver;

public class ResourceEventBroker extends EventBroker implements IResourceEventBroker
{
    /** A manager sends the same events for all of its resources. */
    public IEventList getEvents(IResource resource)
    {
        return getEvents();
    }

    /** The managers of this runtime send every event. */
    public boolean mustSendResourceEventType(int type)
    {
        return true;
    }

    public void registerForSerializedResourceEvents(IEventReceiver receiver, SerializedResourceEventTemplate template,
            IEventMapper mapping) throws WcmException
    {
        throw new UnsupportedOperationException();
    }
}
