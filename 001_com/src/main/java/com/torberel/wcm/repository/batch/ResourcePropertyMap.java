package com.torberel.wcm.repository.batch;

import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.PropertyMap;
import com.torberel.wcm.repository.ResourceErrors;
import com.torberel.wcm.util.uri.RID;

import java.util.Map;

/**
 * Gives access to the property maps of several resources, keyed by RID.
 */
public final class ResourcePropertyMap {

    /**
     * Expected to map RID to IPropertyMap. The map is kept as passed, without a copy, and may be
     * null.
     */
    private Map map;

    /**
     * @param map Map of "rid" -> IPropertyMap
     */
    public ResourcePropertyMap(Map map) {
        this.map = map;
    }

    /**
     * Returns the property map for a given RID that was used as key in the "map" object of the constructor (@see ResourcePropertyMap(Map map)).
     * @param forrid key that is used to determine the properties to be returned
     * @return the PropertyMap for the resource with the given RID, or an empty PropertyMap if there is none.
     */
    public IPropertyMap getProperties(RID forrid) {
        // Callers never get null. A missing map or entry yields a new empty PropertyMap, and
        // changes to it are not stored in the map.
        if(map == null) return new PropertyMap();
        IPropertyMap m = (IPropertyMap) map.get(forrid);
        if(m==null) return new PropertyMap();
        return m;
    }

    /**
     * Not supported; always throws UnsupportedOperationException.
     * @param testrid RID of the resource
     * @param checkNames list to be checked.
     * @return never returns normally
     */
      public IPropertyNameList calculateNotContainedNames(RID testrid, IPropertyNameList checkNames) {
          throw new UnsupportedOperationException();
      }

      /**
       * Not supported; always throws UnsupportedOperationException.
       */
      public IPropertyNameList calculateContainedNames(RID testrid, IPropertyNameList checkNames) {
          throw new UnsupportedOperationException();
      }

      /**
       * Not supported; always throws UnsupportedOperationException.
       */
      public ResourceErrors getExceptions(RID rid) {
           throw new UnsupportedOperationException();
       }

}
