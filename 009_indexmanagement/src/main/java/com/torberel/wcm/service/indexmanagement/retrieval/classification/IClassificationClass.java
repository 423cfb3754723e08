/*
 * Read-only view of one classification hit: the class as a RID and as a URI, plus its rank value.
 */
package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public interface IClassificationClass  {
     public RID getResultClassRid();

     public URI getResultClass();

     public float getRankValue();

}
