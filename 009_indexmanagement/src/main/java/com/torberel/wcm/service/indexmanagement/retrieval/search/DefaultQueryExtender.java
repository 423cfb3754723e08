package com.torberel.wcm.service.indexmanagement.retrieval.search;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.util.uri.IRidList;

/**
 * This default query extender does not extend the user query and provides no additional properties.
 *
 * ACCESIBLE ATTRIBUTES:
 * <ul>
 * <li>index: the actual index</li>
 * </ul>
 *
 */
public class DefaultQueryExtender
{
  // * * * *
  // * * * * Attributes
  // * * * *
  private AbstractIndex index = null;


  // * * * *
  // * * * * Constructor
  // * * * *
  public DefaultQueryExtender(){
    // With this constructor, getIndex returns null.
    super();
  }
  /**
   * The index is stored as given. A null index is accepted and returned as is by getIndex.
   */
  public DefaultQueryExtender(AbstractIndex index){
    super();
    this.index = index;
  }


  // * * * *
  // * * * * Methods
  // * * * *

  /**
  * You can use this method if you want to extend and change the user query.
  *
  * @param qList: query entrylist which should be extended.
  * @param context: the current resource context.
  * @return: the extended query, or null if the query is not extended.
  */
  public IQueryEntryList buildAdditionalQuery(IQueryEntryList qList, IResourceContext context) throws WcmException{
    // A null result means the query is not extended. Callers must handle null rather than expect
    // the unchanged list.
    return null;
  }


  /**
  * You can use this method if you want to extend and change the user query.
  * This is only the same as above, just another parameter is transmitted as well.
  *
  * @param qList: query entrylist which should be extended.
  * @param searchFromHereRidList: list of collection ids of the current search from here option.
  * @param context: the current resource context.
  * @return: the extended query.
  */
  public IQueryEntryList buildAdditionalQuery(IQueryEntryList qList, IRidList searchFromHereRidList, IResourceContext context) throws WcmException
  {
    // The search-from-here list is dropped and the call delegates to the two-argument form. A
    // subclass that overrides only that form therefore changes both.
    return buildAdditionalQuery(qList, context);
  }


  /**
  * You can use this method if you want to provide all properties you want to have in the index,
  * besides the ones readable out of the resources you indexed.
  *
  * @param resource: the resource to be indexed
  * @return: properties: all property pairs you want to have in the index.
  **/
  public IPropertyMap provideProperties(IResource resource) throws WcmException
  {
    // Null means no additional properties, so callers must treat null as an empty contribution.
    return null;
  }


  /**
  * Returns the index of this extender.
  *
  * @return: the index.
  */
  public AbstractIndex getIndex(){
    return this.index;
  }


  /**
  * Returns whether security information is indexed as an additional index field.
  */
  public boolean indexSecurity(){
    // Always false here, so security information is not indexed as an extra field unless a
    // subclass overrides this.
    return false;
  }
}
