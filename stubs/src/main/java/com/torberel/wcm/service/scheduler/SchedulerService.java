// Stand-in for the runtime's scheduler service (the server runtime is not part of this code base):
// keeps the scheduler entries in memory; runEntry runs an entry's task on the caller's thread.
package com.torberel.wcm.service.scheduler;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.service.landscape.ISystemList;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SchedulerService extends AbstractService implements ISchedulerService
{
    private final Map entries = new HashMap();

    public synchronized ISchedulerEntry getSchedulerEntry(String id) throws WcmException
    {
        return (ISchedulerEntry) entries.get(id);
    }

    public synchronized ISchedulerEntry createSchedulerEntry(String id, int priority, ISchedulerTask task, ISchedulerTimeTable timeTable, ISystemList systems, Properties properties) throws WcmException
    {
        if (entries.containsKey(id))
        {
            throw new WcmException("scheduler entry " + id + " exists");
        }
        Entry entry = new Entry(id, priority, task, timeTable, systems, properties);
        entries.put(id, entry);
        return entry;
    }

    public synchronized void updateSchedulerEntry(ISchedulerEntry entry) throws WcmException
    {
        if (!entries.containsKey(entry.getID()))
        {
            throw new WcmException("no scheduler entry " + entry.getID());
        }
        entries.put(entry.getID(), entry);
    }

    public synchronized void deleteSchedulerEntry(ISchedulerEntry entry) throws WcmException
    {
        entries.remove(entry.getID());
    }

    /** Runs the task of the entry with this id now. */
    public void runEntry(String id) throws WcmException
    {
        ISchedulerEntry entry = getSchedulerEntry(id);
        if (entry == null)
        {
            throw new WcmException("no scheduler entry " + id);
        }
        entry.getTask().run(entry);
    }

    private static class Entry implements ISchedulerEntry
    {
        private final String id;
        private final int priority;
        private final ISchedulerTask task;
        private ISchedulerTimeTable timeTable;
        private final ISystemList systems;
        private final Properties properties;

        Entry(String id, int priority, ISchedulerTask task, ISchedulerTimeTable timeTable, ISystemList systems, Properties properties)
        {
            this.id = id;
            this.priority = priority;
            this.task = task;
            this.timeTable = timeTable;
            this.systems = systems;
            this.properties = properties == null ? new Properties() : (Properties) properties.clone();
        }

        public String getID()
        {
            return id;
        }

        public int getPriority()
        {
            return priority;
        }

        public ISchedulerTask getTask()
        {
            return task;
        }

        public ISchedulerTimeTable getTimeTable()
        {
            return timeTable;
        }

        public void setTimeTable(ISchedulerTimeTable timeTable)
        {
            this.timeTable = timeTable;
        }

        public ISystemList getSystemList()
        {
            return systems;
        }

        public Properties getProperties()
        {
            return properties;
        }
    }
}
