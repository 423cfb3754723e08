/*
 * Provides the base for namespace filter managers, which report the NAMESPACE type. At start,
 * changeSystemProperties checks the priority, compiles the optional path pattern and splits the
 * manager list. It then passes these to callUpdateFilter with no prefix, mime, extension or
 * resource type. Every failure, including a reflection failure, reaches start as a
 * ConfigurationException.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.enums.FilterType;
import com.torberel.wcm.util.regex.PathPatternMatcher;
import com.torberel.wcm.util.regex.PatternSyntaxException;

import java.util.ArrayList;
import java.util.Properties;

public abstract class AbstractNamespaceFilterManager extends AbstractFilterManager implements INamespaceFilterManager
{
	public AbstractNamespaceFilterManager()
    {
		super();
    }
    
    protected AbstractNamespaceFilterManager(Properties properties)
    {
		// Delegates to the base constructor, which clones the Properties and reads the id from
		// "name".
		super(properties);
    }

	public final FilterType getType()
	{
		return FilterType.NAMESPACE;
	}
    
    
    protected final void changeSystemProperties(IConfiguration newConfig) throws ConfigurationException
    {
        String location = newConfig.getLocation();
        String priority;
        Integer prio = null;
        priority = newConfig.getAttribute(CFG.FILTERMGR_PRIORITY, null);
        // A missing or empty priority gives 99 and "42" gives 42. " 7" fails to parse because it
        // is not trimmed. "-3" and "120" parse but are rejected by the range checks below.
        if (priority == null || priority.length() < 1)
        {
            prio = FILTER_PRIO.MAX;
        }
        else
        {
            try
            {
                prio = new Integer(Integer.parseInt(priority));
            }
            catch (NumberFormatException ex)
            {
                // This call always throws, so prio is never null when the range checks run.
                throwConfigurationException("filter " + getID() + ": priority is not a number.", location, CFG.FILTERMGR_PRIORITY);
            }
        }
        if (prio.compareTo(FILTER_PRIO.MIN) < 0)
        {
            throwConfigurationException("filter " + getID() + ": priority less than min.", location, CFG.FILTERMGR_PRIORITY);
        }
        if (prio.compareTo(FILTER_PRIO.MAX) > 0)
        {
            throwConfigurationException("filter " + getID() + ": priority greater than max.", location, CFG.FILTERMGR_PRIORITY);
        }
        PathPatternMatcher pathPattern = null;
        try
        {
            // check path pattern expression
            String pattern = newConfig.getAttribute(CFG.FILTERMGR_PATH, null);
            // A missing or empty path leaves the pattern null. Invalid syntax becomes a
            // ConfigurationException naming the path property.
            if (pattern != null && pattern.length() > 0)
            {
                pathPattern = new PathPatternMatcher(pattern);
            }
        }
        catch (PatternSyntaxException ex)
        {
            throwConfigurationException("Error in pattern expression: " + ex.getMessage(), location, CFG.FILTERMGR_PATH);
        }
        ArrayList managerIDs = null;
        String managers = newConfig.getAttribute(CFG.FILTERMGR_REPMGRS, null);
        // A missing or blank list gives an empty list rather than null. Otherwise "m1, m2" gives
        // [m1, m2].
        if (managers == null || managers.trim().length() <= 0)
        {
            managerIDs = new ArrayList();
        }
        else
        {
            managerIDs = parseValueList(managers, ",");
        }
        try
        {
            // change filter properties, for the moment just the default area is
            // supported.
            callUpdateFilter(getID(), prio, null, // prefix
                    null, // mime
                    null, // ext
                    pathPattern, // path
                    // no content types so far
                    null, // resource type
                    managerIDs, // managerids
                    0 // area
            );
        }
        catch (Exception ex)
        {
            // Reflection or registry failures keep only the exception's class name and message in
            // the new ConfigurationException.
            throw new ConfigurationException("Exception updating filter properties: " + ex.getClass().getName() + ": "
                    + ex.getMessage());
        }
    }
	
	
}
