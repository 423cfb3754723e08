// Stand-in for the runtime's application log service (the server runtime is not part of this code
// base): keeps the last entries (configuration attribute "size", default 1000) in memory and
// writes each to the trace.
package com.torberel.wcm.service.applog;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.util.uri.URI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppLogService extends AbstractService implements IAppLogService, IAppLog
{
    private static Location log = Location.getLocation(AppLogService.class);

    private final LinkedList entries = new LinkedList();
    private int size = 1000;

    protected void startUp() throws WcmException
    {
        if (config != null)
        {
            size = Integer.parseInt(config.getAttribute("size", String.valueOf(size)));
        }
    }

    public IAppLog getAppLog()
    {
        return this;
    }

    public void log(int level, String service, String message)
    {
        add(level + " " + service + " " + message);
    }

    public void log(int level, String service, String message, URI uri)
    {
        add(level + " " + service + " " + message + " " + uri);
    }

    private synchronized void add(String entry)
    {
        log.infoT("log()", entry);
        entries.addLast(entry);
        while (entries.size() > size)
        {
            entries.removeFirst();
        }
    }

    public synchronized List getEntries()
    {
        return new ArrayList(entries);
    }
}
