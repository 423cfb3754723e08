package com.torberel.wcm.service.indexmanagement.retrieval.search;

/**
 * The parameters of a property range distribution: the number of ranges.
 */
public class DistributionParameter
{
  private int numberOfRanges;

  public DistributionParameter(int numberOfRanges)
  {
    this.numberOfRanges = numberOfRanges;
  }

  public int getNumberOfRanges()
  {
    return numberOfRanges;
  }
}
