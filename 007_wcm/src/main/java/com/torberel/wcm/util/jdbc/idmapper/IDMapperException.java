/*
 * Checked exception for ID mapping failures, built empty, with a message, or wrapping another
 * exception.
 */
package com.torberel.wcm.util.jdbc.idmapper;

import com.torberel.wcm.WcmException;

public class IDMapperException extends WcmException
{
    public IDMapperException()
    {
    }
    
    public IDMapperException(String msg)
    {
        super(msg);
    }
    
    public IDMapperException(Exception nested)
    {
        super(nested);
    }
}
