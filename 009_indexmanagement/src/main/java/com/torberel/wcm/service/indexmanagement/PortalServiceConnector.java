/*
 * Static entry points that act on one index, named by its id, and on a resource given as a RID
 * string: start an index or deindex crawl, index or deindex one document, change the properties of
 * an indexed document, read similar classes, or add an index property. Each call looks up the
 * "IndexmanagementService" through the ResourceFactory service factory, gets the IIndex by id and
 * hands the work to it. Methods that crawl, index or change properties first assert that read-only
 * mode is off. Every failure is logged with its call stack and rethrown unchanged. Property
 * changes go through buildProperty, which turns string values into a typed IProperty using the
 * property configuration meta model.
 */
package com.torberel.wcm.service.indexmanagement;

import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyDef;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyDef;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.PropertyNameList;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.service.indexmanagement.retrieval.search.ITextminingTerm;
import com.torberel.wcm.service.propertyconfig.IMetaModel;
import com.torberel.wcm.service.propertyconfig.IMetaName;
import com.torberel.wcm.service.propertyconfig.IPropertyConfigurationService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.name.Name;
import com.torberel.wcm.util.uri.RID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The <code>PortalServiceConnector</code> is a class to allow PortalServices to index, deindex and crawl documents 
 */
public class PortalServiceConnector{

	/**
	 * Shared logger: each public method writes the failure's call stack to it at error level
	 * before rethrowing, and the read-only branches log at info level only when info is enabled.
	 */
	private static Location log = Location.getLocation(PortalServiceConnector.class.getName());

	/**
	 * Private and empty, so the class is never instantiated and is used only through its static
	 * methods.
	 */
	private PortalServiceConnector(){
		
	}
	
	/**
	 * Starts a crawl of the named index from the resource given by rid, through the task queue
	 * handler of the index service; the third argument to startIndexCrawler is passed as null.
	 */
	public static void crawl (String rid, String indexID) throws Exception{
		
		// check read only mode before import
		try {
			// Checked before any service lookup, so in read-only mode nothing is looked up or
			// started; the ReadOnlyException is wrapped in a WcmReadOnlyException with a fixed
			// message and the original as cause.
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(PortalServiceConnector.class + ": crawl(String rid, String indexID): " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		
		try{
	    	// The service is looked up by name on every call, not kept in a field, and the cast
	    	// requires the registered service to implement IIndexService.
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			// RID.getRID turns the string into the RID the crawler starts from.
			RID startRid=RID.getRID(rid);
			indexService.getTaskQueueHandler().startIndexCrawler(index, startRid, null ); 
		}
		catch(Exception e){
			log.errorT("PortalServiceConnector.crawl - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}
	
	/**
	 * Indexes one document: the rid string is resolved to a resource, which is then handed to
	 * indexDocument of the named index.
	 */
	public static void index (String rid, String indexID) throws Exception{
		
		// check read only mode before import
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(PortalServiceConnector.class + ": index(String rid, String indexID): " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		
		try{
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			RID indexRid=RID.getRID(rid);
			// The resource is fetched with the index service's own user context, not one supplied
			// by the caller.
			IResourceContext context= indexService.getIndexServiceUserContext();
			IResource resource=ResourceFactory.getInstance().getResource(indexRid,context);
			index.indexDocument(resource);
		}
		catch(Exception e){
			log.errorT("PortalServiceConnector.index - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}

	/**
	 * Same lookup steps as index, but the resource is passed to deindexDocument, so it is fetched
	 * through the service context before it is removed from the index.
	 */
	public static void deIndex (String rid, String indexID) throws Exception{
		
		// check read only mode before import
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(PortalServiceConnector.class + ".deIndex(String rid, String indexID): " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
				
		try{
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			RID indexRid=RID.getRID(rid);
			IResourceContext context= indexService.getIndexServiceUserContext();
			IResource resource=ResourceFactory.getInstance().getResource(indexRid,context);
			index.deindexDocument(resource);
		}
		catch(Exception e){
			log.errorT("PortalServiceConnector.deIndex - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}
	

	/**
	 * Starts a deindex crawl from the given rid. Here the read-only check sits inside the general
	 * try, so a ReadOnlyException is logged as an error and rethrown as itself rather than wrapped
	 * in a WcmReadOnlyException as in the other methods.
	 */
	public static void deCrawl (String rid, String indexID) throws Exception{
				
		try{
			// check read only mode before import
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
					    	
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			RID startRid=RID.getRID(rid);
			// The start RID is passed in three argument positions and null in the other two; their
			// meaning is defined by startDeindexCrawler.
			indexService.getTaskQueueHandler().startDeindexCrawler(index, startRid, null, startRid, startRid,null );
		}
		catch(Exception e){
			log.errorT("PortalServiceConnector.deCrawl - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}	

	/**
	 * Changes properties of an already indexed document. Each of the three change sets is built
	 * only when its inputs are non-null and non-empty, otherwise null is passed in its place; for
	 * example, a name with an empty addValues list gives a null add map.
	 */
	public static void indexProperty (String rid, String indexID, String addPropertyName, List addValues, String deletePropertyName, List deleteValues, List deletePropertyNames, String testPropertyName, String testPropertyValue) throws Exception{
		
		// check read only mode before import
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(PortalServiceConnector.class + ": indexProperty (line 243) : " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		
		try{
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			RID indexRid=RID.getRID(rid);
					    	
			MutablePropertyMap addProperties=null;
			// The size check also protects buildProperty, whose single-valued branch reads
			// addValues.get(0).
			if(addPropertyName!=null&&addValues!=null&&addValues.size()>0) {
				IProperty property=buildProperty(addPropertyName, addValues);
				addProperties=new MutablePropertyMap();
				addProperties.put(property);
			}
			
			MutablePropertyMap deleteProperties=null;
			// Delete values pass the same buildProperty checks, so an unmodelled property or
			// several values for a single-valued property fail here as well.
			if(deletePropertyName!=null&&deleteValues!=null&&deleteValues.size()>0) {
				IProperty property=buildProperty(deletePropertyName, deleteValues);
				deleteProperties=new MutablePropertyMap();
				deleteProperties.put(property);
			}
			
			IPropertyNameList deleteValuesPropNames=null;
			// Each string becomes an IPropertyName via Name.get and is collected into a fresh
			// list.
			if(deletePropertyNames!=null&&deletePropertyNames.size()>0) {
				deleteValuesPropNames= new PropertyNameList();
				Iterator it= deletePropertyNames.iterator();
				while(it.hasNext()) {
					String name= ((String)it.next());
					IPropertyName propName=PropertyName.getPN(Name.get(name));
					deleteValuesPropNames.add(propName);
				}
			}
			// The last argument is always true on this path; its effect is defined by
			// changeIndexedDocumentProperties.
			index.changeIndexedDocumentProperties(indexRid, addProperties, deleteProperties, deleteValuesPropNames, true);
		}
		catch(Exception e){
			log.errorT("PortalServiceConnector.indexProperty - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}				
	}


	/**
	 * Performs the same steps as the nine-argument overload, but without the test property name
	 * and value parameters.
	 */
	public static void indexProperty (String rid, String indexID, String addPropertyName, List addValues, String deletePropertyName, List deleteValues, List deletePropertyNames) throws Exception{

		// check read only mode before import
		try {
			ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
		}
		catch (ReadOnlyException e) {
			if (log.beInfo()) {
				log.infoT(PortalServiceConnector.class + ": indexProperty (line 313): " + "ReadOnly ON");
			}
			throw new WcmReadOnlyException("Read Only Mode Activated", e);
		}
		
		try{
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexID);
			RID indexRid=RID.getRID(rid);
					    	
			MutablePropertyMap addProperties=null;
			if(addPropertyName!=null&&addValues!=null&&addValues.size()>0) {
				IProperty property=buildProperty(addPropertyName, addValues);
				addProperties=new MutablePropertyMap();
				addProperties.put(property);
			}
			
			MutablePropertyMap deleteProperties=null;
			if(deletePropertyName!=null&&deleteValues!=null&&deleteValues.size()>0) {
				IProperty property=buildProperty(deletePropertyName, deleteValues);
				deleteProperties=new MutablePropertyMap();
				deleteProperties.put(property);
			}
			
			IPropertyNameList deleteValuesPropNames=null;
			if(deletePropertyNames!=null&&deletePropertyNames.size()>0) {
				deleteValuesPropNames= new PropertyNameList();
				Iterator it= deletePropertyNames.iterator();
				while(it.hasNext()) {
					String name= ((String)it.next());
					IPropertyName propName=PropertyName.getPN(Name.get(name));
					deleteValuesPropNames.add(propName);
				}
			}
			index.changeIndexedDocumentProperties(indexRid, addProperties, deleteProperties, deleteValuesPropNames, true);
		}

		catch(Exception e){
			log.errorT("PortalServiceConnector.indexProperty - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
		
		
	}	
	
	/**
	 * Builds a typed IProperty from string values. The checks run in order: the property must be
	 * modelled, a single-valued property may take at most one value, and an index type of 4 from
	 * getModeledPropertyIndexType is refused. The list must be non-empty, which both callers
	 * ensure.
	 */
	private static IProperty buildProperty(String addPropertyName,List addValues) throws ResourceException, Exception {
		
    	IPropertyConfigurationService metaService =(IPropertyConfigurationService)ResourceFactory.getInstance().getServiceFactory().getService("PropertyConfigurationService");
        IPropertyName propName= (IPropertyName) PropertyName.getPN(Name.get(addPropertyName));
    	IMetaModel metaModel = metaService.getMetaModel();
    	IMetaName metaName = metaModel.searchByPropertyName(propName);
        if(!metaName.isModelled()) {
            throw new WcmException("Not modeled property use: "+propName.toString());
        }
        else if(!metaName.isMultiValued()&&addValues.size()>1) {
           	throw new WcmException("More than one value specified for a single value property: "+propName.toString());
        }
        // cancel for properties indexed as text
        byte type = AbstractIndex.getModeledPropertyIndexType(metaName);
        if (type == 4){
            throw new WcmException("Properties indexed as text could not be used: "+propName.toString());
        }
        IProperty property=null;
        // Multi-valued: every string is converted and collected, and the Property gets an explicit
        // PropertyDef; Time, Timestamp and Date all map to PropertyType.DATE.
        if(metaName.isMultiValued()) {
        	List valueList=new ArrayList();
        	if(metaName.getType().equals("Time")||metaName.getType().equals("Timestamp")||metaName.getType().equals("Date")) {
        		// Each value must start with text in the form yyyy-MM-dd HH:mm:ss, read in the
        		// JVM's default time zone; the first value that does not parse throws
        		// ParseException, and the whole call fails without building a property.
        		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    	            		

        		Iterator it=addValues.iterator();
        		while(it.hasNext()) {
        			String value=(String) it.next();
               		Date date = dateFormatter.parse(value); 
        			valueList.add(date);
        		}
				IPropertyDef propDef = new PropertyDef(PropertyType.DATE, metaName.isMultiValued());							
				property=new Property(propName, propDef, valueList);   	            	
        	}
        	else if(metaName.getType().equals("Boolean")) {
        		Iterator it=addValues.iterator();
        		while(it.hasNext()) {
        			String value=(String) it.next();
               		// new Boolean yields true only for "true" in any letter case; every other
               		// string, typos included, becomes false without an error.
               		Boolean b = new Boolean(value);
        			valueList.add(b);
        		}
				IPropertyDef propDef = new PropertyDef(PropertyType.BOOLEAN, metaName.isMultiValued());							
				property=new Property(propName, propDef, valueList);   	            	

        	}
        	else if(metaName.getType().equals("Integer")) {
        		Iterator it=addValues.iterator();
        		while(it.hasNext()) {
        			String value=(String) it.next();
               		// new Integer throws NumberFormatException for text that is not a decimal int,
               		// e.g. "12a" or any value above 2147483647.
               		Integer b = new Integer(value);
        			valueList.add(b);
        		}
				IPropertyDef propDef = new PropertyDef(PropertyType.INTEGER, metaName.isMultiValued());							
				property=new Property(propName, propDef, valueList);   	            	

        	}
        	else { // for string and text types
        		// Every other meta type, text included, keeps the strings unchanged and is typed
        		// STRING.
        		Iterator it=addValues.iterator();
        		while(it.hasNext()) {
        			String value=(String) it.next();
        			valueList.add(value);
        		}
				IPropertyDef propDef = new PropertyDef(PropertyType.STRING, metaName.isMultiValued());							
				property=new Property(propName, propDef, valueList);   	            	
        	}

    	}
    	else {
    		// Single-valued: only addValues.get(0) is used, since the earlier size check already
    		// rejected a second value; the Property is built from the typed object without an
    		// explicit PropertyDef.
    		if(metaName.getType().equals("Time")||metaName.getType().equals("Timestamp")||metaName.getType().equals("Date")) {
        		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    	            		
        		String value=(String)addValues.get(0);
           		Date date = dateFormatter.parse(value); 
				property=new Property(propName, date);   	            	
        	}
        	else if(metaName.getType().equals("Boolean")) {
           		String value=(String)addValues.get(0);
           		Boolean b = new Boolean(value);
				property=new Property(propName, b);   	            	

        	}
        	else if(metaName.getType().equals("Integer")) {
           		String value=(String)addValues.get(0);
           		Integer b = new Integer(value);
				property=new Property(propName, b);   	            	

        	}
        	else { // for string and text types
            	String value=(String)addValues.get(0);
               	property=new Property(propName, value);   	            	
        	}
   	}
    return property;		
	}

	
	/**
	 * Returns the term strings of the ITextminingTerm objects that the index gives for this
	 * property and value, in the same order; a null result from the index becomes an empty list.
	 * No read-only check is made here.
	 */
	public static List getSimilarClasses(String indexId, String propNameString, String value, int maxResults) throws Exception {
		
		try{
			IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexId);
			IPropertyName propName=PropertyName.getPN(Name.get(propNameString));
			List internalList=index.getSimilarClasses(propName, value, maxResults);
			List returnList=new ArrayList();
			if(internalList!=null) {
				Iterator it=internalList.iterator();
				while(it.hasNext()) {
					ITextminingTerm tmr=(ITextminingTerm) it.next();
					returnList.add(tmr.getTerm());
				}
			}
			return returnList;
		}catch(Exception e){
			log.errorT("PortalServiceConnector.getSimilarClasses - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}

	/**
	 * Adds or overwrites one entry in the index's Properties, writes them back with setProperties
	 * and then passes the index to updateIndex; calling it again with the same name replaces the
	 * earlier value. No read-only check is made.
	 */
	public static void addIndexProperty(String indexId, String propName, String propValue) throws Exception {
		try{
	    	IIndexService indexService=(IIndexService)ResourceFactory.getInstance().getServiceFactory().getService("IndexmanagementService");
	    	IIndex index=indexService.getIndex(indexId);
			Properties props=index.getProperties();
			// Properties.put throws NullPointerException for a null name or value, which reaches
			// the catch below and is logged and rethrown.
			props.put(propName, propValue);
			index.setProperties(props);
			indexService.updateIndex(index);
		}catch(Exception e){
			log.errorT("PortalServiceConnector.addIndexProperty - "+LoggingFormatter.extractCallstack(e));
			throw e;
		}
	}
	
};
