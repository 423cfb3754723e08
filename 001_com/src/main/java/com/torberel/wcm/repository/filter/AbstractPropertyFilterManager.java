/*
 * Provides the base for property filter managers, which report the PROPERTY type. At start,
 * changeSystemProperties checks the priority, compiles the optional path and extension patterns,
 * and reads the resource type and manager list. It registers them through callUpdateFilter and
 * reports every failure as a ConfigurationException.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.enums.FilterType;
import com.torberel.wcm.util.regex.PathPatternMatcher;
import com.torberel.wcm.util.regex.PatternSyntaxException;

import java.util.ArrayList;
import java.util.Properties;

public abstract class AbstractPropertyFilterManager extends AbstractFilterManager implements IPropertyFilterManager
{
	/**
	 * Stores the given reference as is, without the clone and the "name" lookup done by the base
	 * constructor. The id therefore comes only from configure.
	 */
	protected AbstractPropertyFilterManager(Properties properties)
    {
		super();
		this.properties = properties;
    }

	public AbstractPropertyFilterManager()
    {
		super();
    }

	public final FilterType getType()
	{
		return FilterType.PROPERTY;
	}
	
	/**
	 * Returns null by default; it is public and not final, so subclasses can override it.
	 */
	public IPropertyNameList getFilteredPropertyNamesForRead()
	{
		return null;
	}
	
	
    protected final void changeSystemProperties(IConfiguration newConfig) throws ConfigurationException
   {
       String location = newConfig.getLocation();
       String priority;
       Integer prio = null;
       priority = newConfig.getAttribute(CFG.FILTERMGR_PRIORITY, null);
       // A missing or empty priority gives 99 and "10" gives 10. Text such as "high" or " 5" fails
       // to parse. Values below 0 or above 99 are rejected below.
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
               // This call always throws, so prio is never null at the range checks.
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
       PathPatternMatcher mimePattern = null;
       PathPatternMatcher extPattern = null;
       PathPatternMatcher pathPattern = null;
       String resourceType = null;
       try
       {
           // check path pattern expression
           String pattern = newConfig.getAttribute(CFG.FILTERMGR_PATH, null);
           // A missing or empty path leaves the pattern null. A syntax error becomes a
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
       try
       {
           // check extension pattern expression
           String pattern = newConfig.getAttribute(CFG.FILTERMGR_EXTENSIONS, null);
           // Extensions are compiled with the same PathPatternMatcher as paths. A syntax error
           // names the extensions property.
           if (pattern != null && pattern.length() > 0)
           {
               extPattern = new PathPatternMatcher(pattern);
           }
       }
       catch (PatternSyntaxException ex)
       {
           throwConfigurationException("Error in pattern expression: " + ex.getMessage(), location, CFG.FILTERMGR_EXTENSIONS);
       }

       // no mime patterns so far
       String resTypePattern = newConfig.getAttribute(CFG.FILTERMGR_RESOURCETYPE, resourceType);
       resourceType = resTypePattern;
       ArrayList managerIDs = null;
       String managers = newConfig.getAttribute(CFG.FILTERMGR_REPMGRS, null);
       // A missing or blank list gives an empty list. Otherwise "a,b" gives [a, b].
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
                   mimePattern, // mime
                   extPattern, // ext
                   pathPattern, // path
                   resourceType, // resource type
                   managerIDs, // managerids
                   0 // area
           );
       }
       catch (Exception ex)
       {
           // The ConfigurationException keeps only the class name and message of the underlying
           // failure.
           throw new ConfigurationException("Exception updating filter properties: " + ex.getClass().getName() + ": "
                   + ex.getMessage());
       }
   }
	
}
