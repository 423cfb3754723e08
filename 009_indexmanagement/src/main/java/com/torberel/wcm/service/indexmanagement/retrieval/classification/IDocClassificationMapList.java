/*
 * Declares an ordered list of document classification maps, reached by position or looked up by
 * resource RID. It supports insertion at either end or at an index, removal, bulk append from
 * another list, and iteration from the start or from a given position.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.RID;

public abstract interface IDocClassificationMapList {
   public abstract int size();

   public abstract IDocClassificationMap get(int index);

   /**
    * Unlike lookup by index, lookup by RID declares WcmException.
    */
   public abstract IDocClassificationMap get(RID rid) throws WcmException;

   public abstract boolean isEmpty();

   public abstract boolean add(IDocClassificationMap map);

   public abstract void add(int index, IDocClassificationMap map);

   public abstract boolean addAll(IDocClassificationMapList list);

   public abstract void addLast(IDocClassificationMap map);

   public abstract void addFirst(IDocClassificationMap map);

   public abstract IDocClassificationMap remove(int index);

   public abstract void remove(IDocClassificationMap map);

   public abstract IDocClassificationMapIterator listIterator();

   public abstract IDocClassificationMapIterator listIterator(int index);

   public abstract boolean contains(IDocClassificationMap map);

   public abstract void clear();
}
