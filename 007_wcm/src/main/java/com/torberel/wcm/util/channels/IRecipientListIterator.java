package com.torberel.wcm.util.channels;

/**
 * This is the interface for a ListIterator for a RecipientList
 */
public interface IRecipientListIterator {

  //====================================================================================================================
	/**
	 * Returns true if this list iterator has more elements when traversing
	the list in the forward direction. (In other words, returns true if
	next would return an element rather than throwing an exception.)
	@return true if this list iterator has more elements when traversing
	the list in the forward direction.
	 */
	boolean hasNext();



  //====================================================================================================================
	/**
	 * Returns the next element in the list.
	@return the next element in the list.
	 */
	IRecipient next();



  //====================================================================================================================
	/**
	 * Returns true if this list iterator has more elements when traversing
	the list in the reverse direction. (In other words, returns true if
	previous would return an element rather than throwing an exception.)
	@return true if the list iterator has more elements when traversing
	the list in the reverse direction.
	 */
	boolean hasPrevious();



  //====================================================================================================================
	/**
	 * Returns the previous element in the list.
	@return the previous element in the list.
	 */
	IRecipient previous();



  //====================================================================================================================
	/**
	 * Returns the index of the element that would be returned by a subsequent
	call to next. (Returns list size if the list iterator is at the end of the list.)
	@return the index of the element that would be returned by a subsequent
	call to next, or list size if list iterator is at end of list.
	 */
	int nextIndex();



  //====================================================================================================================
	/**
	 * Returns the index of the element that would be returned by a subsequent
	call to previous. (Returns -1 if the list iterator is at the beginning of the list.)
	@return the index of the element that would be returned by a subsequent
	call to previous, or -1 if list iterator is at beginning of list.
	 */
	int previousIndex();



  //------------------------------------------------------------------------------------
	// Modification Operations
	//------------------------------------------------------------------------------------



  //====================================================================================================================
	/**
	 * Removes from the list the last element that was returned by next or
	previous (optional operation).  This call can only be made once per
	call to next or previous. It can be made only if add has
	not been called after the last call to next or previous.
	 */
	void remove();



  //====================================================================================================================
	/**
	 * Replaces the last element returned by next or previous with the specified
	element (optional operation).  This call can be made only if neither
	remove nor add have been called after the last call to
	next or previous.
	@param o the element with which to replace the last element returned by
	next or previous.
	 */
	void set( IRecipient o );



  //====================================================================================================================
	/**
	 * Inserts the specified element into the list (optional operation).
	The element is inserted immediately before the next element that would be
	returned by next, if any, and after the next element that would be
	returned by previous, if any.  (If the list contains no elements, the new
	element becomes the sole element on the list.)  The new element is inserted
	before the implicit cursor: a subsequent call to next would be unaffected,
	and a subsequent call to previous would return the new element.
	(This call increases by one the value that would be returned by a
	call to nextIndex or previousIndex.)
	@param o the element to insert.
	 */
	void add( IRecipient o );
}
