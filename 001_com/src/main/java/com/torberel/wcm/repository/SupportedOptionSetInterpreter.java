package com.torberel.wcm.repository;

import com.torberel.wcm.repository.enums.SupportedOption;

/**
 * Interpreter class for the methods isSupported and add of the ISupportedOptionSet interface.
 */
public class SupportedOptionSetInterpreter {

  /**
   * Interpreter method for the method isSupported(SupportedOption param) of the ISupportedOptionSet interface.
   * @param instance object that implements ISupportedOptionSet
   * @param op SupportedOption
   * @return true if parameter is supported, false if not
   */
  public static boolean isSupported(ISupportedOptionSet instance, SupportedOption op) {
    // A null instance fails with IllegalArgumentException instead of a NullPointerException. The
    // option itself is passed on unchecked.
    if (instance == null)
      throw new IllegalArgumentException("Parameter ISupportedOptionSet must not be null");
    return instance.isSupported(op);
  }

  /**
   * Interpreter method for the method add(SupportedOption param) of the ISupportedOptionSet interface.
   * @param instance object that implements ISupportedOptionSet
   * @param op SupportedOption
   */
  public static void add(ISupportedOptionSet instance, SupportedOption op) {
    // Same null rule as isSupported; the add is delegated unchanged.
    if (instance == null)
      throw new IllegalArgumentException("Parameter ISupportedOptionSet must not be null");
    instance.add(op);
  }

}
