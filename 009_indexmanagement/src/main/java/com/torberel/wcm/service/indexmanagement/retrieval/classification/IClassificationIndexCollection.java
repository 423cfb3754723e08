package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.service.indexmanagement.IIndex;

import java.util.Collection;

/**
 * Raw Collection of indices that can classify across all of them. Every added index must be of the
 * same class.
 */
public interface IClassificationIndexCollection extends Collection {

   /**
    * Adds the given index with its index folders to the collection. If the
    * index does not belong to the same class type as the other indices added
    * before the SAME class type, an exception is thrown.
    *
    * @param index An index object.
    */
   public void addIndex(IIndex index) throws WcmException;

   /**
    * Returns a result data collection.
    *
    * @param docList The list of documents for the classification.
    * @param taxonomyName The name of the taxonomy holding all relevant informations for this classification operation.
    * @param resultCount The number of results
    * @return A result collection of IResultDocument. Every object in the collection represents one document.
    * @throws WcmException
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName, int resultCount) throws WcmException;


   /**
    * Returns a result data collection.
    *
    * @param docList The list of documents for the classification.
    * @param taxonomyName The name of the taxonomy holding all relevant informations for this classification operation.
    * @return A result collection of IResultDocument. Every object in the collection represents one document.
    * @throws WcmException
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName) throws WcmException;


   /**
    * Returns a result data collection.
    *
    * @param docList The list of documents for the classification.
    * @param taxonomyName The name of the taxonomy holding all relevant informations for this classification operation.
    * @param noOfResults The number of results
    * @param rankingCutOff Ranking cut-off for choosen classes
    * @return A result collection of IResultDocument. Every object in the collection represents one document.
    * @throws WcmException
    */
   public Collection classifyDocuments(IResourceList docList, String taxonomyName, float rankingCutOff, int noOfResults) throws WcmException;

}
