/*
 * Defines a resource exception for filter configuration errors that can carry the id of the filter
 * involved. Every constructor passes true as the base class's final flag.
 */
package com.torberel.wcm.repository.filter;

import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.RID;

public class FilterConfigurationException extends ResourceException
{
    /**
     * Stays null unless a constructor taking a filterID is used. getFilterId returns it.
     */
    String mFilterID = null;

    public FilterConfigurationException(String msg, RID resourceID)
    {
        super(msg, resourceID, true);
    }

    public FilterConfigurationException(RID resourceID)
    {
        super(resourceID, true);
    }

    public FilterConfigurationException(String msg, RID resourceID, String filterID)
    {
        super(msg, resourceID, true);
        this.mFilterID = filterID;
    }

    public FilterConfigurationException(String msg, RID resourceID, Exception ex, String filterID)
    {
        super(msg,resourceID,ex,true);
        this.mFilterID = filterID;
    }

    public String getFilterId()
    {
        return mFilterID;
    }
}
