/*
 * Builds a query list from a table of parameters plus a date window, then checks its rows, their
 * search actions and property, and the did-you-mean list and term derived from it. rows renders a
 * list as one string so the whole layout can be compared at once.
 */
package com.torberel.wcm.control.released.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torberel.wcm.control.util.search.SearchQueryBuilder;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A search control's parameters become a query list: the terms joined by the term connection, a
 * date window on the last modification, and a "did you mean" list with the suggested term.
 */
public class SearchQueryListBuilderTest
{
    private static String rows(IQueryEntryList list)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            IQueryEntry e = list.get(i);
            // Attribute rows print their property name before the value; brackets and operators
            // print only their values.
            s.append(i == 0 ? "" : " ").append(e.getPropertyName() == null ? "" : e.getPropertyName().getName() + ":").append(e.getValue());
            if (e.getValue2() != null)
                s.append("..").append(e.getValue2());
        }
        return s.toString();
    }

    @Test
    public void termsDateWindowAndDidYouMean() throws Exception
    {
        Hashtable params = new Hashtable();
        params.put(SearchQueryBuilder.PARAM_SEARCH_TERM, "apples \"green pears\"");
        params.put(SearchQueryBuilder.PARAM_TERM_CONNECTION, "or");
        SearchQueryListBuilder builder = new SearchQueryListBuilder(params);
        builder.setSelectedStartDate(new Date(0));
        // The window ends one millisecond before a day after the epoch; formatting drops the
        // milliseconds.
        builder.setSelectedEndDate(new Date(24L * 60 * 60 * 1000 - 1));

        IQueryEntryList list = builder.buildSearchQueryList();
        // the dates are written in the local time zone
        String start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0));
        String end = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(24L * 60 * 60 * 1000 - 1));
        assertEquals("( ( apples OR green pears ) ) AND modified:" + start + ".." + end, rows(list));
        // Rows 2 and 4 are apples and green pears: the plain word gets linguistic, the quoted
        // phrase exact.
        assertEquals(IQueryEntry.ACTION_LINGUISTIC, list.get(2).getTermAction());
        assertEquals(IQueryEntry.ACTION_EXACT, list.get(4).getTermAction());
        assertEquals(IQueryEntry.ACTION_BETWEEN, list.get(list.size() - 1).getTermAction());
        assertEquals(PropertyName.createLastModified(), list.get(list.size() - 1).getPropertyName());

        IQueryEntryList didYouMean = builder.buildDidYouMeanQueryEntries(list, "apples", "apple");
        // Row 2 held apples, the old term, so it is the row replaced.
        assertEquals("apple", didYouMean.get(2).getValue());
        assertEquals("apple green pears", SearchQueryListBuilder.getDidYouMeanTerm(didYouMean, "apples green pears"));
        // The unchanged list rejoins its term rows into the old term, so no suggestion is
        // returned.
        assertNull(SearchQueryListBuilder.getDidYouMeanTerm(list, "apples green pears"));
    }
}
