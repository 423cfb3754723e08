/*
 * Describes a change between a left and a right category. It names its operation by one of four
 * string constants and carries the resources deleted, inserted and possibly renamed.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResourceList;

public interface IModificationObject {
   String INSERTION = "insertion";
   String DELETION = "deletion";
   String INS_DEL = "insDeletion";
   String MODIFIED_QUERY = "modifiedQuery";

   String getOperation();

   IResourceList getDeletetionList();

   IResourceList getInsertionList();

   ICollection getLeftCategory();

   ICollection getRightCategory();

   IResourceList getPossibleRenamings();
}
