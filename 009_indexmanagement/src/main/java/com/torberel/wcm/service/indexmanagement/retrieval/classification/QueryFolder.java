/*
 * Ties a repository collection to a query-based class of one index. The folder holds the query as
 * text in a taxonomy-namespace property, one newline-ended row per entry with tab-separated
 * fields, plus a dirty flag in a second property. Each operation that touches the folder or the
 * index looks both up again from the stored RID and index id, so an instance keeps no other state.
 * setQuery stores the rows and has the index apply them at once, while setQueryFast only stores
 * them and sets the dirty flag. Moving and deleting tell the index before the folder itself
 * changes.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.CopyParameter;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.QueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.QueryEntryList;
import com.torberel.wcm.util.uri.RID;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * A class folder of a query-based taxonomy. Its query is kept with the folder, in the property
 * "query" of the taxonomy namespace (one line a query row: row type, value, second value,
 * property namespace and name, action and weight, URL-encoded and separated by tabs), and the
 * documents it holds are those the search of its index finds for the query. The index is looked
 * up by its id in the index service; the changes go to it through IQBClassificationIndex.
 */
public class QueryFolder implements IQueryFolder {

   /**
    * Namespace of both folder properties this class reads and writes, "query" and "queryDirty".
    */
   private static final String CM_TAX_NS = "http://torberel.com/xmlns/cm:tax";

   private String m_indexId = null;
   private RID m_rid = null;

   public QueryFolder(String indexId, RID rid) {
      m_indexId = indexId;
      m_rid = rid;
   }

   public String getIndexID() {
      return m_indexId;
   }

   public RID getRID() {
      return m_rid;
   }

   /**
    * Looks up the service on every call. A missing index also fails the instanceof test, so it
    * gets the same WcmException as an index of the wrong kind.
    */
   private IQBClassificationIndex getIndex() throws WcmException {
      IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
      IIndex index = indexService.getIndex(m_indexId);
      if (!(index instanceof IQBClassificationIndex)) {
         throw new WcmException("index " + m_indexId + " has no query-based classes");
      }
      return (IQBClassificationIndex) index;
   }

   /**
    * All property reads and writes go through here, so a folder that was removed, or a plain
    * resource at the RID, raises WcmException instead of failing later.
    */
   private ICollection getFolder(IResourceContext context) throws WcmException {
      IResource folder = ResourceFactory.getInstance().getResource(m_rid, context);
      if (folder == null || !folder.isCollection()) {
         throw new WcmException("no class folder " + m_rid);
      }
      return (ICollection) folder;
   }

   /**
    * Returns null when the folder has no such property.
    */
   private String getFolderProperty(String name, IResourceContext context) throws WcmException {
      IProperty property = getFolder(context).getProperty(PropertyName.getPN(CM_TAX_NS, name));
      return property == null ? null : property.getStringValue();
   }

   private void setFolderProperty(String name, String value, IResourceContext context) throws WcmException {
      getFolder(context).setProperty(new Property(PropertyName.getPN(CM_TAX_NS, name), value));
   }

   /**
    * Both a missing property and an empty one mean no query, which is what storeQuery writes for a
    * null or empty list. For example, the row "term\tcar\t\t\t\t0\t1.0" parses to a term entry
    * with value "car", value2 null, no property name, action 0 and weight 1.0.
    */
   public IQueryEntryList getQuery(IResourceContext context) throws WcmException {
      String rows = getFolderProperty("query", context);
      if (rows == null || rows.length() == 0) {
         return null;
      }
      IQueryEntryList query = new QueryEntryList();
      // StringTokenizer skips empty tokens, so the newline after the last row adds no extra row.
      for (StringTokenizer st = new StringTokenizer(rows, "\n"); st.hasMoreTokens();) {
         // The -1 limit keeps every empty field, so fields 0 to 6 stay at fixed positions.
         String[] field = st.nextToken().split("\t", -1);
         QueryEntry entry = new QueryEntry(decode(field[0]), decode(field[1]),
            field[3].length() == 0 ? null : PropertyName.getPN(decode(field[3]), decode(field[4])), Byte.parseByte(field[5]));
         entry.setValue2(decode(field[2]));
         entry.setTermWeight(Float.parseFloat(field[6]));
         query.add(entry);
      }
      return query;
   }

   /**
    * Keeps the query with the folder and fills the class from it at once.
    */
   public void setQuery(IQueryEntryList query, IResourceContext context) throws WcmException {
      // The rows are stored before the index is called, so they stay stored even if the index call
      // throws.
      storeQuery(query, context);
      getIndex().setQueryFolderExternal(this, query);
   }

   /**
    * Keeps the query with the folder; the class is filled from it when its contents are updated.
    */
   public void setQueryFast(IQueryEntryList query, IResourceContext context) throws WcmException {
      storeQuery(query, context);
      setDirty(true, context);
   }

   /**
    * URL-encoding turns tabs and newlines inside values into %09 and %0A, so a value cannot split
    * a row or a field. A null value is written as an empty field, which decode reads back as null;
    * an empty-string value therefore also comes back as null.
    */
   private void storeQuery(IQueryEntryList query, IResourceContext context) throws WcmException {
      StringBuffer rows = new StringBuffer();
      for (int i = 0; query != null && i < query.size(); i++) {
         IQueryEntry entry = query.get(i);
         rows.append(encode(entry.getRowType())).append('\t').append(encode(entry.getValue())).append('\t').append(encode(entry.getValue2()))
            .append('\t').append(entry.getPropertyName() == null ? "" : encode(entry.getPropertyName().getNamespace()))
            .append('\t').append(entry.getPropertyName() == null ? "" : encode(entry.getPropertyName().getName()))
            .append('\t').append(entry.getTermAction()).append('\t').append(entry.getTermWeight()).append('\n');
      }
      setFolderProperty("query", rows.toString(), context);
   }

   public IQueryFolder move(RID destination, IResourceContext context) throws WcmException {
      // The index is told of the move first; then the folder is copied and the original is
      // deleted, and the returned folder keeps the same index id.
      getIndex().moveQueryFolderExternal(this, destination);
      IQueryFolder moved = copy(destination, context);
      getFolder(context).delete();
      return moved;
   }

   public IQueryFolder copy(RID destination, IResourceContext context) throws WcmException {
      // The index is not informed of a copy.
      getFolder(context).copy(destination, new CopyParameter(false, false, true, true, true));
      return new QueryFolder(m_indexId, destination);
   }

   public void delete(IResourceContext context) throws WcmException {
      // The index entry is removed before the folder, so a failure there leaves the folder in
      // place.
      getIndex().deleteQueryFolderExternal(this);
      getFolder(context).delete();
   }

   public void setDirty(boolean dirty, IResourceContext context) throws WcmException {
      setFolderProperty("queryDirty", String.valueOf(dirty), context);
   }

   public boolean isDirty(IResourceContext context) throws WcmException {
      // Only the exact text "true" counts, so a folder with no flag is clean.
      return "true".equals(getFolderProperty("queryDirty", context));
   }

   public ISearchResultList getQueryDocuments(IResourceContext context) throws WcmException {
      return getIndex().getQueryDocuments(this, context);
   }

   public boolean isQueryDefined(IResourceContext context) throws WcmException {
      // Parses the whole stored query, so a malformed row throws instead of answering false.
      return getQuery(context) != null;
   }

   private static String encode(String s) {
      try {
         // UTF-8 is a charset every JVM must support, so the exception branch is not expected to
         // run.
         return s == null ? "" : URLEncoder.encode(s, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e.getMessage());
      }
   }

   private static String decode(String s) {
      try {
         // The input comes from split and is never null; an empty field maps to null.
         return s.length() == 0 ? null : URLDecoder.decode(s, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e.getMessage());
      }
   }
}
