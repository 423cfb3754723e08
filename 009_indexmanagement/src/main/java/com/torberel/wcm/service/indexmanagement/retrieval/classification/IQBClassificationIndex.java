/*
 * Declares a classification index built on query folders, each fetched by RID. A folder's stored
 * query can be set, moved or deleted, the documents it matches can be fetched as a full result
 * list or as a search session preview, and the categories it affects can be listed. Category
 * contents can also be refreshed by name, optionally recursively. Every operation declares
 * WcmException.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchSession;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

public abstract interface IQBClassificationIndex {
   public abstract IQueryFolder getQueryFolder(RID rid) throws WcmException;

   public abstract void deleteQueryFolderExternal(IQueryFolder queryFolder) throws WcmException;

   public abstract void setQueryFolderExternal(IQueryFolder queryFolder, IQueryEntryList query) throws WcmException;

   public abstract void setQueryFolderExternalFast(IQueryFolder queryFolder, IQueryEntryList query) throws WcmException;

   public abstract void moveQueryFolderExternal(IQueryFolder queryFolder, RID destination) throws WcmException;

   public abstract void updateCategoryContents(String category, boolean recursive, IResourceContext context) throws WcmException;

   public abstract ISearchResultList getQueryDocuments(IQueryFolder queryFolder, IResourceContext context) throws WcmException;

   /**
    * Returns a search session instead of a full result list, so the caller reads the matches
    * through that session.
    */
   public abstract ISearchSession getQueryDocumentsPreview(IQueryFolder queryFolder, IResourceContext context) throws WcmException;

   public abstract IRidList getAffectedCategories(IQueryFolder queryFolder, IResourceContext context) throws WcmException;
}
