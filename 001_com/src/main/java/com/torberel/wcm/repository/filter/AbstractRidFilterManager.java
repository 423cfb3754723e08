/*
 * Provides the base for RID filter managers, which report the URI type just as URI managers do. At
 * start, changeSystemProperties checks the priority and reads the optional prefix and the manager
 * list. It registers them through callUpdateFilter without any patterns or resource type, and
 * reports failures as ConfigurationException.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.enums.FilterType;

import java.util.ArrayList;

public abstract class AbstractRidFilterManager extends AbstractFilterManager implements IRidFilterManager
{
	
	public final FilterType getType()
	{
		return FilterType.URI;
	}

	
	 protected final void changeSystemProperties(IConfiguration newConfig) throws ConfigurationException
	    {
	        String location = newConfig.getLocation();
	        // The prefix is passed on as is, with no checking. It is null when absent.
	        String prefix = newConfig.getAttribute(CFG.PROPERTY_PREFIX, null);
	        String priority;
	        Integer prio = null;
	        priority = newConfig.getAttribute(CFG.FILTERMGR_PRIORITY, null);
	        // A missing or empty priority gives 99, and numbers outside 0 to 99 are rejected. The
	        // calls to throwConfigurationException always throw, so prio is non-null afterwards.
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
	        ArrayList managerIDs = null;
	        String managers = newConfig.getAttribute(CFG.FILTERMGR_REPMGRS, null);
	        // A missing or blank list gives an empty list. Otherwise "x, y" gives [x, y].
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
	            callUpdateFilter(getID(), prio, prefix, null, // mime
	                    null, // ext
	                    null, // path
	                    null, // resource type
	                    managerIDs, // managerids
	                    0 // area
	            );
	        }
	        catch (Exception ex)
	        {
	            // Any failure during registration is reported as a ConfigurationException built
	            // from the class name and message.
	            throw new ConfigurationException("Exception updating filter properties: " + ex.getClass().getName() + ": "
	                    + ex.getMessage());
	        }
	    }
	
}
