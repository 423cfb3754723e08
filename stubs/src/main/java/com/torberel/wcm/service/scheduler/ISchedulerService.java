// Stand-in for the runtime's scheduler service (the server runtime is not part of this code base):
// keeps the scheduler entries by id.
package com.torberel.wcm.service.scheduler;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.IService;
import com.torberel.wcm.service.landscape.ISystemList;

import java.util.Properties;

public interface ISchedulerService extends IService
{
    /** The entry with this id, null if there is none. */
    public ISchedulerEntry getSchedulerEntry(String id) throws WcmException;

    public ISchedulerEntry createSchedulerEntry(String id, int priority, ISchedulerTask task, ISchedulerTimeTable timeTable, ISystemList systems, Properties properties) throws WcmException;

    public void updateSchedulerEntry(ISchedulerEntry entry) throws WcmException;

    public void deleteSchedulerEntry(ISchedulerEntry entry) throws WcmException;
}
