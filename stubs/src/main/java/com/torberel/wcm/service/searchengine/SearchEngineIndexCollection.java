// Stand-in for the external search engine behind the index management service (outside code not in
// this commit): runs a query (with what the index's query extender adds) on the in-memory
// SearchEngine for every index of the collection and gives the resources that the index's security
// manager lets through and the user can read, best first.
package com.torberel.wcm.service.searchengine;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.search.AbstractSearchIndexCollection;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchResultList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchSession;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ISortPropertyName;
import com.torberel.wcm.service.indexmanagement.retrieval.search.QueryEntryList;
import com.torberel.wcm.service.indexmanagement.retrieval.search.SearchResultList;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchEngineIndexCollection extends AbstractSearchIndexCollection
{
    public SearchEngineIndexCollection(Collection indexes)
    {
        super(indexes);
    }

    /**
     * rid -> rank over all indexes of the collection. An index's query extender may add a query
     * that the hits must match as well; its security manager keeps the hits the user may see.
     */
    private Map rank(IQueryEntryList query, IRidList searchFromHere, IResourceContext context) throws WcmException
    {
        Map ranks = new HashMap();
        for (Iterator it = iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            if (!SearchEngine.getInstance().exists(index.getIndexId()))
                continue;
            Map hits = SearchEngine.getInstance().search(index.getIndexId(), query);
            if (index instanceof AbstractIndex)
            {
                IQueryEntryList additional = ((AbstractIndex) index).getQueryExtender().buildAdditionalQuery(query, searchFromHere, context);
                if (additional != null)
                    hits.keySet().retainAll(SearchEngine.getInstance().search(index.getIndexId(), additional).keySet());
                IRidList rids = new RidList();
                for (Iterator h = hits.keySet().iterator(); h.hasNext();)
                    rids.add(RID.getRID((String) h.next()));
                Set allowed = new HashSet();
                IRidList checked = ((AbstractIndex) index).getSecManager().checkRids(rids, context);
                for (int i = 0; i < checked.size(); i++)
                    allowed.add(checked.get(i).toString());
                hits.keySet().retainAll(allowed);
            }
            for (Iterator h = hits.entrySet().iterator(); h.hasNext();)
            {
                Map.Entry e = (Map.Entry) h.next();
                Float have = (Float) ranks.get(e.getKey());
                if (have == null || have.floatValue() < ((Float) e.getValue()).floatValue())
                    ranks.put(e.getKey(), e.getValue());
            }
        }
        return ranks;
    }

    /** The readable resources of the ranked RIDs below one of the folders (all if none), best first. */
    private ISearchResultList results(Map ranks, IRidList searchFromHere, IResourceContext context, int max) throws WcmException
    {
        List entries = new ArrayList(ranks.entrySet());
        Collections.sort(entries, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                int c = ((Float) ((Map.Entry) b).getValue()).compareTo((Float) ((Map.Entry) a).getValue());
                return c != 0 ? c : ((String) ((Map.Entry) a).getKey()).compareTo((String) ((Map.Entry) b).getKey());
            }
        });
        ISearchResultList results = new SearchResultList();
        for (Iterator it = entries.iterator(); it.hasNext() && (max <= 0 || results.size() < max);)
        {
            Map.Entry e = (Map.Entry) it.next();
            RID rid = RID.getRID((String) e.getKey());
            if (searchFromHere != null && searchFromHere.size() > 0 && !below(rid, searchFromHere))
                continue;
            IResource resource;
            try
            {
                resource = ResourceFactory.getInstance().getResource(rid, context);
            }
            catch (ResourceException x)
            {
                resource = null; // gone or not readable by this user
            }
            if (resource != null)
                results.add(createSearchResultObject(resource, ((Float) e.getValue()).floatValue()));
        }
        return results;
    }

    private static boolean below(RID rid, IRidList folders)
    {
        for (int i = 0; i < folders.size(); i++)
        {
            if (folders.get(i).isAncestorOfOrSelf(rid))
                return true;
        }
        return false;
    }

    private static IRidList ridList(ICollection searchFromHere) throws ResourceException
    {
        IRidList list = new RidList();
        if (searchFromHere != null)
            list.add(searchFromHere.getRID());
        return list;
    }

    public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException
    {
        return executeQuery(queryEntries, context, initMaxRawResults, null, null);
    }

    public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere) throws WcmException
    {
        return executeQuery(queryEntries, context, initMaxRawResults, searchFromHere, null);
    }

    /** Languages are not told apart by this engine. */
    public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, Set languages) throws WcmException
    {
        IRidList folders = ridList(searchFromHere);
        return results(rank(queryEntries, folders, context), folders, context, initMaxRawResults);
    }

    /** Used by SearchSession. */
    public ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, IRidList searchFromHere) throws WcmException
    {
        return results(rank(queryEntries, searchFromHere, context), searchFromHere, context, initMaxRawResults);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context) throws WcmException
    {
        return executeQueryWithSession(queryEntries, context, 0, (ICollection) null, null);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, ICollection searchFromHere) throws WcmException
    {
        return executeQueryWithSession(queryEntries, context, 0, searchFromHere, null);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException
    {
        return executeQueryWithSession(queryEntries, context, initMaxRawResults, (ICollection) null, null);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere) throws WcmException
    {
        return executeQueryWithSession(queryEntries, context, initMaxRawResults, searchFromHere, null);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, ISortPropertyName sortProperty) throws WcmException
    {
        return getNewSearchSession(queryEntries, ridList(searchFromHere), this, context, initMaxRawResults, sortProperty);
    }

    public ISearchSession executeQueryWithSession(IQueryEntryList queryEntryList, IResourceContext context, int initNumberMaxRawRes, IRidList searchFromHereRidList, ISortPropertyName sortProperty, Set languages) throws WcmException
    {
        return getNewSearchSession(queryEntryList, searchFromHereRidList, this, context, initNumberMaxRawRes, sortProperty);
    }

    /** The documents sharing the most frequent terms of the given ones (these left out). */
    public ISearchResultList searchSimilarDocuments(IResourceList similarDocsInput, int initMaxRawResults) throws WcmException
    {
        IQueryEntryList query = new QueryEntryList();
        Set inputs = new HashSet();
        for (int i = 0; i < similarDocsInput.size(); i++)
        {
            String rid = similarDocsInput.get(i).getRID().toString();
            inputs.add(rid);
            for (Iterator it = iterator(); it.hasNext();)
            {
                String indexId = ((IIndex) it.next()).getIndexId();
                if (!SearchEngine.getInstance().exists(indexId))
                    continue;
                List terms = SearchEngine.getInstance().documentTerms(indexId, rid);
                for (int t = 0; t < terms.size() && t < 10; t++)
                {
                    if (query.size() > 0)
                        query.addOrOperator();
                    query.addTermQuery((String) terms.get(t), IQueryEntry.ACTION_EXACT);
                }
            }
        }
        IResourceContext context = similarDocsInput.size() > 0 ? similarDocsInput.get(0).getContext() : null;
        Map ranks = query.size() == 0 ? new HashMap() : rank(query, null, context);
        ranks.keySet().removeAll(inputs);
        return results(ranks, null, context, initMaxRawResults);
    }

    public ISearchSession searchSimilarDocumentsWithSession(IResourceList similarDocsInput) throws WcmException
    {
        return searchSimilarDocumentsWithSession(similarDocsInput, 0);
    }

    public ISearchSession searchSimilarDocumentsWithSession(IResourceList similarDocsInput, int initMaxRawResults) throws WcmException
    {
        IResourceContext context = similarDocsInput.size() > 0 ? similarDocsInput.get(0).getContext() : null;
        return getNewSearchSession(similarDocsInput, this, context, initMaxRawResults, null);
    }

    /** The index terms within two edits of each given term, nearest first. */
    public Collection searchSimilarTerms(Collection terms, int maxNumberOfTerms) throws WcmException
    {
        final Map distance = new HashMap();
        for (Iterator it = iterator(); it.hasNext();)
        {
            String indexId = ((IIndex) it.next()).getIndexId();
            if (!SearchEngine.getInstance().exists(indexId))
                continue;
            for (Iterator t = SearchEngine.getInstance().terms(indexId).iterator(); t.hasNext();)
            {
                String term = (String) t.next();
                for (Iterator g = terms.iterator(); g.hasNext();)
                {
                    String given = ((String) g.next()).toLowerCase();
                    int d = SearchEngine.editDistance(term, given);
                    if (d > 0 && d <= 2 && (!distance.containsKey(term) || ((Integer) distance.get(term)).intValue() > d))
                        distance.put(term, new Integer(d));
                }
            }
        }
        List similar = new ArrayList(distance.keySet());
        Collections.sort(similar, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                int c = ((Integer) distance.get(a)).intValue() - ((Integer) distance.get(b)).intValue();
                return c != 0 ? c : ((String) a).compareTo((String) b);
            }
        });
        return maxNumberOfTerms > 0 && similar.size() > maxNumberOfTerms ? similar.subList(0, maxNumberOfTerms) : similar;
    }

    public ISearchResultList getSearchResults(List resources, IResourceContext context) throws ResourceException
    {
        ISearchResultList results = new SearchResultList();
        try
        {
            for (Iterator it = resources.iterator(); it.hasNext();)
                results.add(createSearchResultObject((IResource) it.next(), 1.0f));
        }
        catch (WcmException x)
        {
            throw new ResourceException(x.getMessage(), x);
        }
        return results;
    }
}
