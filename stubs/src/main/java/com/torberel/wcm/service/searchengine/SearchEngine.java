// Stand-in for the external search engine behind the index management service (outside code not in
// this commit): a small in-memory engine. Each index holds documents (a RID with the terms of its
// name and text content and its property values); a query list of terms, attribute conditions,
// AND/OR/NOT and brackets is answered with the matching RIDs ranked by tf-idf.
package com.torberel.wcm.service.searchengine;

import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class SearchEngine
{
    private static final SearchEngine instance = new SearchEngine();

    /** index id -> (rid -> Document) */
    private final Map indexes = new HashMap();

    /** index id + " " + taxonomy -> (class -> (training document rid -> term counts)) */
    private final Map taxonomies = new HashMap();

    private SearchEngine()
    {
    }

    public static SearchEngine getInstance()
    {
        return instance;
    }

    /** A document: term -> count, and property "namespace:name" -> values. */
    static final class Document
    {
        final Map terms = new HashMap();
        final Map properties = new HashMap();
        int length;
    }

    /** Splits text into lower-case words of letters and digits. */
    public static List tokenize(String text)
    {
        List words = new ArrayList();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c))
            {
                word.append(Character.toLowerCase(c));
            }
            else if (word.length() > 0)
            {
                words.add(word.toString());
                word.setLength(0);
            }
        }
        return words;
    }

    public static String propertyKey(IPropertyName name)
    {
        return name.getNamespace() + ":" + name.getName();
    }

    public synchronized void createIndex(String indexId)
    {
        if (!indexes.containsKey(indexId))
        {
            indexes.put(indexId, new LinkedHashMap());
        }
    }

    public synchronized boolean exists(String indexId)
    {
        return indexes.containsKey(indexId);
    }

    public synchronized void deleteIndex(String indexId)
    {
        indexes.remove(indexId);
        clearTaxonomies(indexId);
    }

    public synchronized void clearIndex(String indexId)
    {
        docs(indexId).clear();
        clearTaxonomies(indexId);
    }

    private void clearTaxonomies(String indexId)
    {
        for (Iterator it = taxonomies.keySet().iterator(); it.hasNext();)
        {
            if (((String) it.next()).startsWith(indexId + " "))
                it.remove();
        }
    }

    private static Map counts(String text)
    {
        Map counts = new HashMap();
        for (Iterator it = tokenize(text).iterator(); it.hasNext();)
        {
            String w = (String) it.next();
            Integer n = (Integer) counts.get(w);
            counts.put(w, new Integer(n == null ? 1 : n.intValue() + 1));
        }
        return counts;
    }

    /**
     * Makes the document a training example of exactly these classes of the taxonomy (none: it is
     * no training example there any more).
     */
    public synchronized void train(String indexId, String taxonomy, String rid, String text, Collection classes)
    {
        Map taxonomyClasses = (Map) taxonomies.get(indexId + " " + taxonomy);
        if (taxonomyClasses == null)
        {
            taxonomyClasses = new HashMap();
            taxonomies.put(indexId + " " + taxonomy, taxonomyClasses);
        }
        for (Iterator it = taxonomyClasses.values().iterator(); it.hasNext();)
            ((Map) it.next()).remove(rid);
        Map counts = counts(text);
        for (Iterator it = classes.iterator(); it.hasNext();)
        {
            String cls = (String) it.next();
            Map examples = (Map) taxonomyClasses.get(cls);
            if (examples == null)
            {
                examples = new HashMap();
                taxonomyClasses.put(cls, examples);
            }
            examples.put(rid, counts);
        }
    }

    /**
     * Classifies a text: class -> Float rank, for the classes ranked at least threshold and above
     * 0, best first, at most maxResults (0: all). A class scores the tf-idf weighted similarity of
     * the text to the summed term counts of its training documents (a term weighs log((n+1)/df)
     * for n training documents of the taxonomy, df of them holding it); the rank is that score
     * relative to the best class's, so the best class ranks 1.
     */
    public synchronized Map classify(String indexId, String taxonomy, String text, float threshold, int maxResults)
    {
        final Map ranks = new HashMap();
        Map taxonomyClasses = (Map) taxonomies.get(indexId + " " + taxonomy);
        if (taxonomyClasses != null)
        {
            Map df = new HashMap();
            Set examples = new java.util.HashSet();
            for (Iterator it = taxonomyClasses.values().iterator(); it.hasNext();)
            {
                for (Iterator x = ((Map) it.next()).entrySet().iterator(); x.hasNext();)
                {
                    Map.Entry e = (Map.Entry) x.next();
                    if (examples.add(e.getKey()))
                        add(df, ((Map) e.getValue()).keySet(), null);
                }
            }
            Map doc = counts(text);
            double best = 0;
            for (Iterator it = taxonomyClasses.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                Map centroid = new HashMap();
                for (Iterator x = ((Map) e.getValue()).values().iterator(); x.hasNext();)
                {
                    Map example = (Map) x.next();
                    add(centroid, example.keySet(), example);
                }
                double dot = 0, norm = 0;
                for (Iterator t = centroid.entrySet().iterator(); t.hasNext();)
                {
                    Map.Entry te = (Map.Entry) t.next();
                    double idf = Math.log((examples.size() + 1.0) / ((Integer) df.get(te.getKey())).intValue());
                    double w = ((Integer) te.getValue()).intValue() * idf;
                    norm += w * w;
                    Integer n = (Integer) doc.get(te.getKey());
                    if (n != null)
                        dot += n.intValue() * idf * w;
                }
                if (dot > 0)
                {
                    ranks.put(e.getKey(), new Float(dot / Math.sqrt(norm)));
                    best = Math.max(best, dot / Math.sqrt(norm));
                }
            }
            for (Iterator it = ranks.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                float rank = (float) (((Float) e.getValue()).floatValue() / best);
                if (rank < threshold)
                    it.remove();
                else
                    e.setValue(new Float(rank));
            }
        }
        List classes = new ArrayList(ranks.keySet());
        java.util.Collections.sort(classes, new java.util.Comparator()
        {
            public int compare(Object a, Object b)
            {
                int c = ((Float) ranks.get(b)).compareTo((Float) ranks.get(a));
                return c != 0 ? c : ((String) a).compareTo((String) b);
            }
        });
        Map result = new LinkedHashMap();
        for (int i = 0; i < classes.size() && (maxResults <= 0 || i < maxResults); i++)
            result.put(classes.get(i), ranks.get(classes.get(i)));
        return result;
    }

    /** Adds to the count of each term: its count in counts, or 1 if counts is null. */
    private static void add(Map sums, Collection terms, Map counts)
    {
        for (Iterator it = terms.iterator(); it.hasNext();)
        {
            Object term = it.next();
            Integer n = (Integer) sums.get(term);
            int add = counts == null ? 1 : ((Integer) counts.get(term)).intValue();
            sums.put(term, new Integer((n == null ? 0 : n.intValue()) + add));
        }
    }

    private Map docs(String indexId)
    {
        Map docs = (Map) indexes.get(indexId);
        if (docs == null)
        {
            throw new IllegalStateException("index " + indexId + " does not exist on the search engine");
        }
        return docs;
    }

    /** Adds or replaces a document. properties: "namespace:name" -> List of String values. */
    public synchronized void put(String indexId, String rid, String text, Map properties)
    {
        Document doc = new Document();
        List words = tokenize(text);
        for (Iterator it = words.iterator(); it.hasNext();)
        {
            String w = (String) it.next();
            Integer n = (Integer) doc.terms.get(w);
            doc.terms.put(w, new Integer(n == null ? 1 : n.intValue() + 1));
        }
        doc.length = words.size();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            doc.properties.put(e.getKey(), new ArrayList((Collection) e.getValue()));
        }
        docs(indexId).put(rid, doc);
    }

    /**
     * Changes the indexed property values of a document: the values of add are added, those of
     * delete removed ("namespace:name" -> List of String values), and the properties named in
     * deleteAll lose all values. False if the document is not in the index.
     */
    public synchronized boolean changeProperties(String indexId, String rid, Map add, Map delete, Collection deleteAll)
    {
        Document doc = (Document) docs(indexId).get(rid);
        if (doc == null)
            return false;
        for (Iterator it = deleteAll.iterator(); it.hasNext();)
            doc.properties.remove(it.next());
        for (Iterator it = delete.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            Collection values = (Collection) doc.properties.get(e.getKey());
            if (values != null)
                values.removeAll((Collection) e.getValue());
        }
        for (Iterator it = add.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            Collection values = (Collection) doc.properties.get(e.getKey());
            if (values == null)
            {
                values = new ArrayList();
                doc.properties.put(e.getKey(), values);
            }
            for (Iterator v = ((Collection) e.getValue()).iterator(); v.hasNext();)
            {
                Object value = v.next();
                if (!values.contains(value))
                    values.add(value);
            }
        }
        return true;
    }

    /**
     * The values of the property among the documents of the index that lie within two edits of the
     * given value (case is ignored), nearest first, at most max (0: all).
     */
    public synchronized List similarValues(String indexId, String propertyKey, String value, int max)
    {
        final Map distance = new HashMap();
        for (Iterator it = docs(indexId).values().iterator(); it.hasNext();)
        {
            Collection values = (Collection) ((Document) it.next()).properties.get(propertyKey);
            for (Iterator v = values == null ? null : values.iterator(); v != null && v.hasNext();)
            {
                String have = (String) v.next();
                int d = editDistance(have.toLowerCase(), value.toLowerCase());
                if (d <= 2 && (!distance.containsKey(have) || ((Integer) distance.get(have)).intValue() > d))
                    distance.put(have, new Integer(d));
            }
        }
        List similar = new ArrayList(distance.keySet());
        java.util.Collections.sort(similar, new java.util.Comparator()
        {
            public int compare(Object a, Object b)
            {
                int c = ((Integer) distance.get(a)).intValue() - ((Integer) distance.get(b)).intValue();
                return c != 0 ? c : ((String) a).compareTo((String) b);
            }
        });
        return max > 0 && similar.size() > max ? new ArrayList(similar.subList(0, max)) : similar;
    }

    public synchronized boolean remove(String indexId, String rid)
    {
        return docs(indexId).remove(rid) != null;
    }

    public synchronized boolean contains(String indexId, String rid)
    {
        return docs(indexId).containsKey(rid);
    }

    public synchronized int size(String indexId)
    {
        return docs(indexId).size();
    }

    /** The terms of the index, sorted. */
    public synchronized Set terms(String indexId)
    {
        Set all = new TreeSet();
        for (Iterator it = docs(indexId).values().iterator(); it.hasNext();)
        {
            all.addAll(((Document) it.next()).terms.keySet());
        }
        return all;
    }

    /** The terms of a document, most frequent first. */
    public synchronized List documentTerms(String indexId, String rid)
    {
        Document doc = (Document) docs(indexId).get(rid);
        List terms = new ArrayList();
        if (doc != null)
        {
            terms.addAll(doc.terms.keySet());
            final Map counts = doc.terms;
            java.util.Collections.sort(terms, new java.util.Comparator()
            {
                public int compare(Object a, Object b)
                {
                    return ((Integer) counts.get(b)).intValue() - ((Integer) counts.get(a)).intValue();
                }
            });
        }
        return terms;
    }

    /** Runs the query on the index: rid -> Float rank of each matching document. */
    public synchronized Map search(String indexId, IQueryEntryList query)
    {
        Map docs = docs(indexId);
        int[] pos = { 0 };
        Map hits = expression(docs, query, pos);
        return hits == null ? new HashMap() : hits;
    }

    // expression := unit { [AND|OR|NOT] unit }   (no operator means AND, NOT means AND NOT)
    private Map expression(Map docs, IQueryEntryList query, int[] pos)
    {
        Map result = null;
        String op = IQueryEntry.OPERATOR_AND;
        while (pos[0] < query.size())
        {
            IQueryEntry e = query.get(pos[0]);
            if (IQueryEntry.ROW_TYPE_OPERATOR.equals(e.getRowType()))
            {
                op = IQueryEntry.OPERATOR_NOT.equals(e.getValue()) ? IQueryEntry.OPERATOR_NOT : e.getValue();
                pos[0]++;
                continue;
            }
            if (IQueryEntry.ROW_TYPE_BRACKET.equals(e.getRowType()) && IQueryEntry.BRACKET_CLOSE.equals(e.getValue()))
            {
                pos[0]++;
                break;
            }
            Map unit;
            if (IQueryEntry.ROW_TYPE_BRACKET.equals(e.getRowType()))
            {
                pos[0]++;
                unit = expression(docs, query, pos);
                if (unit == null)
                    unit = new HashMap();
            }
            else
            {
                unit = match(docs, e);
                pos[0]++;
            }
            result = combine(result, unit, op);
            op = IQueryEntry.OPERATOR_AND;
        }
        return result;
    }

    private static Map combine(Map left, Map right, String op)
    {
        Map result = new HashMap();
        if (IQueryEntry.OPERATOR_OR.equals(op))
        {
            if (left != null)
                result.putAll(left);
            for (Iterator it = right.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                Float have = (Float) result.get(e.getKey());
                result.put(e.getKey(), new Float((have == null ? 0 : have.floatValue()) + ((Float) e.getValue()).floatValue()));
            }
        }
        else if (IQueryEntry.OPERATOR_NOT.equals(op))
        {
            if (left != null)
                result.putAll(left);
            result.keySet().removeAll(right.keySet());
        }
        else if (left == null)
        {
            result.putAll(right);
        }
        else
        {
            for (Iterator it = left.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                Float r = (Float) right.get(e.getKey());
                if (r != null)
                    result.put(e.getKey(), new Float(((Float) e.getValue()).floatValue() + r.floatValue()));
            }
        }
        return result;
    }

    private Map match(Map docs, IQueryEntry e)
    {
        Map hits = new HashMap();
        if (IQueryEntry.ROW_TYPE_ATTRIBUTE.equals(e.getRowType()))
        {
            String key = propertyKey(e.getPropertyName());
            for (Iterator it = docs.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry d = (Map.Entry) it.next();
                Collection values = (Collection) ((Document) d.getValue()).properties.get(key);
                if (values != null && anyValueMatches(values, e))
                    hits.put(d.getKey(), new Float(1));
            }
            return hits;
        }
        List words = tokenize(e.getValue() == null ? "" : e.getValue());
        Map all = null;
        for (Iterator w = words.iterator(); w.hasNext();)
        {
            String word = (String) w.next();
            Map wordHits = new HashMap();
            int df = 0;
            for (Iterator it = docs.values().iterator(); it.hasNext();)
            {
                if (termCount((Document) it.next(), word, e.getTermAction()) > 0)
                    df++;
            }
            double idf = Math.log(1.0 + (double) docs.size() / Math.max(1, df));
            for (Iterator it = docs.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry d = (Map.Entry) it.next();
                Document doc = (Document) d.getValue();
                int tf = termCount(doc, word, e.getTermAction());
                if (tf > 0)
                    wordHits.put(d.getKey(), new Float(e.getTermWeight() * tf * idf / Math.max(1, doc.length)));
            }
            all = all == null ? wordHits : combine(all, wordHits, IQueryEntry.OPERATOR_AND);
        }
        return all == null ? hits : all;
    }

    /** How often the word occurs: exactly, as a prefix (linguistic) or within one edit (fuzzy). */
    private static int termCount(Document doc, String word, byte action)
    {
        if (action == IQueryEntry.ACTION_EXACT)
        {
            Integer n = (Integer) doc.terms.get(word);
            return n == null ? 0 : n.intValue();
        }
        int count = 0;
        for (Iterator it = doc.terms.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry t = (Map.Entry) it.next();
            String term = (String) t.getKey();
            boolean hit = action == IQueryEntry.ACTION_LINGUISTIC ? term.startsWith(word) : editDistance(term, word) <= 1;
            if (hit)
                count += ((Integer) t.getValue()).intValue();
        }
        return count;
    }

    private static boolean anyValueMatches(Collection values, IQueryEntry e)
    {
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            String v = (String) it.next();
            int c = v.compareTo(e.getValue());
            switch (e.getTermAction())
            {
                case IQueryEntry.ACTION_LESS_OR_EQUAL:
                    if (c <= 0) return true;
                    break;
                case IQueryEntry.ACTION_GREATER_OR_EQUAL:
                    if (c >= 0) return true;
                    break;
                case IQueryEntry.ACTION_BETWEEN:
                    if (c >= 0 && (e.getValue2() == null || v.compareTo(e.getValue2()) <= 0)) return true;
                    break;
                case IQueryEntry.ACTION_EXACT:
                    if (c == 0) return true;
                    break;
                default:
                    if (v.toLowerCase().indexOf(e.getValue().toLowerCase()) != -1) return true;
            }
        }
        return false;
    }

    public static int editDistance(String a, String b)
    {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++)
        {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
            {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }
}
