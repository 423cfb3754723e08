package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * A term found by text mining (similar terms, similar classes), with its weight.
 */
public interface ITextminingTerm
{
  public String getTerm();

  public float getWeight();
}
