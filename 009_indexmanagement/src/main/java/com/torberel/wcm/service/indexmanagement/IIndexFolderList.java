package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

import java.util.Comparator;

/**
 * List collection of Index Folders
 *
 */
public interface IIndexFolderList  {

    /**
     * gets the number of index folders in the list
     * @return int size
     */
    public int size();

    /**
     * gets the indexid. The indexid is valid if the length is > 0 and
     * every folder has the same indexid which is checked
     * @return indexid or null
     */
    public String getIndexId();

    /**
     * is the list empty or not ?
     * @return boolean empty
     */
    public boolean isEmpty();

    /**
     * adds an IndexFolder to the end of the list <br/>
     * checks for duplicates
     * @return boolean success
     * @param indexFolder folder to be added
     * @throws WcmException Illegal folder and duplicates if indexFolder == null
     */
    public boolean add(IIndexFolder indexFolder) throws WcmException;

    /**
     * gets the IndexFolder for the index i.
     * @param i Index position
     * @return IIndexFolder the folder or null
     */
    public IIndexFolder get(int i);

    /**
     * adds an IndexFolder to the position i (after the existing elements)
     *         <br/>
     * checks for duplicates
     * @param i Index position
     * @param indexFolder folder
     * @throws WcmException Illegal folder and duplicates if indexFolder == null
     */
    public void add(int i, IIndexFolder indexFolder) throws WcmException;

    /**
     * adds a list of Index Folders to this list
     * @param indexFolderList folderlist
     * @return boolean success
     * @throws WcmException Illegal RID
     */
    public boolean addAll(IIndexFolderList indexFolderList) throws WcmException;

    /**
     * adds an Index Folder to the end of this list
     * @param indexFolder folder
     * @throws WcmException Illegal RID
     */
    public void addLast(IIndexFolder indexFolder) throws WcmException;

    /**
     * adds an Index Folder to the beginning of this list
     * @param indexFolder folder
     * @throws WcmException Illegal RID
     */
    public void addFirst(IIndexFolder indexFolder) throws WcmException;

    /**
     * removes the i-th element of the list
     * @param i position
     * @return IIndexFolderelement
     */
    public IIndexFolder remove(int i);

    /**
     * Removes by object and declares WcmException. remove(int) returns the removed element and
     * declares no checked exception.
     */
    public void remove(IIndexFolder indexFolder)  throws WcmException;
    /**
     * Returns an list iterator for this list
     * @return IIndexFolderIterator listiterator
     */
    public IIndexFolderIterator listIterator();

    /**
     * Returns an list iterator for this list starting at position i
     * @param i position
     * @return IIndexFolderIterator listiterator
     */
    public IIndexFolderIterator listIterator(int i);

    /**
     * Does the list contain the given IndexFolder ?
     * @param indexFolder
     * @return boolean
     */
    public boolean contains(IIndexFolder indexFolder);


    /**
     * Returns the RidList for the contained IndexFolders
     * @return RIDList
     */
    public IRidList getRidList();

    /**
     * Returns the given IndexFolder with the given RID
     * @return IndexFolder
     */
    public IIndexFolder get(RID rid);

    /**
     * After clearing, getIndexId returns null, because per its contract the id is only valid for a
     * non-empty list.
     */
    public void clear();

    /**
     * Sorts in place. The comparator receives IIndexFolder elements, and the positions used by
     * get(int), remove(int) and listIterator(int) change afterwards.
     */
    public void sort(Comparator comparator);
}
