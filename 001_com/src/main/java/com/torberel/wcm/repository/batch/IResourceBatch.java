package com.torberel.wcm.repository.batch;

import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.ResourceErrors;
import com.torberel.wcm.repository.ResourceException;

import java.util.Map;

/**
 * IResourceBatch gives access to informations about several resources at once.
 */
public interface IResourceBatch {

     /**
      * Both methods return a Map covering the batch's resources and may fail as a whole with
      * ResourceException.
      */
     Map getProperties(IPropertyNameList props, ResourceErrors propErrors)
    throws ResourceException;

     Map getLocksInfo()
    throws ResourceException;

}
