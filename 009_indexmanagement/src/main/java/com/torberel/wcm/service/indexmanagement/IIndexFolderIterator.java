package com.torberel.wcm.service.indexmanagement;

/**
 * Defines methods to access items in the list
 */
public interface IIndexFolderIterator
{
    /**
     * Same contract as java.util.Iterator, but next returns IIndexFolder, so no cast is needed.
     */
    public boolean hasNext();

    public IIndexFolder next();

    public void remove();


}
