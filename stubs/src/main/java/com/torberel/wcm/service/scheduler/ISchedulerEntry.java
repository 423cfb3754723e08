// Stand-in for the runtime's scheduler service (the server runtime is not part of this code base):
// one scheduled task with its time table, the systems it runs on and its properties.
package com.torberel.wcm.service.scheduler;

import com.torberel.wcm.service.landscape.ISystemList;

import java.util.Properties;

public interface ISchedulerEntry
{
    public String getID();

    public int getPriority();

    public ISchedulerTask getTask();

    public ISchedulerTimeTable getTimeTable();

    public void setTimeTable(ISchedulerTimeTable timeTable);

    public ISystemList getSystemList();

    public Properties getProperties();
}
