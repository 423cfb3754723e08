/*
 * Routes a hierarchical URI to a repository RID through registered URI mappers, kept in two sets
 * chosen by isGeneric: specific mappers matched by root URI, and generic mappers used as fallback.
 * register and deregister pick the set from the mapper itself. toRID asks the specific set first,
 * then a generic mapper chosen by a base RID, then every generic mapper in registration order. One
 * shared instance holds both sets, and each set guards its list and map with its own monitor.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.service.urlgenerator.IUriMapper;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manage Uri Mappers
 *
 */
public final class UriMetaMap {

	/**
	 * uriMetaMapClass has no initializer, so the Class cached here is not cleared later in static
	 * initialization.
	 */
	private final static Location log = Location.getLocation(UriMetaMap.uriMetaMapClass == null ? (UriMetaMap.uriMetaMapClass = loadClass("com.torberel.wcm.protocol.webdav.UriMetaMap")) : UriMetaMap.uriMetaMapClass);

	public static UriMetaMap getInstance() { return g_instance; }
	
	private final static UriMetaMap g_instance = new UriMetaMap();
	
	
	private final MapperMap mappers = new MapperMap();
	private final GenericMapperMap genericMappers = new GenericMapperMap();
	
	private UriMetaMap() {}
	
	/**
	* 
	* public method to get the rid associate with a specific 
	* uri. 
	* use it if you need to move or copy a resource 
	* 
	* @param base the rid used to select a generic mapper, may be null
	* @param uri the uri which will be mapped to a rid
	* @return the rid to the uri, or null if no mapping can be found
	*/

	public RID toRID(RID base, IHierarchicalUri uri) {
		
		// A specific mapper whose root covers the URI answers alone: its result is returned even
		// when null, and no generic mapper is tried.
		IUriMapper m = mappers.getFor(uri);
		if (m != null) return m.toRID(uri);

		if (base != null) {
			m = genericMappers.getFor(base);
			if (m != null) {
				RID rid = m.toRID(uri);
				// A null result from the base's mapper falls through to the scan over all generic
				// mappers below.
				if (rid != null) return rid;
			}
		}

		return genericMappers.toRID(uri);
	}
	
	public void register(IUriMapper mapper) {
		
		if (mapper.isGeneric()) genericMappers.register(mapper);
		else mappers.register(mapper);
	}
	
	public void deregister(IUriMapper mapper) {
		
		if (mapper.isGeneric()) genericMappers.unregister(mapper);
		else mappers.unregister(mapper);
	}
	
	
	
	/**
	 * Specific mappers, at most one per root RID; the list gives the lookup order by URI and the
	 * map finds a mapper by its root RID.
	 */
	private static final class MapperMap {
	
		private final List mappers = new ArrayList();
		private final Map rid2mapper = new HashMap();
	
		public MapperMap() {}
	
		public synchronized IUriMapper getFor(RID rid) {
		
			return (IUriMapper) rid2mapper.get(rid);
		}
		
		public synchronized IUriMapper getFor(IHierarchicalUri uri) {
			
			// The first registered mapper whose root URI equals or is an ancestor of the URI wins,
			// even if a later one has a deeper root.
			for (Iterator iter = mappers.iterator(); iter.hasNext();) {
				
				IUriMapper m = (IUriMapper) iter.next();
				IHierarchicalUri ru = m.getRootUri();
				
				if (ru.equals(uri) || ru.isAncestorOf(uri)) return m;
			}
			
			return null;
		}
		
		private synchronized void register(IUriMapper mapper) {
		
			// Calling synchronized getFor and unregister while holding this monitor works because
			// Java monitors are reentrant; a mapper with the same root RID is dropped before the
			// new one is added.
			IUriMapper existing = getFor(mapper.getRootRID());
			
			if (existing != null) {
				UriMetaMap.log.warningT("replacing existing mapping " + existing);
				unregister(existing);
			}
			
			mappers.add(mapper);
			rid2mapper.put(mapper.getRootRID(), mapper);
		}
		
		private synchronized void unregister(IUriMapper mapper) {
		
			mappers.remove(mapper);
			rid2mapper.remove(mapper.getRootRID());
		}
		
	}
	
	private static final class GenericMapperMap {
			
		private final List mappers = new ArrayList();
		private final Map rid2mappers = new HashMap();
	
		public GenericMapperMap() {}
	
		public synchronized IUriMapper getFor(RID base) {
			
			IUriMapper mapper = (IUriMapper) rid2mappers.get(base);
			if (mapper != null) return mapper;
			
			for (Iterator i = rid2mappers.values().iterator(); i.hasNext();) {
			
				mapper = (IUriMapper) i.next();
				if (mapper.getRootRID().isAncestorOfOrSelf(base)) return mapper;
			}
			
			return null;
		}
		
		public synchronized RID toRID(IHierarchicalUri uri) {
			
			for (int i = 0, n = mappers.size(); i < n; i++) {
				
				IUriMapper mapper = (IUriMapper) mappers.get(i);
				RID rid = mapper.toRID(uri);
				if (rid != null) return rid;
			}
			
			return null;
		}
		
		public synchronized void register(IUriMapper mapper) { 
			
			mappers.add(mapper); 
			rid2mappers.put(mapper.getRootRID(), mapper); 
		}
		
		public synchronized void unregister(IUriMapper mapper) {			
			
			mappers.remove(mapper);
			// Several generic mappers may share a root RID and register lets the latest own the
			// map entry, so the entry is removed only if it still belongs to this mapper.
			if (rid2mappers.get(mapper.getRootRID()) == mapper) rid2mappers.remove(mapper.getRootRID());
		}
	}
	

	static Class uriMetaMapClass;
    static Class loadClass(String className)
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
	
}
