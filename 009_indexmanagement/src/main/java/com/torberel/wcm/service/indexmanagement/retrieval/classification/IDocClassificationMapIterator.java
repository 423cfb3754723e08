/*
 * Declares a forward-only iterator that yields document classification maps one at a time.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

public abstract interface IDocClassificationMapIterator {
   public abstract boolean hasNext();

   public abstract IDocClassificationMap next();
}
