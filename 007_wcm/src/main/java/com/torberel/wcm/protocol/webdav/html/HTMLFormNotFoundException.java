package com.torberel.wcm.protocol.webdav.html;

import com.torberel.wcm.util.html.HTMLException;

/**
 * Subclass of HTMLException, so handlers catching HTMLException catch this too.
 */
public class HTMLFormNotFoundException
    extends HTMLException
{

    /**
     * Create an exception with a message.
     * 
     * @param   msg
     */
    public HTMLFormNotFoundException(String msg)
    {
        super(msg);
    }

    /**
     * Wrap an existing exception in a HTMLException.
     * 
     * @param   ex
     */
    public HTMLFormNotFoundException(Throwable ex)
    {
        super(ex);
    }

    /**
     * Wrap an existing exception in a HTMLException.
     * 
     * @param   msg
     * @param   ex
     */
    public HTMLFormNotFoundException(String msg, Throwable ex)
    {
        super(msg, ex);
    }

}
