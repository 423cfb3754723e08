package com.torberel.wcm.util.channels;

/**
 * This is the interface for a ListIterator for a ChannelList
 */
public interface IChannelListIterator {

  /**
   * Same operations as java.util.ListIterator, typed to IChannel.
   */
  boolean hasNext();
  IChannel next();
  boolean hasPrevious();
  IChannel previous();
  int nextIndex();
  int previousIndex();
  void remove();
  void set( IChannel o );
  void add( IChannel o );
}
