/*
 * Wraps one SearchQueryBuilder and forwards every call to it, so the search settings and query
 * construction all live in that builder. A caller sets values such as the search term, term
 * connection, dates and included fields through the setters, then calls a build method to get
 * query entries from the same builder. The getters read back what the builder holds. The static
 * helpers call SearchQueryBuilder's static methods and don't use this instance's builder.
 */
package com.torberel.wcm.control.released.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.control.util.search.SearchQueryBuilder;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;

import java.util.Date;
import java.util.Hashtable;

/**
 * Delegates building of search query entry lists to a {@link SearchQueryBuilder}.
 */
public class SearchQueryListBuilder {
  /**
   * Created by whichever constructor runs and not replaced anywhere in this class. Every instance
   * method goes through it, so values set here are held by the builder, not by this class.
   */
  private SearchQueryBuilder searchQueryBuilder = null;

  public SearchQueryListBuilder () {
    searchQueryBuilder = new SearchQueryBuilder ();
  }

  /**
   * The table goes straight into the builder's constructor; which keys it reads is decided there.
   */
  public SearchQueryListBuilder (Hashtable ht) {
    searchQueryBuilder = new SearchQueryBuilder (ht);
  }

  /**
   *
   * @param ht Hashtable
   */
  public void setSearchParameters ( Hashtable ht ){
    // Hands the table to the builder made in the constructor instead of creating a new builder.
    searchQueryBuilder.setSearchParameters(ht);
  }

  public void setTermConnection (String termConnection)
  {
    searchQueryBuilder.setTermConnection(termConnection);
  }

  public String getTermConnection ()
  {
    return searchQueryBuilder.getTermConnection();
  }

  public void setDescriptionIncluded (boolean include)
  {
    searchQueryBuilder.setDescriptionIncluded(include);
  }

  public boolean isDescriptionIncluded ()
  {
    return searchQueryBuilder.isDescriptionIncluded();
  }

  public void setDisplaynameIncluded (boolean include)
  {
    searchQueryBuilder.setDisplaynameIncluded(include);
  }

  public boolean isDisplaynameIncluded ()
  {
    return searchQueryBuilder.isDisplaynameIncluded();
  }

  public void setSelectedSimilarTerms (String similarTerms)
  {
    searchQueryBuilder.setSelectedSimilarTerms(similarTerms);
  }

  public String getSelectedSimilarTerms ()
  {
    return searchQueryBuilder.getSelectedSimilarTerms();
  }

  public void setSelectedDescription (String description)
  {
    searchQueryBuilder.setSelectedDescription(description);
  }

  public String getSelectedDescription ()
  {
    return searchQueryBuilder.getSelectedDescription();
  }

  public void setSelectedTitle (String title)
  {
    searchQueryBuilder.setSelectedTitle(title);
  }

  public String getSelectedTitle ()
  {
    return searchQueryBuilder.getSelectedTitle();
  }

  public void setSelectedNotOlderRange (String notOlderRange)
  {
    searchQueryBuilder.setSelectedNotOlderRange(notOlderRange);
  }

  public String getSelectedNotOlderRange ()
  {
    return searchQueryBuilder.getSelectedNotOlderRange();
  }

  public void setSelectedCustomProps (String customProps)
  {
    searchQueryBuilder.setSelectedCustomProps( customProps);
  }

  public String getSelectedCustomProps () {
    return searchQueryBuilder.getSelectedCustomProps();
  }

  public void setSearchAddProps (String searchAddProps)
  {
    searchQueryBuilder.setSearchAddProps ( searchAddProps);
  }

  public String getSearchAddProps ()
  {
    return searchQueryBuilder.getSearchAddProps();
  }

  public void setSelectedSearchAction (String searchAction)
  {
    searchQueryBuilder.setSelectedSearchAction ( searchAction);
  }

  public String getSelectedSearchAction ()
  {
    return searchQueryBuilder.getSelectedSearchAction ();
  }

  public void setSelectedEndDate (Date endDate)
  {
    searchQueryBuilder.setSelectedEndDate ( endDate);
  }

  public Date getSelectedEndDate ()
  {
    return searchQueryBuilder.getSelectedEndDate ();
  }

  public void setSelectedStartDate (Date startDate)
  {
    searchQueryBuilder.setSelectedStartDate ( startDate);
  }

  public Date getSelectedStartDate ()
  {
    return searchQueryBuilder.getSelectedStartDate();
  }

  public void setSelectedItems (String selectedItems)
  {
    searchQueryBuilder.setSelectedItems ( selectedItems);
  }

  public String getSelectedItems ()
  {
    return searchQueryBuilder.getSelectedItems();
  }

  public void setSearchTerm (String searchTerm)
  {
    searchQueryBuilder.setSearchTerm ( searchTerm);
  }

  public String getSearchTerm ()
  {
    return searchQueryBuilder.getSearchTerm ();
  }

  /**
   * Builds from whatever state the builder holds at call time, so the setters must run before this
   * if their values are to count.
   */
  public IQueryEntryList buildSearchQueryList () throws WcmException {
    return this.searchQueryBuilder.buildSearchQueryEntries();
  }

  public IQueryEntryList buildDidYouMeanQueryEntries ( IQueryEntryList queryEntryList, String oldSearchTerm, String newSearchTerm ) throws WcmException {
    // All three arguments pass through unchanged; the builder decides how the old and new terms
    // change the given list.
    return this.searchQueryBuilder.buildDidYouMeanQueryEntries( queryEntryList, oldSearchTerm, newSearchTerm );
  }

  public IQueryEntryList buildDidYouMeanQueryEntries ( IQueryEntryList queryEntryList ) throws WcmException {
    // Passes an empty string for both the old and the new search term; otherwise the same as the
    // three-argument overload.
    return this.searchQueryBuilder.buildDidYouMeanQueryEntries ( queryEntryList, "", "");
  }
  public IQueryEntry buildQueryEntryTimeWindow( IPropertyName propertyName, Date start, Date end) throws WcmException {
    // The property name and both dates are passed to the builder unchanged; how a null start or
    // end is treated is up to the builder.
    return this.searchQueryBuilder.buildQueryEntryTimeWindow(propertyName, start, end);
  }

  public  IQueryEntry buildQueryEntryDate( IPropertyName propertyName, Date newDate, byte action ) throws WcmException {
    // The action byte is passed through unchanged, and the builder gives it its meaning.
    return this.searchQueryBuilder.buildQueryEntryDate(propertyName, newDate, action);
  }

  public static byte getBestSearchAction ( String newTerm) {
    // Static, so it reads no builder state; the same term gives the same result no matter how any
    // instance is configured.
    return SearchQueryBuilder.getBestSearchAction(newTerm);
  }

  public static String getDidYouMeanTerm( IQueryEntryList queryEntryList, String oldSearchTerm ) throws WcmException {
    // Static like the one above, it works only from the given list and term, not from any settings
    // made on an instance.
    return SearchQueryBuilder.getDidYouMeanTerm(queryEntryList, oldSearchTerm );
  }

  public IQueryEntry buildQueryEntryConnector ( String conn) throws WcmException {
    // The connector string is passed through unchanged, and the builder turns it into a query
    // entry.
    return this.searchQueryBuilder.buildQueryEntryConnector( conn);
  }
}
