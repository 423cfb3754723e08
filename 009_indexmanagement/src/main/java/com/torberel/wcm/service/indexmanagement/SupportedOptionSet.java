/*
 * Keeps supported options in an ArrayList in insertion order; isSupported checks membership
 * through the options' equals, and add accepts duplicates without checking.
 */
package com.torberel.wcm.service.indexmanagement;

import java.util.ArrayList;
import java.util.Iterator;

public class SupportedOptionSet implements ISupportedOptionSet
{
  private ArrayList m_options = null;

  public SupportedOptionSet()
  {
    m_options = new ArrayList();
  }

  public boolean isSupported(com.torberel.wcm.service.indexmanagement.SupportedOption op)
  {
    return m_options.contains(op);
  }

  public void add(com.torberel.wcm.service.indexmanagement.SupportedOption op)
  {
    m_options.add(op);
  }

  public Iterator iterator()
  {
    return m_options.iterator();
  }

}
