/*
 * Creates, configures and persists an index through the service registered as
 * "IndexmanagementService", then binds data sources to it. The three public factories differ only
 * in the service type string they pass to createIndex. createIndex runs a fixed sequence: create,
 * name, init, generate, optional WhatToIndex, updateIndex, and then one index folder per data
 * source through attachDataSource.
 */
package com.torberel.wcm.service.indexmanagement.helperclasses;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.IResourceListIterator;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.IIndex;
import com.torberel.wcm.service.indexmanagement.IIndexFolder;
import com.torberel.wcm.service.indexmanagement.IIndexService;
import com.torberel.wcm.service.indexmanagement.IndexFolder;

import java.util.Map;
import java.util.Properties;

public final class IndexCreationHelper
{
  /**
   * Key for the additionalProperties map; createIndex looks the value up with the same literal
   * "WhatToIndex".
   */
  public static final String WHAT_TO_INDEX = "WhatToIndex";

  public static IIndex createTrexSearchAndClassificationIndex(String indexId, String indexName, String indexGroup, Properties indexProperties, Map additionalProperties, IResourceList dataSources) throws WcmException
  {
    return createIndex(indexId, indexName, indexGroup, indexProperties, additionalProperties, "trexSearchAndClassification", dataSources);
  }

  public static IIndex createTrexSearchIndex(String indexId, String indexName, String indexGroup, Properties indexProperties, Map additionalProperties, IResourceList dataSources) throws WcmException
  {
    return createIndex(indexId, indexName, indexGroup, indexProperties, additionalProperties, "trexSearch", dataSources);
  }

  public static IIndex createTrexClassificationIndex(String indexId, String indexName, String indexGroup, Properties indexProperties, Map additionalProperties, IResourceList dataSources) throws WcmException
  {
    return createIndex(indexId, indexName, indexGroup, indexProperties, additionalProperties, "trexClassification", dataSources);
  }

  /**
   * Wraps the resource's RID in an IndexFolder tagged with the index ID and attaches it; the
   * service is looked up again on every call.
   */
  private static void attachDataSource(IIndex index, IResource resource) throws WcmException
  {
    IIndexFolder indexFolder = new IndexFolder(index.getIndexId(), resource.getRID());
    IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
    indexService.attachIndexFolder(index, indexFolder);
  }

  private static IIndex createIndex(String indexId, String indexName, String indexGroup, Properties indexProperties, Map additionalProperties, String serviceType, IResourceList dataSources) throws WcmException
  {
    IIndexService indexService = (IIndexService) ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");

    IIndex index = indexService.createIndex(indexId, serviceType, indexGroup, null);
    index.setIndexName(indexName);

    // A null Properties is replaced by an empty one, so init always receives an object.
    if (indexProperties == null)
    {
      indexProperties = new Properties();
    }
    index.init(indexProperties);
    // Generation runs under the service's own user context, not under a context supplied by the
    // caller.
    index.generate(indexService.getIndexServiceUserContext());

    if (additionalProperties != null)
    {
      Object testObject = additionalProperties.get("WhatToIndex");
      // Only a value of type AbstractIndex.WhatToIndex is used, and the index receives its
      // toString form; a value of any other type under that key is ignored.
      if ((testObject != null) && (testObject instanceof AbstractIndex.WhatToIndex))
      {
        index.setWhatToIndex(((AbstractIndex.WhatToIndex) testObject).toString());
      }
    }

    // Persists the name, properties and WhatToIndex setting before any data source is attached.
    indexService.updateIndex(index);

    // A null list skips attaching. Each resource becomes its own index folder, and a WcmException
    // from one attachment ends the loop, leaving the earlier folders attached.
    if (dataSources != null)
    {
      IResourceListIterator it = dataSources.listIterator();
      while (it.hasNext())
      {
        IResource resource = it.next();
        attachDataSource(index, resource);
      }
    }

    return index;
  }
}
