package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.service.indexmanagement.AbstractIndexCollection;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RidList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>The class AbstractSearchIndexCollection should be a super class for
 * each search index collection object.</p>
 *
 *
 */
public abstract class AbstractSearchIndexCollection extends AbstractIndexCollection implements ISearchIndexCollection
{
  /**
   * A single static logger shared by all instances and subclasses.
   */
  private static Location log = Location.getLocation(AbstractSearchIndexCollection.class.getName());

  private ISearchUtils searchUtils = null;
  /**
   * Defaults to 0. The setter accepts any int unchecked, including negative values.
   */
  private int maxSnippetWords = 0;

  /**
   * Only stored and returned here. Whether it has any effect depends on the subclass that reads
   * it.
   */
  private boolean searchWithoutCache = false;

  // list of properties the client wants to retrieve with queries
  private Set fetchPropertyList = null;




  /**
   * Constructor.
   */
  public AbstractSearchIndexCollection(Collection indexes)
  {
    // Must be the first statement. searchUtils is only created after the super constructor has
    // returned.
    super(indexes);

    // A creation failure is only logged and leaves searchUtils null. Construction still succeeds,
    // and the failure surfaces later as a ResourceException from createInitialProperty or
    // getPropertyType.
    searchUtils = createSearchUtilsInstance();
  }




  // * * * *
  // * * * * General search methods
  // * * * *


  /**
   * Returns the actual search result list.
   * <p>
   * <code>searchResults</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param    queryEntries   collection of query entries
   *        the specified query input
   * @param   initMaxRawResults   max raw results.
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException;


  /**
   * Returns the actual search result list.
   * <p>
   * <code>searchResults</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param    queryEntries   collection of query entries
   *        the specified query input
   * @param   initMaxRawResults   max raw results.
   * @param searchFromHere a collection specifying the taxonomy nodes / collections, under which the
   * query entries of this search are to be executed. so the search result will contain only such resources,
   * which are assigned to at least one of these taxonomy nodes / collections, or which are stored in one of these
   * collections. Specify 'null' to get results of the whole index.
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere) throws WcmException;


  /**
   * Returns the actual search result list for the given languages.
   */
  public abstract ISearchResultList executeQuery(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, Set languages) throws WcmException;


  /**
   * Returns the actual search result session.
   * <p>
   * <code>SearchSession</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param queryEntries list of queryEntries
   * @param context resource context
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context) throws WcmException;


  /**
   * Returns the actual search result session.
   * <p>
   * <code>SearchSession</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param queryEntries list of queryEntries
   * @param context resource context
   * @param searchFromHere a collection specifying the taxonomy nodes / collections, under which the
   * query entries of this search are to be executed. so the search result will contain only such resources,
   * which are assigned to at least one of these taxonomy nodes / collections, or which are stored in one of these
   * collections. Specify 'null' to get results of the whole index.
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, ICollection searchFromHere) throws WcmException;


  /**
   * Returns the actual search result session.
   * <p>
   * <code>SearchSession</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param queryEntries list of queryEntries
   * @param context resource context
   * @param   initMaxRawResults   max raw results.
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults) throws WcmException;


  /**
   * Returns the actual search result session.
   * <p>
   * <code>SearchSession</code> contains a list of <code>ISearchResult</code>. An entry
   * represent the result of a search request performed by <code>executeQuery</code>.
   * <p>
   * @param queryEntries list of queryEntries
   * @param context resource context
   * @param   initMaxRawResults   max raw results.
   * @param searchFromHere a collection specifying the taxonomy nodes / collections, under which the
   * query entries of this search are to be executed. so the search result will contain only such resources,
   * which are assigned to at least one of these taxonomy nodes / collections, or which are stored in one of these
   * collections. Specify 'null' to get results of the whole index.
   * @throws com.torberel.wcm.WcmException a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere) throws WcmException;


  /**
   * Returns the actual search result session, sorted by the given property.
   *
   * @see com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection#executeQueryWithSession(com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList, com.torberel.wcm.repository.IResourceContext, int, com.torberel.wcm.repository.ICollection, com.torberel.wcm.service.indexmanagement.retrieval.search.ISortPropertyName)
   */
  public abstract ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, ISortPropertyName sortProperty) throws WcmException;


  /**
   * Returns the actual search result session.
   * Wraps the given collection into a RID list and delegates to the RID list variant.
   *
   * @see com.torberel.wcm.service.indexmanagement.retrieval.search.ISearchIndexCollection#executeQueryWithSession(com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList, com.torberel.wcm.repository.IResourceContext, int, com.torberel.wcm.repository.ICollection, com.torberel.wcm.service.indexmanagement.retrieval.search.ISortPropertyName)
   */
  public ISearchSession executeQueryWithSession(IQueryEntryList queryEntries, IResourceContext context, int initMaxRawResults, ICollection searchFromHere, ISortPropertyName sortProperty, Set languages) throws WcmException
  {
    // A null collection yields an empty RID list, never null, so the RID-list overload always
    // receives a non-null list. A non-null collection contributes exactly one RID.
    IRidList searchFromHereList = new RidList();
    if (searchFromHere != null)
      searchFromHereList.add(searchFromHere.getRID());

    // Passes everything on unchanged, apart from the collection-to-RID-list step. In this class
    // the target always throws, so this overload only works once a subclass overrides the RID-list
    // variant.
    return (executeQueryWithSession(queryEntries, context, initMaxRawResults, searchFromHereList, sortProperty, languages));
  }


  /**
   * Returns the actual search result session.
   * Not supported by this implementation.
   *
   * @param queryEntryList list of queryEntries
   * @param context resource context
   * @param   initNumberMaxRawRes   max raw results.
   * @param searchFromHereRidList a list specifying the taxonomy nodes / collections, under which the
   * query entries of this search are to be executed. so the search result will contain only such resources,
   * which are assigned to at least one of these taxonomy nodes / collections, or which are stored in one of these
   * collections. Specify 'null' to get results of the whole index.
   */
  public ISearchSession executeQueryWithSession(IQueryEntryList queryEntryList, IResourceContext context, int initNumberMaxRawRes, IRidList searchFromHereRidList, ISortPropertyName sortProperty, Set languages) throws WcmException
  {
    // Every call through the ICollection overload above ends here. It throws NotSupportedException
    // unless a subclass overrides this method.
    throw new NotSupportedException();
  }




  // * * * *
  // * * * * Similar search methods
  // * * * *

  /**
   * Returns all documents that are similar to documents specified in the collection <code>similarDocsInput</code>.
   * <p>
   *
   * @param   similarDocsInput  collection of similar documents
   * @param   initMaxRawResults  maximum raw results
   * @throws WcmException  a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchResultList searchSimilarDocuments(IResourceList similarDocsInput, int initMaxRawResults) throws WcmException;


  /**
   * Retrieves similar documents.
   * <p>
   * @param   similarDocsInput  collection of similar documents
   * @throws WcmException  a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession searchSimilarDocumentsWithSession(IResourceList similarDocsInput) throws WcmException;


  /**
   * Retrieves similar documents.
   * <p>
   * @param   similarDocsInput  collection of similar documents
   * @param   initMaxRawResults  maximum raw results
   * @throws WcmException  a concrete subexception of <code>WcmException</code>
   *         if it failed.
   */
  public abstract ISearchSession searchSimilarDocumentsWithSession(IResourceList similarDocsInput, int initMaxRawResults) throws WcmException;


  /**
   * The methods searches for similar terms.
   *
   * @param   terms  collection of terms.
   * @param   maxNumberOfTerms  maximum number of terms
   * @return   a collection of similar terms.
   * @throws com.torberel.wcm.WcmException  instance of <code>WcmException</code>
   *         if it failed.
   */
  public abstract Collection searchSimilarTerms(Collection terms, int maxNumberOfTerms) throws WcmException;




  // * * * *
  // * * * * Config methods
  // * * * *

  public void setMaxSnippetWords(int numOfWords)
  {
    // Stored without a range check. The value is only used by whatever subclass or caller reads it
    // back.
    this.maxSnippetWords = numOfWords;
  }


  public int getMaxSnippetWords()
  {
    return this.maxSnippetWords;
  }


  /**
   * Ignored in this class; the flag is not stored. The same holds for the two setters that follow.
   */
  public void setRequestAttributes(boolean b)
  {
  }


  public void setRequestDidYouMean(boolean b)
  {
  }


  public void setRequestContentSnippets(boolean b)
  {
  }


  /**
   * This flag is only stored here. Reading it is left to subclasses.
   */
  public void setSearchWithoutCache(boolean b)
  {
    this.searchWithoutCache = b;
  }


  public boolean isSearchWithoutCache()
  {
    return searchWithoutCache;
  }




  // * * * *
  // * * * * Query persistence methods
  // * * * *

  public String getQueryAsString() throws WcmException
  {
    // Throws a WcmException that wraps NotSupportedException, so a catch for NotSupportedException
    // does not match here. loadQuery behaves the same way.
    throw new WcmException(new NotSupportedException("Operation not available yet."));
  }


  public void loadQuery(Properties props) throws WcmException
  {
    throw new WcmException(new NotSupportedException("Operation not available yet."));
  }




  // * * * *
  // * * * * Helper class and factory methods
  // * * * *

  /** This class simplifies the handling of
   *  Property Name Value Pairs. It can
   *  be used to create a String of Property Name Value Pairs.
   */
  public class PropertyInput
  {

    /**
     * This is an inner class, so an instance needs an enclosing collection object. The text starts
     * empty, and each add method appends to it.
     */
    private String m_input = new String();

    private static final String EQUAL_SIGN = " = ";
    /**
     * Each line ends with a newline followed by a carriage return, in that order. Code that parses
     * getInput must split on this exact pair.
     */
    private static final String BREAK = "\n\r";
    private static final String COMMENT_SIGN = "# ";

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public static final String MAX_RESULTS = "MaxResults";

    // These are only Property represenation for a Line:
    public static final String SEARCHTERM = "Searchterm";
    public static final String LOCATION = "Location";
    public static final String ROW_TYPE = "RowType";
    public static final String TERM_ACTION = "TermAction";
    public static final String TERM_WEIGHT = "TermWeight";
    public static final String VALUE = "Value";
    public static final String INDECES = "Indeces";
    public static final String INDEX_ID = "IndexID";


    /** These method adds a Property with its value.
     */
    public void addLine(String PropertyName, String PropertyValue)
    {
      // Name and value are appended verbatim, with no escaping. Each call copies the whole
      // accumulated string. For example, ("MaxResults", "10") appends "MaxResults = 10" plus the
      // break.
      m_input = m_input + PropertyName + EQUAL_SIGN + PropertyValue + BREAK;
    }

    /** This Method adds an empty Line.
     */
    public void addLine()
    {
      m_input = m_input + BREAK;
    }

    /**
     *  This method adds a comment. Every comment will start with the COMMENT_SIGN.
     */
    public void addComment(String comment)
    {
      m_input = m_input + COMMENT_SIGN + comment + BREAK;
    }

    /**
     *  This method adds a linenumber to the property name to indicate, that
     *  the properties belong together.
     * @param className  the name of the class
     * @param count the count of lines with the same class name
     * @param propertyName the name within the class
     * @param value the value of the property.
     */
    public void addDataLine(String className, int count, String propertyName, String value)
    {
      // The class name is written twice, the second time joined to the count. For example,
      // ("Query", 2, "Value", "x") gives the line "Query.Query2.Value = x". Keep this format in
      // step with createPropertyName.
      String property = className + "." + className + count + "." + propertyName;
      addLine(property, value);
    }




    /**
     *  this method returns the string representation of the properties.
     */
    public String getInput()
    {
      return m_input;
    }

    /**
     *	This method creates a Property from a class, count and a propertyName.
     */
    public String createPropertyName(String ClassName, int count, String PropertyName)
    {
      // Must produce the same key format as addDataLine. For example, ("Query", 0, "IndexID")
      // gives "Query.Query0.IndexID".
      return ClassName + "." + ClassName + count + "." + PropertyName;
    }

    /**
     * This method converts boolean to a true/false value.
     */
    public String convertBoolean(boolean flag)
    {
      // The output is lower case, "true" or "false", and matches what convertBoolean(String) reads
      // back.
      if (flag) return TRUE;
      else return FALSE;
    }

    /**
     * This method converts a true/false String into a boolean.
     */
    public boolean convertBoolean(String flag)
    {
      // Only "false" in any letter case yields false; any other text, including an empty string,
      // yields true. A null flag throws NullPointerException from the equalsIgnoreCase call.
      if (flag.equalsIgnoreCase(FALSE)) return false;
      else return true;
    }

  } // end of PropertyInput Class


  /**
   * Returns a new instance of a query entry.
   *
   * @return a new instance of a query entry
   */
  public IQueryEntry getNewQueryEntry()
  {
    // Returns null when the federated search instance cannot be obtained, so callers must check
    // the result.
    IQueryEntry queryEntry = null;
    IFederatedSearch fs = null;
    try {
      fs = getFederatedSearchInstance();
    } catch(WcmException e) {
      // A lookup failure is logged and swallowed rather than rethrown. Only WcmException is
      // caught; a ClassCastException from the lookup passes through.
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    }
    if (fs != null) {
      queryEntry = fs.getNewQueryEntry();
    }

    return queryEntry;
  }


  /**
   * Returns a new instance of a query entry list.
   *
   * @return a new instance of a query entry list.
   */
  public IQueryEntryList getNewQueryEntryList()
  {
    // Same contract as getNewQueryEntry: the result is null on lookup failure and the error is
    // only logged.
    IQueryEntryList queryEntryList = null;
    IFederatedSearch fs = null;
    try
    {
      fs = getFederatedSearchInstance();
    }
    catch (WcmException e)
    {
      log.errorT(e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    }
    if (fs != null)
    {
      queryEntryList = fs.getNewQueryEntryList();
    }

    return queryEntryList;
  }




  /**
   * Returns the IFederatedSearch instance provided by the index service.
   *
   * @return the IFederatedSearch instance
   * @throws WcmException in case the instance couldn't be retrieved.
   */
  private IFederatedSearch getFederatedSearchInstance() throws WcmException
  {
    // Looked up through the service factory on every call, with nothing cached. If the registered
    // service is not an IIndexService, an unchecked ClassCastException is thrown.
    IIndexService indexService = (IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    // The object is fetched by the name "federatedSearchInstance" and cast. A mismatching type
    // again fails with ClassCastException, not WcmException.
    return (IFederatedSearch)indexService.getObjectInstance("federatedSearchInstance");
  }


 /**
   * Returns a search result list for a list of resources.
   * <p>
   * @param resources a list of resources
   * @return a list of <code>ISearchResult</code>.
   * @throws ResourceException if it failed.
   */
  public abstract ISearchResultList getSearchResults(List resources, IResourceContext context) throws ResourceException;




  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param searchIndex specifies the single index to be searched in for this search.
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, ISearchIndex searchIndex) throws WcmException
  {
    // Throws NotSupportedException directly, unlike the query persistence methods, which wrap it.
    // This holds for all property distribution, range, value and document-feature methods in this
    // class.
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param propertyNameList the names of the properties, for which values are collected
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, IPropertyNameList propertyNameList, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param indexIdList a list of IDs referencing a set of indices
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, Collection indexIdList) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param indexIdList a list of IDs referencing a set of indices
   * @param propertyNameList a list of IPropertyName objects specifying the properties, for which property distributions should be collected.
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, Collection indexIdList, IPropertyNameList propertyNameList) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets aggregated values (as a property distribution list) for the related query entries.
   * Not supported by this implementation.
   *
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param propertyNameList
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyDistributionList getPropertyDistributionOverview(IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, IPropertyNameList propertyNameList) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the ranges the values of the given property are divided into.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param searchIndex specifies the single index to be searched in for this search.
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyRangeList getPropertyRanges(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, ISearchIndex searchIndex) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the ranges the values of the given property are divided into.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param indexIdList a list of IDs referencing a set of indices
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyRangeList getPropertyRanges(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, Collection indexIdList) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the ranges the values of the given property are divided into.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyRangeList getPropertyRanges(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the ranges the values of the given property are divided into.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param distributionParameters the parameters for this distribution.
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyRangeList getPropertyRanges(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, DistributionParameter distributionParameters) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the ranges the values of the given property are divided into.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param distributionParameters the parameters for this distribution.
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public IPropertyRangeList getPropertyRanges(IPropertyName propertyName, IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, DistributionParameter distributionParameters, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param searchIndex specifies the single index to be searched in for this search.
   * @throws WcmException always, as the operation is not available
   */
  public Collection getPropertyValues(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, ISearchIndex searchIndex) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param indexIdList a list of IDs referencing a set of indices
   * @throws WcmException always, as the operation is not available
   */
  public Collection getPropertyValues(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, Collection indexIdList) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property.
   * Not supported by this implementation.
   *
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @throws WcmException always, as the operation is not available
   */
  public Collection getPropertyValues(IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property for the given documents.
   * Not supported by this implementation.
   *
   * @param numOfDocList documents to take into account while looking for properties values
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @throws WcmException always, as the operation is not available
   */
  public List getPropertyValues(List numOfDocList, IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property for the given documents.
   * Not supported by this implementation.
   *
   * @param numOfDocList documents to take into account while looking for properties values
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHere specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param maxNumberOfValues the maximum number of values
   * @throws WcmException always, as the operation is not available
   */
  public List getPropertyValues(List numOfDocList, IPropertyName propertyName, IQueryEntryList queryEntryList, ICollection searchFromHere, IResourceContext context, Integer maxNumberOfValues) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of an indexed property for the given documents.
   * Not supported by this implementation.
   *
   * @param numOfDocList documents to take into account while looking for properties values
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public List getPropertyValues(List numOfDocList, IPropertyName propertyName, IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }




  /**
   * Gets the values of an indexed property for the given documents.
   * Not supported by this implementation.
   *
   * @param numOfDocList documents to take into account while looking for properties values
   * @param propertyName the name of the property
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param maxNumberOfValues the maximum number of values
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public List getPropertyValues(List numOfDocList, IPropertyName propertyName, IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, Integer maxNumberOfValues, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of several indexed properties.
   * Not supported by this implementation.
   *
   * @param numOfDocsListsMap documents to take into account while looking for properties values
   * @param propertyNames the names of the properties
   * @param queryEntryList
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public Map getPropertyValues(Map numOfDocsListsMap, IPropertyNameList propertyNames, IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }


  /**
   * Gets the values of several indexed properties.
   * Not supported by this implementation.
   *
   * @param numOfDocsListsMap documents to take into account while looking for properties values
   * @param propertyNames the names of the properties
   * @param queryEntryList query entries to be applied to the values of these properties
   * @param searchFromHereRidList specifies the taxonomy nodes / collections, under which the query entries of this search are searched.
   * @param context resource context
   * @param noEmptyValues whether empty values are left out
   * @param languages a set of languages
   * @throws WcmException always, as the operation is not available
   */
  public Map getPropertyValues(Map numOfDocsListsMap, IPropertyNameList propertyNames, IQueryEntryList queryEntryList, IRidList searchFromHereRidList, IResourceContext context, boolean noEmptyValues, Set languages) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }




  // * * * *
  // * * * * Protected (internal) methods
  // * * * *

  /**
   * Creates an instance of SearchSession with query entries.
   * @param queryEntries list of queryEntries
   * @param searchFromHereList a list of RIDs specifying the taxonomy nodes / collections, under which the
   * query entries of this search are to be executed. so the search result will contain only such resources,
   * which are assigned to at least one of these taxonomy nodes / collections, or which are stored in one of these
   * collections.
   * @param sic the search index collection
   * @param context resource context
   * @param initMaxRawResults max raw results
   * @param sortProperty the sort property
   * @return the corresponding search session instance
   * @throws WcmException if an error occured
   */
  protected ISearchSession getNewSearchSession(IQueryEntryList queryEntries, IRidList searchFromHereList, ISearchIndexCollection sic, IResourceContext context, int initMaxRawResults, ISortPropertyName sortProperty) throws WcmException
  {
    // The class is loaded by name through CrtClassLoaderRegistry, so this class has no
    // compile-time link to SearchSession.
    ISearchSession searchSession = null;
    try {
      // The Class array and the argument array must match in order and length. The Integer is
      // unwrapped to satisfy int.class. Any mismatch only shows up at runtime, and the catch below
      // wraps it.
      searchSession = (ISearchSession)CrtClassLoaderRegistry.forName("com.torberel.wcm.service.indexmanagement.retrieval.search.SearchSession").getConstructor(new Class[] {
          IQueryEntryList.class, IRidList.class, ISearchIndexCollection.class, IResourceContext.class, int.class, ISortPropertyName.class}).newInstance(new Object[] {
          queryEntries, searchFromHereList, sic, context, new Integer(initMaxRawResults), sortProperty});
    } catch(Exception e) {
      // Lookup, constructor selection and constructor failures all become one WcmException with
      // the cause kept. For an exception raised inside the constructor, reflection delivers
      // InvocationTargetException, whose message is null, so the text then ends in "null".
      throw new WcmException("AbstractSearchIndexCollection: unable to get search session instance: " + e.getMessage(), e);
    }
    return searchSession;
  }


  /**
   * Creates an instance of SearchSession with similar documents.
   *
   * @param similarDocsInput list of similar documents
   * @param sic the search index collection
   * @param context resource context
   * @param initMaxRawResults max raw results
   * @param sortProperty the sort property
   * @throws WcmException if an error occured
   * @return the corresponding search session instance
   */
  protected ISearchSession getNewSearchSession(IResourceList similarDocsInput, ISearchIndexCollection sic, IResourceContext context, int initMaxRawResults, ISortPropertyName sortProperty) throws WcmException
  {
    // Same reflective pattern as the overload above, but with a five-argument constructor that
    // takes a resource list instead of query entries and RIDs.
    ISearchSession searchSession = null;
    try {
      searchSession = (ISearchSession)CrtClassLoaderRegistry.forName("com.torberel.wcm.service.indexmanagement.retrieval.search.SearchSession").getConstructor(new Class[] {
          IResourceList.class, ISearchIndexCollection.class, IResourceContext.class, int.class, ISortPropertyName.class}).newInstance(new Object[] {
          similarDocsInput, sic, context, new Integer(initMaxRawResults), sortProperty});
    } catch(Exception e) {
      throw new WcmException("AbstractSearchIndexCollection: unable to get search session instance: " + e.getMessage(), e);
    }
    return searchSession;
  }


  /**
   * Instantiates an instance of SearchResult with a resource and sets its rank value.
   * @param resource the resource
   * @param rankValue the rank value to be set
   * @throws WcmException if an error occured
   * @return the corresponding search result instance
   */
  protected ISearchResult createSearchResultObject(IResource resource, float rankValue) throws WcmException
  {
    ISearchResult searchResult = null;
    try {
      // The Float argument is unwrapped to match the primitive float.class parameter of the
      // constructor.
      searchResult = (ISearchResult)CrtClassLoaderRegistry.forName("com.torberel.wcm.service.indexmanagement.retrieval.search.SearchResult").getConstructor(new Class[] {
          IResource.class, float.class}).newInstance(new Object[] {
          resource, new Float(rankValue)});
    } catch(Exception e) {
      throw new WcmException("AbstractSearchIndexCollection: unable to get search result instance: " + e.getMessage(), e);
    }

    return searchResult;
  }


  /**
   * This static twin of createSearchResultObject is usable without an instance. Both must name the
   * same class and constructor signature.
   */
  public static ISearchResult createNewSearchResultObject(IResource resource, float rankValue) throws WcmException
  {
    ISearchResult searchResult = null;
    try
    {
      searchResult = (ISearchResult) CrtClassLoaderRegistry.forName("com.torberel.wcm.service.indexmanagement.retrieval.search.SearchResult").getConstructor(new Class[]
      { IResource.class, float.class }).newInstance(new Object[]
      { resource, new Float(rankValue) });
    }
    catch (Exception e)
    {
      throw new WcmException("AbstractSearchIndexCollection: unable to get search result instance: " + e.getMessage(), e);
    }

    return searchResult;
  }


  /**
   * Delegates to SearchUtils. It throws ResourceException whenever the constructor failed to
   * create it, on every call, not just the first.
   */
  protected IProperty createInitialProperty(IPropertyName propName) throws ResourceException
  {
    if (searchUtils != null)
      return searchUtils.createInitialProperty(propName);
    else
      throw new ResourceException("can't get SearchUtils instance");
  }


  /**
   * Same rule as createInitialProperty: it fails with ResourceException while searchUtils is null.
   */
  protected PropertyType getPropertyType(IPropertyName propName) throws ResourceException
  {
    if (searchUtils != null)
      return searchUtils.getPropertyType(propName);
    else
      throw new ResourceException("can't get SearchUtils instance");
  }



  /**
   * Returns null instead of throwing, so the constructor never fails because of SearchUtils. The
   * local variable shadows the field of the same name.
   */
  private ISearchUtils createSearchUtilsInstance()
  {
    ISearchUtils searchUtils = null;
    try {
      // SearchUtils must have a public no-argument constructor, because it is looked up with an
      // empty parameter array.
      searchUtils = (ISearchUtils)CrtClassLoaderRegistry.forName("com.torberel.wcm.service.indexmanagement.retrieval.search.SearchUtils").getConstructor(new Class[] {}).newInstance(new Object[] {});
    } catch(Exception e) {
      log.errorT("unable to get SearchUtils instance: " + e.getMessage() + " - " + LoggingFormatter.extractCallstack(e));
    }
    return searchUtils;
  }




  // * * * *
  // * * * * Document Analysis methods
  // * * * *


  /**
   * Creates an overview of most relevant documents and most relevant terms in each of them.
   * Not supported by this implementation.
   *
   * @param queryEntryList optional query expressions to describe document subsets
   * @param maxNumberOfDocs maximum number of documents, over which the overview is calculated
   * @param maxNumberOfTermsPerDoc maximum number of most common terms, presented for each document
   * @throws WcmException always, as the operation is not available
   */
  public Collection getDocumentFeatures(IQueryEntryList queryEntryList, int maxNumberOfDocs, int maxNumberOfTermsPerDoc) throws WcmException
  {
    throw new NotSupportedException("Operation not available");
  }




  /**
   * Stores the caller's set itself, not a copy, so later changes to that set are visible here.
   * Null is accepted and is also the initial value.
   */
  public void setFetchedProperties(Set propertyNames)
  {
    this.fetchPropertyList = propertyNames;
  }

  public Set getFetchedProperties()
  {
    return fetchPropertyList;
  }

}
