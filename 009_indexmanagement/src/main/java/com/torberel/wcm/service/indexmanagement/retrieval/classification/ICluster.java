package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import java.util.Collection;

public interface ICluster {

   /**
    * Returns the cluster ID.
    *
    * @return The cluster ID.
    */
   public String getId();

   /**
    * Returns a colecltion of IClusterFeature objects.
    *
    * @return Collection of IClusterFeature objects.
    */
   public Collection getFeatures();

   /**
    * Returns the collection with documents of a class.
    *
    * @return The collection with IResultDocument objects.
    */
   public Collection getClusterDocuments();
}
