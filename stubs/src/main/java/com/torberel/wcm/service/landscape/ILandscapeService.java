// Stand-in for the runtime's landscape service (the server runtime is not part of this code base):
// the systems of the landscape, their properties and credentials, and whether this is a cluster.
package com.torberel.wcm.service.landscape;

import com.torberel.wcm.service.IService;

public interface ILandscapeService extends IService
{
    public ISystemFactory getSystemFactory();

    public boolean isClusterInstallation();

    /**
     * How long (ms) cluster nodes may cache values that another node can change.
     */
    public long getClusterCachingTimeout();
}
