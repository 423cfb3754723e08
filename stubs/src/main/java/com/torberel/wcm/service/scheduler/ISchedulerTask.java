// Stand-in for the runtime's scheduler service (the server runtime is not part of this code base):
// the work a scheduler entry does when it runs.
package com.torberel.wcm.service.scheduler;

import com.torberel.wcm.WcmException;

public interface ISchedulerTask
{
    public void run(ISchedulerEntry entry) throws WcmException;
}
