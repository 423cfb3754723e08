/*
 * Declares a per-document mapping from taxonomy names to lists of class RIDs. The document is
 * available through getDocument, and entries are read, added, merged, checked and removed by
 * taxonomy name.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.util.uri.IRidList;

import java.util.Set;

public abstract interface IDocClassificationMap {
   public abstract IResource getDocument();

   public abstract IRidList getClasses(String taxonomyName);

   public abstract Set getTaxonomyNameSet();

   public abstract void put(String taxonomyName, IRidList classes);

   public abstract void putAll(IDocClassificationMap map);

   public abstract boolean containsTaxonomyName(String taxonomyName);

   public abstract void removeTaxonomyClasses(String taxonomyName);
}
