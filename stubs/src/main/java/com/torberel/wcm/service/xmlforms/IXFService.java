// Stand-in for the XML Forms runtime service interface (the runtime is not part of this code
// base): the member the XML Forms Builder calls after generating a project.
package com.torberel.wcm.service.xmlforms;

import com.torberel.wcm.service.IService;

public interface IXFService extends IService
{
    /** Drops what the service keeps of the named project, so its new files are read anew. */
    void invalidateProjects(String projectName);
}
