/*
 * Turns a content filter's configuration into one filter update. changeSystemProperties reads the
 * priority, three optional patterns (path, extensions, mimetypes), a resource type and a
 * comma-separated manager list. It range-checks the priority against FILTER_PRIO and compiles each
 * pattern with PathPatternMatcher. It then hands everything to the inherited callUpdateFilter
 * under the ID from getID. Problems are reported through throwConfigurationException together with
 * the configuration's location and the name of the offending attribute, and getType pins the
 * filter type to CONTENT.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.enums.FilterType;
import com.torberel.wcm.util.regex.PathPatternMatcher;
import com.torberel.wcm.util.regex.PatternSyntaxException;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Abstract base class for content filter managers.
 * 
 * @see com.torberel.wcm.repository.filter.IContentFilterManager
 * 
 * 
 */

public abstract class AbstractContentFilterManager extends AbstractFilterManager implements IContentFilterManager
{
    /**
     * Default constructor is required for initialization.
     */
    public AbstractContentFilterManager()
    {
    }

    /**
     * Passes the given Properties straight to AbstractFilterManager; the public no-argument
     * constructor passes nothing.
     */
    protected AbstractContentFilterManager( Properties Props )
    {
        super( Props );
    }

    // ///////////////////////////////////////////////////////////////
    /**
     * get the type of the filter.
     * 
     * @return the type as FilterType variable
     */
    public final FilterType getType()
    {
        // Final, so no subclass can present itself as a property, namespace or URI filter.
        return FilterType.CONTENT;
    }

    /**
     * Reads priority, patterns, resource type and managers from the configuration and updates the filter.
     * 
     * @param newConfig
     *            the new configuration
     */
    final protected void changeSystemProperties( IConfiguration newConfig ) throws ConfigurationException
    {
        // Each pattern stays null when its attribute is missing or empty, and that null is what
        // callUpdateFilter receives.
        Integer prior = null;
        PathPatternMatcher mimetypePattern = null;
        PathPatternMatcher extensionPattern = null;
        PathPatternMatcher pathPattern = null;
        String resourceType = null;
        ArrayList managerIDs = null;

        // The location is read once so that every error below can point to the same configuration
        // source.
        String lc = newConfig.getLocation();
       	// get priority
        
    	String priority =  newConfig.getAttribute("priority",null);
    	// A missing or empty priority defaults to FILTER_PRIO.MAX. Non-numeric text, including
    	// surrounding spaces such as " 5", is rejected as a configuration error.
    	if( priority != null && priority.length() >= 1 )
    		try
    		{
    			prior = new Integer( Integer.parseInt( priority ) );
    		}
    		catch( NumberFormatException nfe )
    		{
    			throwConfigurationException( 	"filter " + getID() +
    				": priority is not a number.", lc , "priority" );
    		}
    	else
    		prior = FILTER_PRIO.MAX;
    	
    	// The check applies to the parsed value and to the default alike; the default
    	// FILTER_PRIO.MAX passes both bounds.
    	if( prior.compareTo( FILTER_PRIO.MIN ) < 0 )
    		throwConfigurationException( 	"filter " + getID() +
    				": priority less than min.", lc , "priority" );
    	if( prior.compareTo( FILTER_PRIO.MAX ) > 0 )
    		throwConfigurationException( 	"filter " + getID() +
			": priority greater than max.", lc , "priority" );
    
        try
        {
            // create path pattern
        	
        	
            String pathPatternStr = newConfig.getAttribute("path", null );
            // An empty string counts as absent, but a value of only spaces has length above zero
            // and is compiled as a pattern.
            if( pathPatternStr != null && pathPatternStr.length() > 0 )
            {
                pathPattern = new PathPatternMatcher( pathPatternStr );
            }
        }
        catch( PatternSyntaxException pse )
        {
            // The attribute name "path" goes with the message so that the error names the failing
            // setting.
            throwConfigurationException( "Error in pattern expression: " + pse.getMessage(), lc, "path" );
        }

        try
        {
            // create extension pattern
        	
            String extensionPatternStr = newConfig.getAttribute("extensions", null );
            if( extensionPatternStr != null && extensionPatternStr.length() > 0 )
            {
                extensionPattern = new PathPatternMatcher( extensionPatternStr );
            }
        }
        catch( PatternSyntaxException pse )
        {
            throwConfigurationException( "Error in pattern expression: " + pse.getMessage(), lc, "extensions" );
        }

        try
        {
            // create mimetype pattern
        	
            String mimetypePatternStr = newConfig.getAttribute("mimetypes", null );
            if( mimetypePatternStr != null && mimetypePatternStr.length() > 0 )
            {
                mimetypePattern = new PathPatternMatcher( mimetypePatternStr );
            }
        }
        catch( PatternSyntaxException pse )
        {
            throwConfigurationException( "Error in pattern expression: " + pse.getMessage(), lc, "mimetypes" );
        }

        // The resource type is passed on unchecked and is null when the attribute is missing.
        resourceType = newConfig.getAttribute( "resourcetype", null );
        String ms = newConfig.getAttribute("managers", null );
        // Unlike the patterns, the manager list is trimmed before the emptiness test, so a value
        // of only spaces gives an empty list. Callers therefore get an empty ArrayList, never
        // null.
        if( ms != null && ms.trim().length() > 0 )
            managerIDs = parseValueList( ms, "," );
        else
            managerIDs = new ArrayList();

        try
        {
            // The third argument is always null and the last always 0 in this method; only the
            // values read above vary.
            callUpdateFilter( getID(), prior, null, mimetypePattern, extensionPattern, pathPattern, resourceType,
                    managerIDs, 0 );
        }
        catch( Exception e )
        {
            // Any failure in the update is rewrapped with just its class name and message, so the
            // original exception is not attached.
            throw new ConfigurationException( "Exception updating filter properties: " +
                e.getClass().getName() + ": " + e.getMessage() );
        }
    }
}
