/*
 * Wraps a server-side exception as a communication error whose message is a fixed prefix followed
 * by the contained exception's own message.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;

/**
 * This class represents a communication error with the server.
 */
public class CommunicationException extends WcmException
{

    public CommunicationException(Exception serverException)
    {
        super("Communication error. ", serverException);
    }

    public String getMessage()
    {
        StringBuffer message = new StringBuffer(super.getMessage());
        // A null message from the contained exception is skipped, so the result is then just the
        // prefix with its trailing space.
        if (getContainedException().getMessage() != null)
            message.append(getContainedException().getMessage());
        return message.toString();
    }

}
