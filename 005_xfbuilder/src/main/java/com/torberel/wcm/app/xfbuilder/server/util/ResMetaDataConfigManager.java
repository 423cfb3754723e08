/*
 * Builds and caches one XML DOM document per locale that describes property metadata. Data types
 * and namespace aliases come from configuration, and groups and properties come from the Property
 * Configuration Service meta model. getInstance creates the single instance, whose constructor
 * registers it for change events on the paths in readPluggins. getPropertyConfig returns the
 * cached document or has updateDom build a new one, and configEvent clears both the document cache
 * and the meta model so the next call rebuilds them. getPropertyType and isMultValued look up
 * single properties in that same meta model.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.tc.logging.Location;
import com.torberel.config.event.ConfigEvent;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigAttributeEnumerate;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.propertyconfig.IMetaGroup;
import com.torberel.wcm.service.propertyconfig.IMetaGroupListIterator;
import com.torberel.wcm.service.propertyconfig.IMetaModel;
import com.torberel.wcm.service.propertyconfig.IMetaName;
import com.torberel.wcm.service.propertyconfig.IMetaNameListIterator;
import com.torberel.wcm.service.propertyconfig.IPropertyConfigurationService;
import com.torberel.wcm.service.propertyconfig.PropertyConfigurationServiceException;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Singleton class for configuration reading. Considers the configuration
 * for namespaces and datatypes, and the Property Configuration Service
 * for groups and property definitions.
 */
public class ResMetaDataConfigManager implements IConfigEventListener {

    /**
     * Configuration constants
     */
    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA =
        "/cm/services/properties_metadata";

    /**
     * Read in updateDom to get the PropertyNamespace configurables, and also one of the paths
     * listened to for changes.
     */
    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_NAMESPACES =
        "/cm/services/properties_metadata/namespaces";

    /**
     * Only listened to; group elements themselves are built from the meta model, not from this
     * plugin.
     */
    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_GROUPS =
        "/cm/services/properties_metadata/groups";

    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_EXTENSION =
        "/cm/services/properties_metadata/metadata_extension";

    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_RENDERER =
        "/cm/services/properties_metadata/renderer";

    private static final String CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_SERVICE =
        "/cm/services";

    /**
     * Logging location for this class.
     */
    private static final Location log =
        Location.getLocation(ResMetaDataConfigManager.class.getName());

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static ResMetaDataConfigManager instance = null;
    /**
     * Paths passed to ConfigHelper.addConfigEventListener; a change under any of them reaches
     * configEvent.
     */
    private static final String[] readPluggins = 
    	{ CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA,
          CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_NAMESPACES,
          CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_EXTENSION,
          CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_GROUPS,
          CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_RENDERER
    	};


    /**
     * False when listener registration failed; getPropertyConfig then never reads the cache,
     * because nothing could invalidate it, and builds a fresh document on each call.
     */
    private boolean listenerInitialized;
    /**
     * Maps Locale to a SoftReference holding a Document, so the garbage collector may drop
     * documents under memory pressure; a cleared entry is simply rebuilt.
     */
    private Map doms =  new HashMap();
    /**
     * Fetched lazily by getMetaModel and reset to null by configEvent.
     */
    private IMetaModel metaModel;
	
 /*
  * returns the singleton instance 
  */
    public synchronized static ResMetaDataConfigManager getInstance(){
    	// The method is static synchronized, so two threads cannot both see null here and create
    	// two instances.
    	if( instance == null ){
    		instance = new ResMetaDataConfigManager();
    	}
    	return instance;
    } 
    	
    /*
     * private constructor. Adds the configuration listener. On events, the config dom will be invalidated.
     */
    private ResMetaDataConfigManager(){
        try{
			// Registers this object while it is still being constructed; either exception leaves
			// the flag false and the instance usable without caching.
			ConfigHelper.addConfigEventListener(this,readPluggins);
	        listenerInitialized = true;
		}catch(InitialConfigException e){
            listenerInitialized = false;
            log.errorT("Cannot add ConfigEventListener");
            log.throwing(e);
		}catch(InvalidEntryException  e){
			listenerInitialized = false;
			log.errorT("Cannot add ConfigEventListener");
			log.throwing(e);
		}
    }

/*
 * Get the configuration as an XML Document in the locale loc
 */    
    public synchronized Document getPropertyConfig(Locale loc){
    	Reference ref = null;
    	Document ret = null;
    	// The cache is consulted only when events can invalidate it.
    	if( listenerInitialized && doms.containsKey(loc) ){
    		ref = (Reference) doms.get(loc);
    		// Can return null when the soft referent has been collected, which falls through to a
    		// rebuild.
    		ret = (Document) ref.get();
    	}
    	if ( ret == null ){
    		// updateDom can return null when the meta model or config manager is unavailable; the
    		// null is then stored in a reference, so the next call sees null again and retries.
    		ret = updateDom(loc);
    	}
    	// Even on a cache hit, the entry is replaced by a new soft reference to the same document.
    	ref = new SoftReference(ret);
    	doms.put(loc, ref);
    	return ret;
    }

/*
 * Returns the id for this listener
 */    
	public String getConfigListenerId() {
		// Uses Object's toString, which gives the class name plus the identity hash code, as the
		// listener id.
		return this.toString();
	}

/*
 * called when something in the configuration has changed.
 * Invalidates the configuration document.
 */
	public void configEvent(ConfigEvent event) {
		// Loaded and terminated events are ignored; every other event type invalidates the cached
		// state.
		if ( event.getType() != ConfigEvent.CONFIGURABLE_LOADED
		 	 && event.getType() != ConfigEvent.CONFIGMANAGER_TERMINATED ) { 
			// Locks on the instance because doms and metaModel are otherwise only touched inside
			// synchronized methods of this object.
			synchronized (this) {
				doms.clear();
				metaModel = null;
			}
		 }
	}

    /**
     * getMataModel returns the Property manager's metamodel.
     * @return the model if everything is ok, null else.
     */
    private synchronized IMetaModel getMetaModel(){
    	// When either lookup fails, null is returned and the field stays null, so the next call
    	// tries again.
    	if(metaModel == null){
			IPropertyConfigurationService pcs;
			try {
				// Looks up the service by name through the repository's service factory.
				pcs = (IPropertyConfigurationService) ResourceFactory.getInstance().getServiceFactory().getService("PropertyConfigurationService");
			} catch (ResourceException e) {
				log.errorT("Cannot get instance of Property Configuration Service");
				log.throwing(e);
				return null;
			}
	        try {
				metaModel = pcs.getMetaModel();
			} catch (PropertyConfigurationServiceException e) {
				log.errorT("Cannot get MetaModel from Property Configuration Service");
				log.throwing(e);
				return null;
			}
    	}
    	return metaModel;
    }
    
	/**
	 * Called only from getPropertyConfig, and so already under the instance lock.
	 */
	private Document updateDom(Locale loc){
		/**
		 * metaModel muss im Erfolgsfall für die weiteren Ladevorgänge
		 * nicht null sein
		 */
		IMetaModel metaModel = getMetaModel();
		// Without a meta model no document is built at all, even though the data types and
		// namespaces could come from configuration.
		if(metaModel == null){
			return null;
		}
		IConfigClientContext context = IConfigClientContext.createNewerContext(null);
		IConfigManager configManager;
		try {
			configManager = Configuration.getInstance().getConfigManager(context);
		} catch (InitialConfigException e) {
			log.errorT("Cannot get ConfigManager");
			log.throwing(e);
			return null;
		}
		
		IMutableConfigurable[] namespaceConfigurables;
		try {
			IConfigPlugin namespacePlugin = configManager.getConfigPlugin(CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA_NAMESPACES);
			// A failure here is not fatal; a null array later selects the single default
			// namespace.
			namespaceConfigurables = namespacePlugin.getConfigurables("PropertyNamespace",true);
		} catch (CannotAccessConfigException e) {
			log.errorT("Cannot access configuration to read property namespaces");
			log.throwing(e);
			namespaceConfigurables = null;
		}
		
		IConfigClass ccPropertyMetadata;
		try {
			IConfigPlugin metadataPlugin = configManager.getConfigPlugin(CFG_PLUGIN_CM_SERVICES_PROPERTIES_METADATA);
			ccPropertyMetadata = metadataPlugin.getConfigClass("PropertyMetadata");
		} catch (CannotAccessConfigException e) {
			log.errorT("cannot access configuration to read property metadata");
			log.throwing(e);
			// A null config class later selects the fixed list of twelve data types.
			ccPropertyMetadata = null;
		}

		HashMap ns2alias = null;
		HashMap alias2ns = null;
    	
    	Document doc = createDomDocument();
		// The root holds four sections in order: datatypes, namespaces, groups and properties.
		Element root = doc.createElement("Properties2");
		doc.appendChild(root);

		
		Element datatypes = doc.createElement("datatypes");
		root.appendChild(datatypes);
		IConfigAttributeEnumerate ccattr = null;
		if( ccPropertyMetadata != null ){
			// Each value of the enumerate attribute "type" becomes one type element, in the order
			// getValues returns them.
			ccattr = (IConfigAttributeEnumerate)ccPropertyMetadata.getAttribute("type");
		}			
		if( ccattr != null ){
			// read the types from config
	        for(int i=0;i<ccattr.getValues().length;i++){
	        	Element dt = doc.createElement("type");
		       	dt.setAttribute("name",ccattr.getValues()[i]);
		       	datatypes.appendChild(dt);		        	
	        }
		} else {
			// Fallback when no config class or no "type" attribute was found; it writes twelve
			// type elements in fixed alphabetical order.
			log.warningT("Defining data types from IMetaData constants. No config class found.");
			Element dt = doc.createElement("type");
        	dt.setAttribute("name","Boolean");
        	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","Date");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","HTML");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","Integer");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","RID");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","String");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","Text");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","Time");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","Timestamp");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","User");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","URL");
           	datatypes.appendChild(dt);
			dt = doc.createElement("type");
           	dt.setAttribute("name","XML");
           	datatypes.appendChild(dt);
			
		}

		
		Element namespaces = doc.createElement("namespaces");
		root.appendChild(namespaces);
		if( namespaceConfigurables != null ){
	        
	        // The maps are created only when configuration was read, so in the fallback case
	        // ns2alias stays null and properties keep their full namespace URIs.
	        ns2alias = new HashMap();
	        alias2ns = new HashMap();
	        for(int i=0;i<namespaceConfigurables.length;i++){
	        	// An entry missing either value is skipped with a warning. A namespace configured
	        	// twice keeps the last alias in ns2alias, while both elements are still written.
	        	if(	namespaceConfigurables[i].getPropertyValue("alias") != null 
	        		&&	namespaceConfigurables[i].getPropertyValue("namespace") != null ){
	        	
	        		String alias = namespaceConfigurables[i].getPropertyValue("alias");
			        String namespace = namespaceConfigurables[i].getPropertyValue("namespace");
			        ns2alias.put(namespace,alias);
			        alias2ns.put(alias, namespace);
			        Element ns = doc.createElement("namespace");
				    ns.setAttribute("alias",alias);
					namespaces.appendChild(ns);
			        ns.setAttribute("uri",namespace);	        	
	        	}else
	        		log.warningT("Configuration Error: Properties for 'alias' or 'namespace' not found! ");
	        }
		}else{
			// if no config found, set the default only
			log.warningT("No Config found for namespaces. Setting only default.");
			Element ns = doc.createElement("namespace");
		    ns.setAttribute("alias","default");
			namespaces.appendChild(ns);
			// Default namespace used when no namespace configuration could be read.
			ns.setAttribute("uri","http://torberel.com/xmlns/cm");
		}

		Element groups = doc.createElement("groups");
		root.appendChild(groups);
		try{	
			// Hidden groups are left out. The group with id "custom" is marked with
			// addProperties="true", and labels are resolved for the requested locale.
			IMetaGroupListIterator gli = metaModel.groupIterator();
			while (gli.hasNext()) {
			    IMetaGroup mg = gli.next();
				if (!mg.isHidden()) {
				    Element group = doc.createElement("group");
				    group.setAttribute("id", mg.getId());
				    if (mg.getId().equals("custom")) {
				        group.setAttribute("addProperties", "true");
				    }
				    group.setAttribute("label", mg.getLabel(loc));
				    groups.appendChild(group);
				}
			}
		}catch(Exception ex){
			// Any exception ends the group loop, keeping the groups appended before it, and is
			// only logged as a warning.
			log.warningT("Exception reading groups from IMetaModell. Error was: " + ex.getMessage());
		}

		Element properties = doc.createElement("properties");
		root.appendChild(properties);
		try{
			IMetaNameListIterator nli = metaModel.nameIterator();
			while (nli.hasNext()) {
			    IMetaName mn = nli.next();
				if (!mn.isHidden()) {
				    Element prop = doc.createElement("property");
				    prop.setAttribute("name", mn.getName());
				    prop.setAttribute("id", mn.getId());
				    properties.appendChild(prop);
		
					// Replaces a namespace URI with its configured alias when one exists; for
					// example, a property in a URI configured with alias "default" gets
					// ns="default", while an unconfigured URI is written unchanged.
					if (ns2alias != null && ns2alias.get(mn.getNamespace()) != null) {
					    prop.setAttribute("ns", (String)ns2alias.get(mn.getNamespace()));
					} else {
					    prop.setAttribute("ns", mn.getNamespace());
					}
						
				    prop.setAttribute("type", mn.getType());
				    prop.setAttribute("group", mn.getGroup().getId());
				    // Boolean flags are written as the strings "true" or "false".
				    prop.setAttribute("mandatory", String.valueOf(mn.isMandatory()));
				    prop.setAttribute("readonly", String.valueOf(mn.isReadonly()));
				    prop.setAttribute("multivalued", String.valueOf(mn.isMultiValued()));
				    prop.setAttribute("hasallowedvalues", String.valueOf(mn.hasAllowedValues()));
				    prop.setAttribute("label", mn.getLabel(loc));
				}
			}
		}catch(Exception ex){
			// Any exception, for example from a property's group lookup, ends the property loop,
			// keeping the properties appended before it.
			log.warningT("Exception reading properies from IMetaModell. Error was: " + ex.getMessage());
		}
    	return doc;
	}
    
    /**
     * Returns the type of the property as defined in the meta model
     * @param property the property id
     * @return the type, or null if the property is unknown
     */
    public String getPropertyType(String property){
    	// The method is not synchronized itself, but the metaModel field is only read through the
    	// synchronized getMetaModel.
    	IMetaModel metaModel = getMetaModel();
    	if(metaModel == null){
    		return null;
    	}
    	IMetaName mn;
    	try {
			// Both an unknown id and a lookup exception give null to the caller, so the two cases
			// cannot be told apart.
			mn = metaModel.searchById(property);
		} catch (PropertyConfigurationServiceException e) {
			return null;
		}
    	if(mn != null){
    		return mn.getType();
    	}else{
    		return null;
    	}
    }
    
	
	/**
	 * Returns true if a property is a multavalued property
	 * @param property the property id
	 * @return true if the property is known and multivalued
	 */
	public boolean isMultValued(String property){
    	IMetaModel metaModel = getMetaModel();
    	if(metaModel == null){
    		return false;
    	}
    	IMetaName mn;
    	try {
			// Both an unknown id and a lookup exception give false, the same answer as for a known
			// single-valued property.
			mn = metaModel.searchById(property);
		} catch (PropertyConfigurationServiceException e) {
			return false;
		}
    	if(mn != null){
    		return mn.isMultiValued();
    	}else{
    		return false;
    	}
	}
	
	private Document createDomDocument(){
		// Documents come from the shared XFDomHelperServer singleton, so every locale's document
		// is created the same way.
		return XFDomHelperServer.getInstance().getNewDocument();
	}
}
