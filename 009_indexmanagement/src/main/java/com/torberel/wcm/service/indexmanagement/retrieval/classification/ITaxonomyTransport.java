/*
 * Declares taxonomy import and export against a classification index, with the outcome read back
 * afterward through getState, getErrorMessage, getTaxonomyName, getNumberOfCategories and
 * getDuration. The state values are the string constants here: an initial state, an OK state and a
 * set of error states for each direction. Import takes a resource, while export takes a
 * collection, a taxonomy name and a target string. exportDTD produces a resource from a
 * collection.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;

public interface ITaxonomyTransport {
   String IMPORT_INITIAL_STATE = "importInitalState";
   String IMPORT_PARSING_ERROR = "importParsingError";
   String IMPORT_TAX_ALREADY_EXISTS_ERROR = "importTaxonomyAlreadyExistsError";
   String IMPORT_FATAL_ERROR = "importFatalError";
   String IMPORT_TAXONOMY_CREATION_ERROR = "importTaxonomyCreationError";
   String IMPORT_ATTRIBUTE_NOT_MODELLED_ERROR = "importAttributeNotModelledError";
   String IMPORT_ATTRIBUTE_TYPE_ERROR = "importAttributeTypeError";
   String IMPORT_QUERY_FOR_EB_TAX_ERROR = "importQueryForEbTaxError";
   String IMPORT_DTD_ERROR = "importDtdError";
   String IMPORT_OK = "importOK";
   String EXPORT_INITIAL_STATE = "exportInitalState";
   String EXPORT_FATAL_ERROR = "exportFatalError";
   String EXPORT_MISSING_OPENING_BRACKET_ERROR = "exportMissingOpeningBracketError";
   String EXPORT_MISSING_CLOSING_BRACKET_ERROR = "exportMissingClosingBracketError";
   String EXPORT_MISSING_SIMPLE_QUERY_ERROR = "exportMissingSimpleQueryError";
   String EXPORT_UNMODELLED_ATTRIBUTE_ERROR = "exportUnmodelledAttributeError";
   String EXPORT_WRONG_OPERATOR_FOR_TEXT_QUERY_ERROR = "exportWrongOperatorForTextQueryError";
   String EXPORT_WRONG_OPERATOR_FOR_CONTENT_QUERY_ERROR = "exportWrongOperatorForContentQueryError";
   String EXPORT_WRONG_OPERATOR_FOR_OTHER_QUERY_ERROR = "exportWrongOperatorForOtherQueryError";
   String EXPORT_EMPTY_SUB_QUERY_ERROR = "exportEmptySubQueryError";
   String EXPORT_MISSING_OPERATOR_IN_COMPLEX_QUERY_ERROR = "exportMissingOperatorInComplexQueryError";
   /**
    * This value contains a space, unlike the other camel-case states, so compare against the
    * constant rather than a retyped string.
    */
   String EXPORT_OK = "export OK";

   /**
    * Both transfer methods declare a plain Exception, so callers must catch Exception itself.
    */
   void importTaxonomy(IResource resource, IClassificationIndex index) throws Exception;

   void exportTaxonomy(ICollection taxonomy, String taxonomyName, IClassificationIndex index, String target) throws Exception;

   String getState();

   String getErrorMessage();

   String getTaxonomyName();

   int getNumberOfCategories();

   String getDuration();

   IResource exportDTD(ICollection collection) throws NotSupportedException, AccessDeniedException, ResourceException;
}
