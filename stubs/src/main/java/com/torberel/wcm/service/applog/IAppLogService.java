// Stand-in for the runtime's application log service (the server runtime is not part of this code
// base): hands out the application log.
package com.torberel.wcm.service.applog;

import com.torberel.wcm.service.IService;

public interface IAppLogService extends IService
{
    public IAppLog getAppLog();
}
