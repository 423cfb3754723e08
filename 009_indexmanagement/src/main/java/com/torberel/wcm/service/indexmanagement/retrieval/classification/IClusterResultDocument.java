/*
 * Pairs a resource belonging to a cluster with its rank value as a float.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.repository.IResource;

/**
 *
 * Interface for cluster result document.
 *
 */
public interface IClusterResultDocument {
  public IResource getResource();
  public float getRankValue();
}
