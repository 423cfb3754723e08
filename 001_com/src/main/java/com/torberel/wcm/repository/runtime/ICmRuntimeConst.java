/*
 * Holds shared string constants: a comma used as the list separator, and attribute key names
 * grouped in a nested interface.
 */
package com.torberel.wcm.repository.runtime;

/**
 * In this interface runtime constants are encapsulated
 */

public interface ICmRuntimeConst
{
   public static final String LIST_SEPARATOR = ",";

   public interface CONFIG_ATTRIBUTE_NAME
   {
      /**
       * The identifier attribute's key is the string "name", not "id".
       */
      public static final String ID = "name";
      public static final String DESCRIPTION = "description";
      public static final String MANAGER_LIST = "service_manager_list";
   }
}
