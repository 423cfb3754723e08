/*
 * Declares a CONTENT-type filter manager for the IContentFilterManager2 interface.
 * changeSystemProperties validates the configured priority, compiles the optional path, extension
 * and mimetype patterns, and collects the resource type and manager IDs. It passes them all in a
 * single callUpdateFilter call inherited from AbstractFilterManager. No constructor is declared,
 * so only the implicit no-argument one exists.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.IConfiguration;
import com.torberel.wcm.repository.enums.FilterType;
import com.torberel.wcm.util.regex.PathPatternMatcher;
import com.torberel.wcm.util.regex.PatternSyntaxException;

import java.util.ArrayList;

/**
 * Abstract base class for content filter managers.
 * 
 * @see com.torberel.wcm.repository.filter.IContentFilterManager2
 * 
 * 
 */

public abstract class AbstractContentFilterManager2 extends AbstractFilterManager implements IContentFilterManager2
{

    /**
     * get the type of the filter.
     * 
     * @return the type as FilterType variable
     */
    public final FilterType getType()
    {
        // Final, so every subclass reports the CONTENT filter type.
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
        // Null here means "not configured" for each pattern, and the nulls are forwarded
        // unchanged.
        Integer prior = null;
        PathPatternMatcher mimetypePattern = null;
        PathPatternMatcher extensionPattern = null;
        PathPatternMatcher pathPattern = null;
        String resourceType = null;
        ArrayList managerIDs = null;

        // Each configuration error below is tagged with this location and an attribute name.
        String lc = newConfig.getLocation();
       	// get priority
        
    	String priority =  newConfig.getAttribute("priority",null);
    	// Without a priority attribute, or with an empty one, FILTER_PRIO.MAX is used. Text
    	// parseInt cannot read, such as " 5" with its space, is a configuration error.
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
    	
    	// The bounds are FILTER_PRIO.MIN and FILTER_PRIO.MAX; a missing priority defaults to MAX
    	// and so always passes.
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
            // Only null and "" skip the pattern; whitespace is not trimmed here, so a value of
            // spaces is still compiled.
            if( pathPatternStr != null && pathPatternStr.length() > 0 )
            {
                pathPattern = new PathPatternMatcher( pathPatternStr );
            }
        }
        catch( PatternSyntaxException pse )
        {
            // A bad pattern is reported against the "path" attribute with the parser's own message
            // appended.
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
            // Same handling as for path, reported against "extensions".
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
            // Same handling again, reported against "mimetypes".
            throwConfigurationException( "Error in pattern expression: " + pse.getMessage(), lc, "mimetypes" );
        }

        // Passed through as read, null if the attribute is absent.
        resourceType = newConfig.getAttribute( "resourcetype", null );
        String ms = newConfig.getAttribute("managers", null );
        // A missing or blank manager value gives an empty list rather than null; otherwise
        // parseValueList splits the text on commas.
        if( ms != null && ms.trim().length() > 0 )
            managerIDs = parseValueList( ms, "," );
        else
            managerIDs = new ArrayList();

        try
        {
            // Only the configured values vary; the third argument is fixed at null and the last at
            // 0.
            callUpdateFilter( getID(), prior, null, mimetypePattern, extensionPattern, pathPattern, resourceType,
                    managerIDs, 0 );
        }
        catch( Exception e )
        {
            // Any exception from the update becomes a ConfigurationException carrying only the
            // original class name and message.
            throw new ConfigurationException( "Exception updating filter properties: " +
                e.getClass().getName() + ": " + e.getMessage() );
        }
    }
}
