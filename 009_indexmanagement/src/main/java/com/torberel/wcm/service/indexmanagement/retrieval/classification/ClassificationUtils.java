package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.util.uri.RID;

import java.util.List;

/**
 * Stateless helpers that read parts of a taxonomy RID laid out as /rm/indexId/taxonomyName/...
 */
public class ClassificationUtils {

	public ClassificationUtils() {
		super();
	}

   /**
    * Returns the taxonomy name from a given taxonomy RID. The taxonomy RID must
    * be built like this:
    *
    * /rm/indexId/taxonomyName/...
    *
    * @param taxonomyRid
    * @return The taxonomy name.
    */
   public static String getTaxonomyNameFromRid(RID taxonomyRid) {
      String taxName = null;
      // The split parts are taken by position. Part 1 is the index id and part 2 the taxonomy
      // name.
      List taxRidParts = taxonomyRid.split();

      // A RID with too few parts yields null rather than an exception. Callers must handle null.
      if (taxRidParts.size() > 2) {
         taxName = (String) taxRidParts.get(2);
      }

      return taxName;
   }

   /**
    * Returns the index ID name from a given taxonomy RID. The taxonomy RID must
    * be built like this:
    *
    * /rm/indexId/taxonomyName/...
    *
    * @param taxonomyRid
    * @return The index ID.
    */
   public static String getIndexIdFromRid(RID taxonomyRid) {
      String indexId = null;
      // Uses the same split as getTaxonomyNameFromRid, so the two methods agree on the layout.
      List taxRidParts = taxonomyRid.split();

      // Needs at least two parts; otherwise the method returns null.
      if (taxRidParts.size() > 1) {
         indexId = (String) taxRidParts.get(1);
      }

      return indexId;
   }



}
