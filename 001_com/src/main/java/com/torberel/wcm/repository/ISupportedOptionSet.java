/*
 * Declares a growable set of SupportedOption values with a membership test and a raw Iterator.
 */
package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.SupportedOption;

import java.util.Iterator;

public interface ISupportedOptionSet {
  
  public boolean isSupported(SupportedOption option);
  
  public void add(SupportedOption option);
  
  public Iterator iterator();
}
