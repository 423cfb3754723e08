package com.torberel.wcm.util.channels;

import com.torberel.wcm.WcmException;

import java.util.Comparator;

/**
 * This is the interface for a RecipientList
 */
public interface IRecipientList {

  //------------------------------------------------------------------------------------
  // Query Operations
  //------------------------------------------------------------------------------------


  //====================================================================================================================
  /**
   * Returns the number of elements in this list.
   * @return the number of elements in this list.
   */
  int size();

  //====================================================================================================================
  /**
   * Returns true if this list contains the specified element. More
  formally, returns true if and only if this list contains at least one
  element e such that (o==null ? e==null : o.equals(e)).
   * @param o element whose presence in this list is to be tested.
   * @return true if this list contains the specified element.
   */
  boolean contains( IRecipient o );

  //====================================================================================================================
  /**
   * Appends the specified element to the end of this list (optional
  operation).

  <p>Lists that support this operation may place limitations on what
  elements may be added to this list.  In particular, some
  lists will refuse to add null elements, and others will impose
  restrictions on the type of elements that may be added.  List
  classes should clearly specify in their documentation any restrictions
  on what elements may be added.<p>
   * @param o element to be appended to this list.
   * @return <tt>true</tt> (as per the general contract of Collection.add).
   */
  boolean add( IRecipient o );

  //====================================================================================================================
  /**
   * Removes the first occurrence in this list of the specified element
  (optional operation).  If this list does not contain the element, it is
  unchanged.  More formally, removes the element with the lowest index i
  such that (o==null ? get(i)==null : o.equals(get(i))) (if such
  an element exists).

  This method is equivalent to
  {@link #remove(int) <tt>remove(indexOf(o))</tt>}.
  @param o element to be removed from this list, if present.
  @return <tt>true</tt> if this list contained the specified element.
   */
  boolean remove( IRecipient o );


  //====================================================================================================================
  /**
   * Returns the element at the specified position in this list.
  @param index index of element to return.
  @return the element at the specified position in this list.
   */
  IRecipient get( int index );




  //------------------------------------------------------------------------------------
  // Modification Operations
  //------------------------------------------------------------------------------------


  //====================================================================================================================
  /**
   * Replaces the element at the specified position in this list with the
  specified element (optional operation).
  @param index index of element to replace.
  @param o element to be stored at the specified position.
  @return the element previously at the specified position.
   */
  IRecipient set( int index, IRecipient o );


  //====================================================================================================================
  /**
   * Inserts the specified element at the specified position in this list
  (optional operation).  Shifts the element currently at that position
  (if any) and any subsequent elements to the right (adds one to their
  indices).
  @param index index at which the specified element is to be inserted.
  @param o element to be inserted.
   */
  void add( int index, IRecipient o );


  //====================================================================================================================
  /**
   * Inserts the specified element at the end of this list (optional operation).
  @param o the element to be inserted.
   */
  void addLast( IRecipient o );


  //====================================================================================================================
  /**
   * Removes the element at the specified position in this list (optional
  operation).  Shifts any subsequent elements to the left (subtracts one
  from their indices).  Returns the element that was removed from the
  list.
  @param index the index of the element to removed.
  @return the element previously at the specified position.
   */
  IRecipient remove( int index );


  //------------------------------------------------------------------------------------
  // Search Operations
  //------------------------------------------------------------------------------------


  //====================================================================================================================
  /**
   * Returns the index in this list of the first occurrence of the specified
  element, or -1 if this list does not contain this element.
  More formally, returns the lowest index i such that
  (o==null ? get(i)==null : o.equals(get(i))),
  or -1 if there is no such index.
  @param o element to search for.
  @return the index in this list of the first occurrence of the specified
  element, or -1 if this list does not contain this element.
   */
  int indexOf( IRecipient o );


  //====================================================================================================================
  /**
   * Returns the index in this list of the last occurrence of the specified
  element, or -1 if this list does not contain this element.
  More formally, returns the highest index i such that
  (o==null ? get(i)==null : o.equals(get(i))),
  or -1 if there is no such index.
  @param o element to search for.
  @return the index in this list of the last occurrence of the specified
  element, or -1 if this list does not contain this element.
   */
  int lastIndexOf( IRecipient o );


  //------------------------------------------------------------------------------------
  // Iterators
  //------------------------------------------------------------------------------------


  //====================================================================================================================
  /**
   * Returns a list iterator over the elements in this list (in proper
  sequence).
  @return an iterator over the elements in this list (in proper sequence).
   */
  IRecipientListIterator listIterator();


  //====================================================================================================================
  /**
   * Returns a list iterator of the elements in this list (in proper
  sequence), starting at the specified position in this list.
  The specified index indicates the first element that would be
  returned by an initial call to the <tt>next</tt> method.
  An initial call to the <tt>previous</tt> method would return the
  element with the specified index minus one.
  @param index index of first element to be returned from the
  list iterator (by a call to the <tt>next</tt> method).
  @return a list iterator of the elements in this list (in proper
  sequence), starting at the specified position in this list.
   */
  IRecipientListIterator listIterator( int index );


  //------------------------------------------------------------------------------------
  // Positional access and search
  //------------------------------------------------------------------------------------


  //====================================================================================================================
  /**
   * Returns a view of the portion of this list between the specified fromIndex and toIndex.
   */
  IRecipientList subList( int fromIndex, int toIndex );


  //====================================================================================================================
  /**
   * Sort the elements with the given comparator(optional operation).
   */
  void sort( Comparator comparator );


  //====================================================================================================================
  /**
   * Expands every group in this list and add the members.
   */
  IRecipientList expand() throws WcmException;
}
