// Stand-in for the runtime's scheduler service (the server runtime is not part of this code base):
// the times at which a scheduler entry runs.
package com.torberel.wcm.service.scheduler;

public interface ISchedulerTimeTable
{
    /** An independent copy of this time table. */
    public ISchedulerTimeTable copy();
}
