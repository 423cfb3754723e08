/*
 * Declares a taxonomy node backed by a repository collection, returned by getDataCollection, that
 * builds, holds and runs index queries. It builds query entry lists, either full or path-only,
 * exposes the index IDs to search, and lists children that match an extra query, either all of
 * them or only collections. Virtual taxonomy nodes add a node type, a range given by from and to
 * properties, a display-name definition and all documents below the node. It also sends link
 * events between two RIDs and opens search sessions sorted by a given property.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IResourceEvent;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchSession;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISortPropertyName;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;

import java.util.Set;

public interface ITaxonomyCollection {
   void sendEventForLink(int eventType, RID sourceRid, RID targetRid, IResourceContext context) throws WcmException;

   void sendEventForLink(int eventType, RID sourceRid, RID targetRid, IResourceContext context, IResourceEvent event) throws WcmException;

   ICollection getDataCollection();

   String[] getIndexIds() throws ResourceException;

   IQueryEntryList buildQueryEntryList() throws ResourceException;

   IQueryEntryList buildQueryEntryListForPathOnly() throws ResourceException;

   boolean isVirtualTaxRid() throws ResourceException;

   IResourceList getAllDocumentsBelowVirtualTaxNode() throws ResourceException;

   String getVirtualTaxNodeType() throws ResourceException;

   IProperty getRangeFrom() throws ResourceException;

   IProperty getRangeTo() throws ResourceException;

   String getVirtualTaxDisplayNameDefinition() throws ResourceException;

   IResourceList getChildrenWithAdditionalQuery(IQueryEntryList additionalQuery) throws ResourceException;

   /**
    * These overloads also take an RID list and a raw Set of names. Because the Set is untyped, its
    * element type is not checked at compile time.
    */
   IResourceList getChildrenWithAdditionalQuery(IQueryEntryList additionalQuery, IRidList ridList, Set nameSet) throws ResourceException;

   IResourceList getChildrenWithAdditionalQueryOnlyCollections(IQueryEntryList additionalQuery) throws ResourceException;

   IResourceList getChildrenWithAdditionalQueryOnlyCollections(IQueryEntryList additionalQuery, IRidList ridList, Set nameSet) throws ResourceException;

   String getDisplayNameSuffix() throws ResourceException;

   String getQueryDisplayNameforQueryRid() throws ResourceException;

   IPropertyName getPropertyName() throws ResourceException;

   /**
    * getInternalNodeAlternatives likewise has a variant taking an RID list and a name set. Unlike
    * the child listings, it declares WcmException rather than ResourceException.
    */
   IResourceList getInternalNodeAlternatives(int level, IQueryEntryList query) throws WcmException;

   IResourceList getInternalNodeAlternatives(int level, IQueryEntryList query, IRidList ridList, Set nameSet) throws WcmException;

   IQueryEntryList getQueryEntryList();

   void setQueryEntryList(IQueryEntryList queryEntryList);

   ISearchSession searchWithSession(IQueryEntryList query, ISortPropertyName sortPropertyName) throws WcmException;
}
