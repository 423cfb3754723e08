// Stand-in for the repository runtime's filter registration record (the server runtime is not part
// of this code base): the system properties a filter manager pushes to CmRegistry.updateFilter.
package com.torberel.wcm.repository.runtime;

import com.torberel.wcm.util.regex.PathPatternMatcher;

import java.util.ArrayList;

public class CmFilterProperties
{
    private final Integer priority;
    private final String prefix;
    private final PathPatternMatcher mimePattern;
    private final PathPatternMatcher extensionPattern;
    private final PathPatternMatcher pathPattern;
    private final PathPatternMatcher cclistPattern;
    private final ArrayList managerIDs;
    private final int type;

    public CmFilterProperties(Integer priority, String prefix, PathPatternMatcher mimePattern,
            PathPatternMatcher extensionPattern, PathPatternMatcher pathPattern, PathPatternMatcher cclistPattern,
            ArrayList managerIDs, int type)
    {
        this.priority = priority;
        this.prefix = prefix;
        this.mimePattern = mimePattern;
        this.extensionPattern = extensionPattern;
        this.pathPattern = pathPattern;
        this.cclistPattern = cclistPattern;
        this.managerIDs = managerIDs;
        this.type = type;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public ArrayList getManagerIDs()
    {
        return managerIDs;
    }

    public int getType()
    {
        return type;
    }

    public String toString()
    {
        return "priority=" + priority + ", prefix=" + prefix + ", managers=" + managerIDs + ", type=" + type;
    }
}
