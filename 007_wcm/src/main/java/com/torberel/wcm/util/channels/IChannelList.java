/*
 * List-style contract for channels, with the usual index, search, iterator, sublist and sort
 * operations typed to IChannel. ChannelFactory creates the implementations by reflection and fills
 * them with add.
 */
package com.torberel.wcm.util.channels;

import java.util.Comparator;

/**
 * This is the interface for a ChannelList
 */
public interface IChannelList {

  int size();
  boolean contains( IChannel o );
  boolean add( IChannel o );
  boolean remove( IChannel o );
  boolean isEmpty();

  IChannel get( int index );
  IChannel set( int index, IChannel o );

  void add( int index, IChannel o );
  void addLast( IChannel o );

  IChannel remove( int index );
  int indexOf( IChannel o );
  int lastIndexOf( IChannel o );
  IChannelListIterator listIterator();
  IChannelListIterator listIterator( int index );
  IChannelList subList( int fromIndex, int toIndex );

  void sort( Comparator comparator );
}
