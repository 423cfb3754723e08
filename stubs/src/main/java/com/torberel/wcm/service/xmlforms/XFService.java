// Stand-in for the XML Forms runtime service (the runtime is not part of this code base).
// Registered as "XMLFormsService" in com/torberel/wcm/service/services.properties. The forms
// runtime stand-in (the preview, list and edit servlets) keeps the stylesheets it compiled per
// project here; invalidateProjects drops those of a project after it was generated anew.
package com.torberel.wcm.service.xmlforms;

import com.torberel.wcm.service.AbstractService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XFService extends AbstractService implements IXFService
{
    /** project name + "/" + file name -> compiled stylesheet (javax.xml.transform.Templates) */
    private final Map cache = new HashMap();

    public synchronized Object getCached(String projectName, String name)
    {
        return cache.get(projectName + "/" + name);
    }

    public synchronized void putCached(String projectName, String name, Object value)
    {
        cache.put(projectName + "/" + name, value);
    }

    public synchronized void invalidateProjects(String projectName)
    {
        for (Iterator it = cache.keySet().iterator(); it.hasNext();)
        {
            if (((String) it.next()).startsWith(projectName + "/")) it.remove();
        }
    }
}
