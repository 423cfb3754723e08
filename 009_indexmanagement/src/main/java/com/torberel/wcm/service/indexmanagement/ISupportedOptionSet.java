package com.torberel.wcm.service.indexmanagement;

import java.util.Iterator;

/**
 * This interface defines methods that have to be implemented by a set of supported options
 */
public interface ISupportedOptionSet
{

    /**
     * Callers check this before relying on an option, and add extends the set.
     */
    public boolean isSupported(SupportedOption option);

    public void add(SupportedOption option);

    public Iterator iterator();
}
