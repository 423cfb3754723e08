package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.SupportedOption;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation class for ISupportedOptionSet.
 */
public class SupportedOptionSet implements ISupportedOptionSet {
    private HashSet options;

  /**
   * Default constructor creates an empty set.
   */
  public SupportedOptionSet() {
    options = new HashSet();
  }

  /**
   * Constructor of the options set.
   * @param set the set of options. It will be copied into the new HashSet
   */
  public SupportedOptionSet(Set set) {
    // The given set is copied, so later changes to it do not affect this instance. A null set is
    // rejected by HashSet.
    options = new HashSet(set);
  }

  public boolean isSupported(SupportedOption op) {
    // Membership follows the equals and hashCode of SupportedOption.
    return options.contains(op);
  }

  public void add(SupportedOption op) {
    options.add(op);
  }

  public Iterator iterator() {
    return options.iterator();
  }

}
