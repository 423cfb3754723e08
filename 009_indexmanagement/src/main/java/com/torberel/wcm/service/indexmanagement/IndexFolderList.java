package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * A list with all needed methods for resource-objects of the queue.<br>
 * The resources are stored in a linked list and their RIDs in a RID list.
 */
public class IndexFolderList implements IIndexFolderList {

	/**
	 * m_list and m_ridList are kept parallel: entry i of the RID list is the RID of folder i, and
	 * every add or remove changes both.
	 */
	private LinkedList m_list=null;

	/**
	 * Always a RidList, created here or copied. The copy constructor and addAll cast to RidList
	 * and IndexFolderList and rely on that.
	 */
	private IRidList m_ridList=null;
	
	/**
	 * Never changed after construction; every folder added must report this same index id.
	 */
	private String m_indexId=null;


	/**
	 * Create an index folder list for a specific 
	 * <code>IIndex</code>.<br>
	 * 
	 * @param id of the index belonging to the resources of the list as String.
	 * @throws WcmException if index id is <code>null</code>
	 * @see IIndex
	 */
	public IndexFolderList(String indexId) throws WcmException {
		// A null id would make every add fail the index check, so it is rejected up front.
		if(indexId==null)
			throw new WcmException("No indexId provided.");
		m_list=new LinkedList();
		m_ridList=new RidList();
		m_indexId=indexId;
	}
	
	/**
	 * Copy an index folder list for a specific 
	 * <code>IIndex</code>.<br>
	 * 
	 * @param index folder list to be copied.
	 * @param id of the index belonging to the resources of the list as String.
	 * @throws WcmException if index id is <code>null</code>
	 * @see IIndex
	 */
	public IndexFolderList(IndexFolderList list, String indexId) throws WcmException {
		if(indexId==null)
			throw new WcmException("No indexId provided.");
		m_indexId=indexId;
		// Locks the source list, the same lock its synchronized methods take, so both of its lists
		// are copied in one consistent state. The copy may get a different index id than the
		// source.
		synchronized (list) {
			m_list=new LinkedList(list.m_list);
			// The cast holds because every IndexFolderList builds its RID list as a RidList.
			m_ridList=new RidList((RidList)list.m_ridList);
		}
	}
	
	/**
	 * Check if list is empty.
	 * @return <code>true</code> if list is empty, <code>false</code> else
	 */
	synchronized public boolean isEmpty() {
		return m_list.isEmpty();
	}
	/**
	 * Get index folder specified by index.
	 * @param index of the required index folder.
	 * @return index folder specified by index.
	 * @see IIndexFolder
	 */
	public synchronized IIndexFolder get(int index) {
		return (IIndexFolder) m_list.get(index);
	}
	/**
	 * Get corresponding RID list of the index folder list.
	 * @return RID list of the index folder list.
	 * @see IRidList
	 */
	public synchronized IRidList getRidList() {
		// Returns the live RID list, not a copy, so changes made through it affect its pairing
		// with the folder list. After clear(), a list obtained earlier is no longer the one this
		// object uses.
		return m_ridList;
	}
	/**
	 * Get number of index folders contained in list.
	 * @return number of index folders contained in list.
	 */
	public synchronized int size() {
		return m_list.size();
	}
	
	/**
	 * Get Id of the index folders which the index folder list belongs to.
	 * @return Id of the index folders which the index folder list belongs to.
	 */
	public synchronized String getIndexId() {
		return m_indexId;
	}

	/**
	 * Adds the specified element to the end of this list.
	 * @param <tt>IndexFolder</tt> which are to be appended to this list.
	 * @return <code>true</code> if list was modified.
	 */	
	public synchronized boolean add(IIndexFolder indexFolder) throws WcmException {
		// The index check comes first, so a rejected folder leaves both lists untouched. A null
		// folder, or a folder with a null index id, throws NullPointerException.
		if(!indexFolder.getIndexId().equals(getIndexId()))
			throw new WcmException("Different index of index folder: Index folder can't be added to the list.");
		m_ridList.add(indexFolder.getRID());
		return m_list.add(indexFolder);
	}

	/**
	 * Adds the specified index folders to the end of this list.
	 * @param <tt>IndexFolder</tt> which are to be appended to this list.
	 * @return <code>true</code> if list was modified.
	 */	
	public synchronized boolean addAll(IIndexFolderList indexFolderList) throws WcmException {
		// The argument must be an IndexFolderList because its fields are read directly. Any other
		// implementation throws ClassCastException.
		if(!indexFolderList.getIndexId().equals(getIndexId()))
			throw new WcmException("Different index of index folder list: Index folder list can't be added to the list.");			
				m_ridList.addAll(((IndexFolderList) indexFolderList).m_ridList);
		return m_list.addAll(((IndexFolderList) indexFolderList).m_list);      
	}

	/**
	 * Inserts the specified <tt>IndexFolder</tt> at the specified position in this list.
	 * Shifts the <tt>IndexFolder</tt> currently at 
	 * that position
	 * @param index position at which the index folder is inserted.
	 * @param indexFolder index folder to be inserted.
	 */	
	public synchronized void add(int index, IIndexFolder indexFolder) throws WcmException {
		if(!indexFolder.getIndexId().equals(getIndexId()))
			throw new WcmException("Different index of index folder: Index folder can't be added to the list.");
		// An index outside 0..size() throws IndexOutOfBoundsException before the RID list is
		// touched, so the two lists stay aligned.
		m_list.add(index, indexFolder);
		m_ridList.add(index, indexFolder.getRID());
	}
	
	/**
	 * Appends the specified index folder to the end of this list.
	 *
	 * <p>This method is equivalent to {@link #add}.
	 * @param specified index folder which will be added to the end of this list.
	 */
	public synchronized void addLast(IIndexFolder indexFolder) throws WcmException {
		if(!indexFolder.getIndexId().equals(getIndexId()))
			throw new WcmException("Different index of index folder: Index folder can't be added to the list.");
		m_list.addLast(indexFolder);
		m_ridList.addLast(indexFolder.getRID());
	}
	
	/**
	 * Inserts the specified index folder to the beginning of this list.
	 * @param indexFolder index folder which will be added to the beginning of this list.
	 */
	public synchronized void addFirst(IIndexFolder indexFolder) throws WcmException {
		if(!indexFolder.getIndexId().equals(getIndexId()))
			throw new WcmException("Different index of index folder: Index folder can't be added to the list.");
		m_list.addFirst(indexFolder);
		m_ridList.addFirst(indexFolder.getRID());
	}

	/**
	 * Removes the <tt>IIndexFolder</tt> at the specified position in this list.  Shifts 
	 * any subsequent IIndexFolder to the left (subtracts one from their indices).
	 * Returns the element that was removed from the list.
	 */	
	synchronized public IIndexFolder remove(int index) {
		m_ridList.remove(index);
		return (IIndexFolder)m_list.remove(index);
	}

	/**
	 * Removes every occurrence of the specified index folder from this list.  
	 * @param IIndexFolder to be removed from this list.
	 */	
	synchronized public void remove(IIndexFolder indexFolder) throws WcmException  {
		// Rebuilds the list. Folders not equal to the argument are copied in order into a
		// temporary list with the same index id, then this list is cleared and refilled. If no
		// folder is equal, the content stays the same. clear and addAll re-enter this object's
		// lock, which Java allows.
		IIndexFolderIterator indexFolderIterator=listIterator();
		IIndexFolder tempIndexFolder=null;
		IIndexFolderList newIndexFolderList=new IndexFolderList(getIndexId());
		while(indexFolderIterator.hasNext()) {
			tempIndexFolder=indexFolderIterator.next();
			if(!tempIndexFolder.equals(indexFolder))
				newIndexFolderList.add(tempIndexFolder);
		}
		clear();
		// The temporary list has the same index id as this list, so the addAll check always
		// passes.
		addAll(newIndexFolderList);
	}
	/**
	 * Returns a list iterator of the elements in this list (in proper
	 * sequence).
	 * @return a list iterator of the elements in this list (in proper sequence).
	 */	
	public synchronized IIndexFolderIterator listIterator() {
		return (IIndexFolderIterator) new IndexFolderIterator(m_list.listIterator());
	}
	/**
	 * Returns a list iterator of the elements in this list (in proper
	 * sequence) starting with the element specified by the index parameter.
	 * @return a list iterator of the elements in this list (in proper sequence) starting with the element specified by the index parameter.
	 */	
	public synchronized IIndexFolderIterator listIterator(int index) {
		return (IIndexFolderIterator) new IndexFolderIterator(m_list.listIterator(index));
	}

	synchronized public boolean contains(IIndexFolder indexFolder) {
		return m_list.contains(indexFolder);
	}

	
	/**
	 * Gets the index folder with the given RID in this list.
	 * @return first index folder with the given RID, or <code>null</code> if there is none.
	 */	
	synchronized public IIndexFolder get(RID indexFolderRid) {
		// Linear scan that stops at the first folder whose RID equals the argument. Returns null
		// for an empty list or when nothing matches.
		IIndexFolder indexFolder=null;
		IIndexFolder currIndexFolder=null;
		IIndexFolderIterator indexFolderIterator=listIterator();
		boolean found=false;
		while(indexFolderIterator.hasNext()&&!found) {
			currIndexFolder = indexFolderIterator.next();
			if(currIndexFolder.getRID().equals(indexFolderRid)) {
				found=true;
				indexFolder=currIndexFolder;
			}
		}
	   return indexFolder;
	}

	/**
	 * Removes all of the elements from this list.
	 */	
	public synchronized void clear() {
		m_list.clear();
		// A fresh RidList replaces the old one, so a list obtained earlier from getRidList keeps
		// its old entries.
		m_ridList=new RidList();
	}

	/**
	 * Changes order of the index folders in the list.
	 */	
	synchronized public void sort(Comparator comp) {
		Collections.sort(m_list, comp);
		// The RID list is rebuilt in the new folder order so both lists stay parallel.
		m_ridList=new RidList();
		IIndexFolderIterator indexFolderIterator=listIterator();
		while(indexFolderIterator.hasNext())
			m_ridList.add(indexFolderIterator.next().getRID());
	}
	


	
}
