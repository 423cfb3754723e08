// Stand-in for the runtime's task queue service (the server runtime is not part of this code base):
// a unit of work put in the task queue and run by its reader.
package com.torberel.wcm.service.taskqueue;

import com.torberel.wcm.WcmException;

public interface ITask
{
    public void execute() throws WcmException;
}
