package com.torberel.wcm.util.cron;

import com.torberel.wcm.WcmException;

import java.io.InputStream;

/**
 * Interface to read crontab
 */
public interface ICrontabData {

    /**
     * get the name of the crontab.
     * Serves as a unique identifier to detect changes of crontab
     *
     * @return the crontab's name
     */
    public String getName();

    /**
     * get input stream for crontab
     *
     * @return the crontab's content as input stream
     * @throws WcmException if something failed
     */
    public InputStream getInputStream() throws WcmException;

    /**
     * last modified date of crontab
     *
     * @return last-modified date in milliseconds since 1970
     * @throws WcmException if something failed
     */
    public long lastModified() throws WcmException;
}
