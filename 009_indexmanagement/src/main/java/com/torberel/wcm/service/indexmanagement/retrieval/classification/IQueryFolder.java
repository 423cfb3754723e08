/*
 * Declares a folder whose contents are defined by a stored query over the index named by
 * getIndexID. Each operation takes a resource context. The query can be read, set or checked for
 * presence, the folder can be moved, copied or deleted, and a dirty flag can be set and read.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.util.uri.RID;

public interface IQueryFolder {
   String getIndexID();

   RID getRID();

   IQueryEntryList getQuery(IResourceContext context) throws WcmException;

   void setQuery(IQueryEntryList query, IResourceContext context) throws WcmException;

   void setQueryFast(IQueryEntryList query, IResourceContext context) throws WcmException;

   IQueryFolder move(RID destination, IResourceContext context) throws WcmException;

   IQueryFolder copy(RID destination, IResourceContext context) throws WcmException;

   void delete(IResourceContext context) throws WcmException;

   void setDirty(boolean dirty, IResourceContext context) throws WcmException;

   boolean isDirty(IResourceContext context) throws WcmException;

   ISearchResultList getQueryDocuments(IResourceContext context) throws WcmException;

   boolean isQueryDefined(IResourceContext context) throws WcmException;
}
