/*
 * Turns a search control's parameters into an index query entry list. The parameters come from a
 * table or from the setters and are kept in fields. buildSearchQueryEntries then reads them in a
 * fixed order, asking the federated search of the index management service for an empty list and
 * for each entry built here, so that service must be available whenever a list or entry is built.
 * splitTerms splits the search term and addTerm writes each term, and every later part is prefixed
 * with AND only when something precedes it. The did-you-mean methods rewrite or read back the term
 * rows of a list already built.
 */
package com.torberel.wcm.control.util.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IFederatedSearch;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntry;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IQueryEntryList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds the query entry list of a search control from its parameters: the search term (words, or
 * "quoted phrases", joined by the term connection AND or OR, each also looked for in the display
 * name and description if these are included, together with the selected similar terms), title,
 * description, a date window, a not-older-than range and custom properties, all joined by AND.
 * Custom and additional properties are "namespace|name=value" pairs separated by ";". Dates are
 * compared in the form yyyy-MM-dd HH:mm:ss.
 */
public class SearchQueryBuilder
{
  public static final String PARAM_SEARCH_TERM = "searchterm";
  public static final String PARAM_TERM_CONNECTION = "termconnection";
  public static final String PARAM_DESCRIPTION_INCLUDED = "descriptionincluded";
  public static final String PARAM_DISPLAYNAME_INCLUDED = "displaynameincluded";
  public static final String PARAM_SIMILAR_TERMS = "similarterms";
  public static final String PARAM_DESCRIPTION = "description";
  public static final String PARAM_TITLE = "title";
  public static final String PARAM_NOT_OLDER_RANGE = "notolderrange";
  public static final String PARAM_CUSTOM_PROPS = "customprops";
  public static final String PARAM_ADD_PROPS = "addprops";
  public static final String PARAM_SEARCH_ACTION = "searchaction";
  public static final String PARAM_START_DATE = "startdate";
  public static final String PARAM_END_DATE = "enddate";
  public static final String PARAM_ITEMS = "items";

  public static final String CONNECTION_AND = IQueryEntry.OPERATOR_AND;
  public static final String CONNECTION_OR = IQueryEntry.OPERATOR_OR;

  /** search actions (selected search action) */
  public static final String ACTION_EXACT = "exact";
  public static final String ACTION_FUZZY = "fuzzy";
  public static final String ACTION_LINGUISTIC = "linguistic";

  /** not-older-than ranges; a number means that many days */
  public static final String RANGE_DAY = "day";
  public static final String RANGE_WEEK = "week";
  public static final String RANGE_MONTH = "month";
  public static final String RANGE_YEAR = "year";

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Milliseconds in a day, 86,400,000; the long literal keeps products such as 365 * DAY,
   * 31,536,000,000, from overflowing int.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  private String searchTerm;
  /**
   * AND unless setTermConnection is given OR in any case.
   */
  private String termConnection = CONNECTION_AND;
  private boolean descriptionIncluded;
  private boolean displaynameIncluded;
  private String selectedSimilarTerms;
  private String selectedDescription;
  private String selectedTitle;
  private String selectedNotOlderRange;
  private String selectedCustomProps;
  private String searchAddProps;
  private String selectedSearchAction;
  private Date selectedStartDate;
  private Date selectedEndDate;
  private String selectedItems;

  public SearchQueryBuilder()
  {
  }

  public SearchQueryBuilder(Hashtable ht)
  {
    setSearchParameters(ht);
  }

  /** Takes the parameters present in the table (keys PARAM_*); the others stay as they are. */
  public void setSearchParameters(Hashtable ht)
  {
    if (ht == null)
      return;
    // Only keys present are read, so a later call overwrites just the fields it names; a Hashtable
    // holds no null values, so each value read here is non-null.
    if (ht.containsKey(PARAM_SEARCH_TERM)) searchTerm = string(ht.get(PARAM_SEARCH_TERM));
    if (ht.containsKey(PARAM_TERM_CONNECTION)) setTermConnection(string(ht.get(PARAM_TERM_CONNECTION)));
    // Boolean.valueOf is true only for "true" in any case; any other text sets false.
    if (ht.containsKey(PARAM_DESCRIPTION_INCLUDED)) descriptionIncluded = Boolean.valueOf(string(ht.get(PARAM_DESCRIPTION_INCLUDED))).booleanValue();
    if (ht.containsKey(PARAM_DISPLAYNAME_INCLUDED)) displaynameIncluded = Boolean.valueOf(string(ht.get(PARAM_DISPLAYNAME_INCLUDED))).booleanValue();
    if (ht.containsKey(PARAM_SIMILAR_TERMS)) selectedSimilarTerms = string(ht.get(PARAM_SIMILAR_TERMS));
    if (ht.containsKey(PARAM_DESCRIPTION)) selectedDescription = string(ht.get(PARAM_DESCRIPTION));
    if (ht.containsKey(PARAM_TITLE)) selectedTitle = string(ht.get(PARAM_TITLE));
    if (ht.containsKey(PARAM_NOT_OLDER_RANGE)) selectedNotOlderRange = string(ht.get(PARAM_NOT_OLDER_RANGE));
    if (ht.containsKey(PARAM_CUSTOM_PROPS)) selectedCustomProps = string(ht.get(PARAM_CUSTOM_PROPS));
    if (ht.containsKey(PARAM_ADD_PROPS)) searchAddProps = string(ht.get(PARAM_ADD_PROPS));
    if (ht.containsKey(PARAM_SEARCH_ACTION)) selectedSearchAction = string(ht.get(PARAM_SEARCH_ACTION));
    // The dates must be Date objects; any other value throws ClassCastException.
    if (ht.containsKey(PARAM_START_DATE)) selectedStartDate = (Date) ht.get(PARAM_START_DATE);
    if (ht.containsKey(PARAM_END_DATE)) selectedEndDate = (Date) ht.get(PARAM_END_DATE);
    if (ht.containsKey(PARAM_ITEMS)) selectedItems = string(ht.get(PARAM_ITEMS));
  }

  private static String string(Object o)
  {
    return o == null ? null : o.toString();
  }

  private static boolean empty(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  public void setTermConnection(String termConnection)
  {
    // Any value but OR, ignoring case, and null as well, falls back to AND.
    this.termConnection = CONNECTION_OR.equalsIgnoreCase(termConnection) ? CONNECTION_OR : CONNECTION_AND;
  }

  public String getTermConnection()
  {
    return termConnection;
  }

  public void setDescriptionIncluded(boolean include)
  {
    descriptionIncluded = include;
  }

  public boolean isDescriptionIncluded()
  {
    return descriptionIncluded;
  }

  public void setDisplaynameIncluded(boolean include)
  {
    displaynameIncluded = include;
  }

  public boolean isDisplaynameIncluded()
  {
    return displaynameIncluded;
  }

  public void setSelectedSimilarTerms(String similarTerms)
  {
    selectedSimilarTerms = similarTerms;
  }

  public String getSelectedSimilarTerms()
  {
    return selectedSimilarTerms;
  }

  public void setSelectedDescription(String description)
  {
    selectedDescription = description;
  }

  public String getSelectedDescription()
  {
    return selectedDescription;
  }

  public void setSelectedTitle(String title)
  {
    selectedTitle = title;
  }

  public String getSelectedTitle()
  {
    return selectedTitle;
  }

  public void setSelectedNotOlderRange(String notOlderRange)
  {
    selectedNotOlderRange = notOlderRange;
  }

  public String getSelectedNotOlderRange()
  {
    return selectedNotOlderRange;
  }

  public void setSelectedCustomProps(String customProps)
  {
    selectedCustomProps = customProps;
  }

  public String getSelectedCustomProps()
  {
    return selectedCustomProps;
  }

  public void setSearchAddProps(String searchAddProps)
  {
    this.searchAddProps = searchAddProps;
  }

  public String getSearchAddProps()
  {
    return searchAddProps;
  }

  public void setSelectedSearchAction(String searchAction)
  {
    selectedSearchAction = searchAction;
  }

  public String getSelectedSearchAction()
  {
    return selectedSearchAction;
  }

  public void setSelectedEndDate(Date endDate)
  {
    selectedEndDate = endDate;
  }

  public Date getSelectedEndDate()
  {
    return selectedEndDate;
  }

  public void setSelectedStartDate(Date startDate)
  {
    selectedStartDate = startDate;
  }

  public Date getSelectedStartDate()
  {
    return selectedStartDate;
  }

  public void setSelectedItems(String selectedItems)
  {
    this.selectedItems = selectedItems;
  }

  public String getSelectedItems()
  {
    return selectedItems;
  }

  public void setSearchTerm(String searchTerm)
  {
    this.searchTerm = searchTerm;
  }

  public String getSearchTerm()
  {
    return searchTerm;
  }

  // ------------------------------------------------------------------ building

  private static IFederatedSearch federatedSearch() throws WcmException
  {
    // The service is looked up anew on each call, and the build methods call this several times
    // per list.
    IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    if (indexService == null)
      throw new SearchException("index management service not available");
    return (IFederatedSearch) indexService.getObjectInstance("federatedSearchInstance");
  }

  /** Words and "quoted phrases" of a search term. */
  static List splitTerms(String term)
  {
    List terms = new ArrayList();
    if (term == null)
      return terms;
    StringBuffer current = new StringBuffer();
    boolean quoted = false;
    // The loop runs one past the end and reads a space there, so the last word is flushed like any
    // other.
    for (int i = 0; i <= term.length(); i++)
    {
      char c = i < term.length() ? term.charAt(i) : ' ';
      if (c == '"')
      {
        // Quotes stay in the term so that getBestSearchAction can later recognise a phrase; an
        // unclosed quote keeps the rest of the text in one term.
        quoted = !quoted;
        current.append(c);
      }
      else if (Character.isWhitespace(c) && !quoted)
      {
        // Runs of whitespace produce no empty terms. Example: apples "green pears" gives apples
        // and "green pears".
        if (current.length() > 0)
          terms.add(current.toString());
        current.setLength(0);
      }
      else
      {
        current.append(c);
      }
    }
    return terms;
  }

  private static String unquote(String term)
  {
    // A lone quote character is left as it is, since it is both first and last but not a pair.
    return term.length() > 1 && term.startsWith("\"") && term.endsWith("\"") ? term.substring(1, term.length() - 1) : term;
  }

  private byte action(String term)
  {
    if (ACTION_EXACT.equalsIgnoreCase(selectedSearchAction))
      return IQueryEntry.ACTION_EXACT;
    if (ACTION_FUZZY.equalsIgnoreCase(selectedSearchAction))
      return IQueryEntry.ACTION_FUZZY;
    if (ACTION_LINGUISTIC.equalsIgnoreCase(selectedSearchAction))
      return IQueryEntry.ACTION_LINGUISTIC;
    // With no recognised action selected, the term as written, still quoted, decides, so a phrase
    // gets exact search.
    return getBestSearchAction(term);
  }

  /** One term, also looked for in the display name and description if these are included. */
  private void addTerm(IQueryEntryList list, String term) throws WcmException
  {
    // Brackets are needed only when OR alternatives follow, so that the alternatives bind to this
    // term before the term connection joins the next one.
    boolean alternatives = displaynameIncluded || descriptionIncluded;
    if (alternatives)
      list.addBracketOpen();
    list.addTermQuery(unquote(term), action(term));
    if (displaynameIncluded)
    {
      list.addOrOperator();
      // The display name and description conditions are always fuzzy, whatever action the term
      // itself gets.
      list.addAttributeQuery(PropertyName.createDisplayname(), unquote(term), IQueryEntry.ACTION_FUZZY);
    }
    if (descriptionIncluded)
    {
      list.addOrOperator();
      list.addAttributeQuery(PropertyName.createDescription(), unquote(term), IQueryEntry.ACTION_FUZZY);
    }
    if (alternatives)
      list.addBracketClose();
  }

  /** Joins a part to what the list holds already with AND. */
  private static void and(IQueryEntryList list)
  {
    // Skipping the operator on an empty list keeps a query from starting with AND when no terms
    // were given.
    if (list.size() > 0)
      list.addAndOperator();
  }

  public IQueryEntryList buildSearchQueryEntries() throws WcmException
  {
    IQueryEntryList list = federatedSearch().getNewQueryEntryList();
    List terms = splitTerms(searchTerm);
    List similar = new ArrayList();
    if (!empty(selectedSimilarTerms))
    {
      // Similar terms are comma-separated; each is trimmed, and blanks such as those from ",," are
      // dropped.
      for (StringTokenizer st = new StringTokenizer(selectedSimilarTerms, ","); st.hasMoreTokens();)
      {
        String t = st.nextToken().trim();
        if (t.length() > 0)
          similar.add(t);
      }
    }
    // Layout example: terms a and b, connection OR and similar term c give ( ( a OR b ) OR c );
    // without similar terms the doubled brackets remain, as ( ( a OR b ) ).
    if (!terms.isEmpty() || !similar.isEmpty())
    {
      list.addBracketOpen();
      if (!terms.isEmpty())
      {
        list.addBracketOpen();
        for (int i = 0; i < terms.size(); i++)
        {
          if (i > 0)
            list.add(buildQueryEntryConnector(termConnection));
          addTerm(list, (String) terms.get(i));
        }
        list.addBracketClose();
      }
      for (int i = 0; i < similar.size(); i++)
      {
        // The first similar term needs an OR only if a bracketed term group precedes it.
        if (!terms.isEmpty() || i > 0)
          list.addOrOperator();
        addTerm(list, (String) similar.get(i));
      }
      list.addBracketClose();
    }
    if (!empty(selectedTitle))
    {
      and(list);
      list.addAttributeQuery(PropertyName.createDisplayname(), selectedTitle.trim(), IQueryEntry.ACTION_FUZZY);
    }
    if (!empty(selectedDescription))
    {
      and(list);
      list.addAttributeQuery(PropertyName.createDescription(), selectedDescription.trim(), IQueryEntry.ACTION_FUZZY);
    }
    // Either date alone is enough; buildQueryEntryTimeWindow picks the comparison.
    if (selectedStartDate != null || selectedEndDate != null)
    {
      and(list);
      list.add(buildQueryEntryTimeWindow(PropertyName.createLastModified(), selectedStartDate, selectedEndDate));
    }
    if (!empty(selectedNotOlderRange))
    {
      and(list);
      // The cutoff is now minus the range, compared greater or equal; range week gives now minus
      // 604,800,000 ms. It joins the date window by AND, so both limits apply.
      list.add(buildQueryEntryDate(PropertyName.createLastModified(), new Date(System.currentTimeMillis() - rangeMillis(selectedNotOlderRange)), IQueryEntry.ACTION_GREATER_OR_EQUAL));
    }
    // Custom properties come before the additional ones; both add exact conditions joined by AND.
    addProperties(list, selectedCustomProps);
    addProperties(list, searchAddProps);
    return list;
  }

  private static long rangeMillis(String range) throws SearchException
  {
    // Trimmed and lowercased, so " Week " matches; a number counts days, as "14" gives 14 *
    // 86,400,000 = 1,209,600,000 ms.
    String r = range.trim().toLowerCase();
    if (RANGE_DAY.equals(r))
      return DAY;
    if (RANGE_WEEK.equals(r))
      return 7 * DAY;
    // A month is taken as 30 days and a year as 365.
    if (RANGE_MONTH.equals(r))
      return 30 * DAY;
    if (RANGE_YEAR.equals(r))
      return 365 * DAY;
    try
    {
      return Long.parseLong(r) * DAY;
    }
    catch (NumberFormatException x)
    {
      throw new SearchException("unknown not-older-than range: " + range);
    }
  }

  /** "namespace|name=value;..." -> AND attribute conditions */
  private static void addProperties(IQueryEntryList list, String props) throws WcmException
  {
    if (empty(props))
      return;
    for (StringTokenizer st = new StringTokenizer(props, ";"); st.hasMoreTokens();)
    {
      String pair = st.nextToken().trim();
      // Positions come from the first = and the first |, so the value may itself contain = or |.
      // Example: custom|color=red gives namespace custom, name color, value red.
      int eq = pair.indexOf('=');
      int bar = pair.indexOf('|');
      // Blank pieces, as from a trailing ;, are skipped.
      if (pair.length() == 0)
        continue;
      // Namespace and name must be non-empty and the bar must come before the equals sign; the
      // value may be empty, and the parts are not trimmed one by one.
      if (eq <= 0 || bar <= 0 || bar > eq)
        throw new SearchException("property condition not of the form namespace|name=value: " + pair);
      and(list);
      list.addAttributeQuery(PropertyName.getPN(pair.substring(0, bar), pair.substring(bar + 1, eq)), pair.substring(eq + 1), IQueryEntry.ACTION_EXACT);
    }
  }

  /**
   * The query list with the term rows' word oldSearchTerm replaced by newSearchTerm (nothing
   * replaced if oldSearchTerm is empty); each changed row gets the best search action of its new
   * term.
   */
  public IQueryEntryList buildDidYouMeanQueryEntries(IQueryEntryList queryEntryList, String oldSearchTerm, String newSearchTerm) throws WcmException
  {
    IQueryEntryList list = federatedSearch().getNewQueryEntryList();
    for (int i = 0; i < queryEntryList.size(); i++)
    {
      IQueryEntry entry = queryEntryList.get(i);
      // Only term rows are replaced, so the display name and description attribute rows added for
      // the old word are copied unchanged; the comparison ignores case.
      if (IQueryEntry.ROW_TYPE_TERM.equals(entry.getRowType()) && !empty(oldSearchTerm) && oldSearchTerm.equalsIgnoreCase(entry.getValue()))
      {
        IQueryEntry changed = federatedSearch().getNewQueryEntry();
        changed.setRowType(IQueryEntry.ROW_TYPE_TERM);
        changed.setValue(newSearchTerm);
        // The new row takes the best action for the new term, not the selected search action, and
        // keeps the old row's weight.
        changed.setTermAction(getBestSearchAction(newSearchTerm));
        changed.setTermWeight(entry.getTermWeight());
        list.add(changed);
      }
      else
      {
        // Unchanged rows are added as the same entry objects, so the new list shares them with the
        // one passed in.
        list.add(entry);
      }
    }
    return list;
  }

  /** An attribute condition: the property lies between start and end (either may be null). */
  public IQueryEntry buildQueryEntryTimeWindow(IPropertyName propertyName, Date start, Date end) throws WcmException
  {
    if (start == null && end == null)
      throw new SearchException("time window without start and end");
    // With one end open the window becomes a single comparison: start alone gives greater or
    // equal, end alone gives less or equal.
    if (end == null)
      return buildQueryEntryDate(propertyName, start, IQueryEntry.ACTION_GREATER_OR_EQUAL);
    if (start == null)
      return buildQueryEntryDate(propertyName, end, IQueryEntry.ACTION_LESS_OR_EQUAL);
    IQueryEntry entry = buildQueryEntryDate(propertyName, start, IQueryEntry.ACTION_BETWEEN);
    // Between keeps the start in value and the end in value2, both in DATE_FORMAT.
    entry.setValue2(new SimpleDateFormat(DATE_FORMAT).format(end));
    return entry;
  }

  public IQueryEntry buildQueryEntryDate(IPropertyName propertyName, Date newDate, byte action) throws WcmException
  {
    IQueryEntry entry = federatedSearch().getNewQueryEntry();
    entry.setRowType(IQueryEntry.ROW_TYPE_ATTRIBUTE);
    entry.setPropertyName(propertyName);
    // A new SimpleDateFormat per call, since that class is not thread-safe; it writes in the
    // default time zone and drops milliseconds.
    entry.setValue(new SimpleDateFormat(DATE_FORMAT).format(newDate));
    entry.setTermAction(action);
    return entry;
  }

  /**
   * The search action that suits a term: exact for a "quoted phrase" or a term with digits,
   * fuzzy for a term ending in ~, else linguistic.
   */
  public static byte getBestSearchAction(String newTerm)
  {
    if (newTerm == null)
      return IQueryEntry.ACTION_LINGUISTIC;
    // Checks run in order: "abc1~" is fuzzy because ~ is checked before digits, "r2d2" is exact,
    // "apples" is linguistic; the ~ is not removed from the term.
    String t = newTerm.trim();
    // length > 1 keeps a single quote character from counting as a phrase.
    if (t.startsWith("\"") && t.endsWith("\"") && t.length() > 1)
      return IQueryEntry.ACTION_EXACT;
    if (t.endsWith("~"))
      return IQueryEntry.ACTION_FUZZY;
    for (int i = 0; i < t.length(); i++)
    {
      if (Character.isDigit(t.charAt(i)))
        return IQueryEntry.ACTION_EXACT;
    }
    return IQueryEntry.ACTION_LINGUISTIC;
  }

  /**
   * The search term of the query list (its term rows, space-separated), or null if it is the old
   * search term or the list has no terms.
   */
  public static String getDidYouMeanTerm(IQueryEntryList queryEntryList, String oldSearchTerm) throws WcmException
  {
    StringBuffer term = new StringBuffer();
    // A null list yields no rows and so null.
    for (int i = 0; queryEntryList != null && i < queryEntryList.size(); i++)
    {
      IQueryEntry entry = queryEntryList.get(i);
      if (IQueryEntry.ROW_TYPE_TERM.equals(entry.getRowType()) && !empty(entry.getValue()))
        term.append(term.length() == 0 ? "" : " ").append(entry.getValue());
    }
    // Compared ignoring case with the trimmed old term; a null old term never matches. Example:
    // rows apple and green pears give "apple green pears", returned unless that was the old term.
    if (term.length() == 0 || term.toString().equalsIgnoreCase(oldSearchTerm == null ? null : oldSearchTerm.trim()))
      return null;
    return term.toString();
  }

  /** An operator entry: AND, OR or NOT. */
  public IQueryEntry buildQueryEntryConnector(String conn) throws WcmException
  {
    // A null connector becomes the empty string and so the unknown-connector exception; other text
    // is trimmed and uppercased before it is compared.
    String op = conn == null ? "" : conn.trim().toUpperCase();
    if (!op.equals(IQueryEntry.OPERATOR_AND) && !op.equals(IQueryEntry.OPERATOR_OR) && !op.equals(IQueryEntry.OPERATOR_NOT))
      throw new SearchException("unknown connector: " + conn);
    IQueryEntry entry = federatedSearch().getNewQueryEntry();
    entry.setRowType(IQueryEntry.ROW_TYPE_OPERATOR);
    entry.setValue(op);
    return entry;
  }
}
