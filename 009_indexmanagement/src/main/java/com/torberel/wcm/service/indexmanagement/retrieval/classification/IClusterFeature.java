/*
 * Exposes one cluster feature string together with its rank value.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

public interface IClusterFeature {

   public String getFeature();
   public float getRankValue();
}
