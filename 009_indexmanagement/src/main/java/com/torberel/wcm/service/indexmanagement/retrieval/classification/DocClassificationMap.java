/*
 * Holds one document and, for each taxonomy name, the list of class RIDs assigned to it. Reading
 * through getClasses creates missing entries, so a read also registers the taxonomy. Equality with
 * another map is decided by document RID.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RidList;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DocClassificationMap implements IDocClassificationMap {

	private static Location log = Location.getLocation(DocClassificationMap.class.getName());

   private IResource m_document = null;
   private Map m_classification = new HashMap(); // Key: taxonomy name, value: class RID list

   public DocClassificationMap(IResource document) {
      m_document = document;
   }

   public IResource getDocument() {
      return m_document;
   }

   /**
    * On a miss, a new empty RidList is stored under the name and that same list is returned, so
    * later additions to it are kept and containsTaxonomyName then returns true.
    */
   public IRidList getClasses(String taxonomyName) {
      IRidList classes = null;

      if (m_classification.containsKey(taxonomyName)) {
         classes = (IRidList) m_classification.get(taxonomyName);
      }
      else { // We've to create a empty RID list first
         classes = new RidList();
         m_classification.put(taxonomyName, classes);
      }

      return classes;
   }

   /**
    * Returns the HashMap's live key view, so removing a name from it removes that taxonomy's
    * classes.
    */
   public Set getTaxonomyNameSet() {
      return m_classification.keySet();
   }

   public void put(String taxonomyName, IRidList taxClasses) {
      m_classification.put(taxonomyName, taxClasses);
   }

   /**
    * Overloads rather than overrides equals(Object); a ResourceException while reading either RID
    * is logged and yields false.
    */
   public boolean equals(IDocClassificationMap docClassificationMap) {
      boolean isEqual = false;

      try {
		if (docClassificationMap.getDocument().getRID()
		     .equals(this.getDocument().getRID())) {
		   isEqual = true;
		   }
} catch (ResourceException e) {
	log.errorT(e.toString());
}

      return isEqual;
   }

   public boolean containsTaxonomyName(String taxonomyName) {
      return m_classification.containsKey(taxonomyName);
   }

   public void putAll(IDocClassificationMap documentClassificationMap) {
      // The argument must be a DocClassificationMap because of the cast. Taxonomies present in
      // both maps take the argument's lists, and those list objects are shared, not copied.
      m_classification.putAll(((DocClassificationMap) documentClassificationMap).m_classification);
   }

   public void removeTaxonomyClasses(String taxonomyName) {
      m_classification.remove(taxonomyName);
   }
}
