package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

import java.util.Collection;

public interface IClassificationResult {

   /**
    * Returns the result document URI, and the results of different classes.
    *
    * @return The result document URI.
    */
   public URI getUri();

   /**
    * Returns the result document RID, and the results of different classes.
    *
    * @return The result document RID.
    */
   public RID getRid();

   /**
    * Returns a collection of classes. Every object in the collection describes
    * a classification result for a document.
    *
    * @return The collection with IClassificationClass objects.
    */
   public Collection getResults();
}
