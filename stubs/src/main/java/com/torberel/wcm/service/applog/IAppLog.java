// Stand-in for the runtime's application log service (the server runtime is not part of this code
// base): messages of the applications for their administrators, by level, service and resource.
package com.torberel.wcm.service.applog;

import com.torberel.wcm.util.uri.URI;

import java.util.List;

public interface IAppLog
{
    public void log(int level, String service, String message);

    public void log(int level, String service, String message, URI uri);

    /** The entries logged so far, oldest first, each "level service message [uri]". */
    public List getEntries();
}
