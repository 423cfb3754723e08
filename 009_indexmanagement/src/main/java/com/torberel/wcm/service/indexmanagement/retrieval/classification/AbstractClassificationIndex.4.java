package com.torberel.wcm.service.indexmanagement.retrieval.classification;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.nw.kmc.readonly.api.ReadOnlyHandler;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.readonly.WcmReadOnlyException;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.PropertyMap;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.service.appproperties.AppProperty;
import com.torberel.wcm.repository.service.appproperties.IAppProperty;
import com.torberel.wcm.repository.service.appproperties.IApplicationProperties;
import com.torberel.wcm.service.indexmanagement.AbstractIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.string.StrUtil;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.IUriIterator;
import com.torberel.wcm.util.uri.IUriList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.util.uri.URI;
import com.torberel.wcm.util.uri.URICodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This is the base for classification indexes. Each taxonomy is kept as an entry in the taxonomies
 * configuration, as a guid in the index's "taxonomies" list, and as a folder under the taxonomy
 * manager prefix.
 */
public abstract class AbstractClassificationIndex extends AbstractIndex
{
    private static Location log = Location.getLocation(AbstractClassificationIndex.class.getName());
    
    /**
     * This namespace is used for the per-taxonomy property names built in addTaxonomy.
     */
    private static final String CM_TAX_NS = (new StringBuffer("http://torberel.com/xmlns/cm")).append(":tax").toString();
    /**
     * This maps a taxonomy name to the InboxFiller currently working on it. The entry exists only
     * while that filler runs.
     */
    protected Map m_inboxFiller = new HashMap();
    
    /**
     * Remove a taxonomy from this index, using the index service user context.
     * Errors are logged, not thrown.
     *
     * @param taxonomy
     */
    public void removeTaxonomy(String taxonomy) {
        // Unlike the two-argument overload, this method never throws. Read-only mode is logged at
        // info level and all other errors are logged at error level.
        try {
            // Read-only mode is checked before the index state, so an active read-only mode is
            // reported as such even on an inactive index.
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            checkIndexIsActive();
            IResourceContext serviceContext = getIndexServiceUserContext();
            removeTaxonomy(taxonomy, serviceContext);
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                            +": removeTaxonomy(String taxonomy) : "
                            +"ReadOnly ON");
            }
        } catch (Exception e) {
            log.errorT(e.getMessage()+" - "+LoggingFormatter.extractCallstack(e));
        }
        
    }
    
    public void removeTaxonomy(String taxonomy, IResourceContext context) throws WcmException
    {
        IConfigPlugin indexConfigPlugin = null;
        IConfigPlugin taxonomiesConfigPlugin = null;
        IMutableConfigurable[] taxonomyConfigurables = null;
        IMutableConfigurable taxonomyConfigurable = null;
        IMutableConfigurable indexConfigurable = null;
        String oldGuidList = null;
        Collection guidList = null;
        StringBuffer newGuidListString2 = null;
        
        String indexId = null;
        String taxonomyName = null;
        String guid = null;
        boolean found = false;
        Iterator guidIterator = null;
        
        // These are the same lock and wait limits that addTaxonomy uses, so both methods compete
        // for the one lock on equal terms.
        final long CONFIG_LOCK_TIMEOUT = 240000L;
        final long CONFIG_WAIT_TIMEOUT = 480000L;
        
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": removeTaxonomy(String taxonomy,IResourceContext context) : "
                        +"ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        
        try {            
            checkIndexIsActive();
            //get and lock indexes configuration
            IConfigManager configManager = ConfigHelper.getConfigManager("index_service");
            // Only the indexes plugin is locked. Its "taxonomies" value is read, changed and
            // written back, and the lock keeps a concurrent add or remove from overwriting that
            // list.
            indexConfigPlugin = configManager.getAndLockConfigPlugin("/cm/services/indexes", CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);
            try{
                // get taxonomies configuration
                taxonomiesConfigPlugin = configManager.getConfigPlugin("/cm/services/indexes/taxonomies");
                
                //get configurable entry for index from index configuration
                indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());
                
                // build new list of guids with removed guid
                oldGuidList = indexConfigurable.getPropertyValue("taxonomies");
                
                // A missing list becomes an empty one, so removal still proceeds on an index that
                // lists no taxonomies.
                if (oldGuidList != null)
                    guidList = StrUtil.extractStringComponents(oldGuidList, ",", true);
                else
                    guidList = new ArrayList();
                
                //find configurable entry for taxonomy in taxonomies configuration
                taxonomyConfigurables = taxonomiesConfigPlugin.getConfigurables();
                // The entry must match both this index id and the taxonomy name. A taxonomy with
                // the same name under another index is left alone.
                for (int i = 0; i < taxonomyConfigurables.length; i++) {
                    taxonomyConfigurable = taxonomyConfigurables[i];
                    indexId = taxonomyConfigurable.getPropertyValue("indexid");
                    taxonomyName = taxonomyConfigurable.getPropertyValue("name");
                    if ((indexId != null) && (indexId.equals(getIndexId()))) {
                        if ((taxonomyName != null) && (taxonomyName.equals(taxonomy))) {
                            // Setting i past the end stops the loop while taxonomyConfigurable
                            // still holds the match.
                            i = taxonomyConfigurables.length;
                            found = true;
                        }
                    }
                }                
                
                guid = null;
                // After an unsuccessful search taxonomyConfigurable still points at the last entry
                // examined, so found decides. With no match, nothing is changed or deleted and no
                // app-log entry is written.
                if ((taxonomyConfigurable != null) && (found == true)) {
                    // The configurable id is the guid. addTaxonomy creates it as index id,
                    // underscore and taxonomy name.
                    guid = taxonomyConfigurable.getId().getValueAsString();
                    if ((guid != null) && (guidList.contains(guid)))
                        guidList.remove(guid);
                    
                    // The list is rebuilt in the ", " form that addTaxonomy writes. For example,
                    // removing idx_b from "idx_a, idx_b, idx_c" leaves "idx_a, idx_c". An emptied
                    // list is stored as an empty string.
                    newGuidListString2 = new StringBuffer();
                    
                    guidIterator = guidList.iterator();
                    while (guidIterator.hasNext()) {
                        if (newGuidListString2.length() == 0) {
                            newGuidListString2.append((String) guidIterator.next());
                        } else {
                            newGuidListString2.append(",").append((char) 0x20).append((String) guidIterator.next());
                        }
                    }
                    
                    // The index list is rewritten before the taxonomy entry is removed, which is
                    // the reverse of the order in addTaxonomy.
                    indexConfigurable.setPropertyValue("taxonomies", newGuidListString2.toString());
                    indexConfigPlugin.replaceConfigurable(indexConfigurable);
                    taxonomiesConfigPlugin.removeConfigurable(taxonomyConfigurable);
                    // The lock is released before the folder and application properties are
                    // cleaned up, so that slow work does not hold the configuration lock.
                    indexConfigPlugin.unlock();
                    
                    // Read-only mode is checked again because it may have been switched on during
                    // the configuration update. The configuration changes are already stored when
                    // this throws.
                    try {
                        ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
                    } catch (ReadOnlyException e) {
                        if (log.beInfo()) {
                            log.infoT(AbstractClassificationIndex.class
                            +": removeTaxonomy(String taxonomy,IResourceContext context) "
                            +"(line 1898): ReadOnly ON");
                        }
                        throw new WcmReadOnlyException("Read Only Mode Activated", e);
                    }
                    
                    // Folder errors, including a missing taxonomy manager root, are only logged.
                    // The configuration removal stays in effect and the inbox cleanup still runs.
                    try {
                        String taxManPrefix = getTaxonomyRmPrefix();
                        
                        ICollection taxFolder = null;
                        ICollection rootFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
                        
                        if (rootFolder == null)
                            throw new WcmException("no taxonomy manager configurated");

                        // The folder path is prefix/indexId/taxonomy, the same layout addTaxonomy
                        // creates.
                        taxFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId).add(taxonomy), context);
                        if (taxFolder != null) {
                            try {
                                taxFolder.delete();
                            } catch (Exception e) {
                                // delete folder failed
                                log.errorT("can not delete taxonomy folder - " + LoggingFormatter.extractCallstack(e));
                            }
                        }
                        
                    } catch (Exception e) {
                        log.errorT(e.toString());
                    }
                    // delete inbox
                    deleteTaxDocAppProperties(taxonomy, context);
                    // write log file
                    logToAppLog(2, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" has been deleted.", null);
                }
            } finally {
                // isLockedByMe prevents a second unlock when the lock was already released above
                // or was never taken.
                if (indexConfigPlugin.isLockedByMe())
                    indexConfigPlugin.unlock();
            }
        }
        catch (Exception e) {
            // write log files
            logToAppLog(0, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" could not be deleted: "+e.getMessage(), null);
            // Every failure, a read-only switch included, is written to the app log and rethrown
            // wrapped in a WcmException.
            throw(new WcmException(e));
        }
    }
    
    /**
     * Unlike removeTaxonomy(String), failures here reach the caller.
     */
    public void addTaxonomy(String taxonomy) throws WcmException {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": addTaxonomy(String taxonomy) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IResourceContext serviceContext = getIndexServiceUserContext();
        addTaxonomy(taxonomy, serviceContext);
    }
    
    public void addTaxonomy(String taxonomy, IResourceContext context) throws WcmException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": addTaxonomy(String taxonomy,IResourceContext context) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        
        checkIndexIsActive();
        PropertyName.getPN(CM_TAX_NS, URICodec.Encode(taxonomy));
        
        final long CONFIG_LOCK_TIMEOUT = 240000L;
        final long CONFIG_WAIT_TIMEOUT = 480000L;
        
        try {
            //get and lock indexes configuration
            IConfigManager configManager = ConfigHelper.getConfigManager("index_service");
            IConfigPlugin indexConfigPlugin = configManager.getAndLockConfigPlugin("/cm/services/indexes", CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);
            try {
                // get taxonomies configuration
                IConfigPlugin taxonomiesConfigPlugin = configManager.getConfigPlugin("/cm/services/indexes/taxonomies");
                
                //get configurable entry for index from index configuration
                IMutableConfigurable indexConfigurable = indexConfigPlugin.getConfigurable(getIndexId());
                
                // build new list of guids
                String oldGuidListString = indexConfigurable.getPropertyValue("taxonomies");
                // The guid joins the index id and the taxonomy name, for example "idx" and "tax"
                // give "idx_tax". No check is made for an entry that already exists.
                String guid = m_indexId+"_"+taxonomy;
                String newGuidListString = null;
                // A missing or empty list gets the guid alone, with no leading separator.
                // Otherwise ", " and the guid are appended.
                if ((oldGuidListString != null) && (oldGuidListString.length() > 0))
                    newGuidListString = new StringBuffer(oldGuidListString).append(",").append((char)0x20).append(guid).toString();
                else
                    newGuidListString = guid;
                
                
                //write new entry for taxonomy in taxonomies configuration
                Properties props = new Properties();
                props.setProperty("id", guid);
                props.setProperty("name", taxonomy);
                props.setProperty("indexid", getIndexId());
                // The taxonomy entry is written before the index list refers to it.
                IMutableConfigurable taxonomyConfigurable = taxonomiesConfigPlugin.createConfigurable(props, "Taxonomy");
                taxonomiesConfigPlugin.addConfigurable(taxonomyConfigurable);
                
                //write new guid list in index configuration
                indexConfigurable.setPropertyValue("taxonomies", newGuidListString);
                indexConfigPlugin.replaceConfigurable(indexConfigurable);
                
                try {
                    
                    String taxManPrefix = getTaxonomyRmPrefix();
                    
                    // The index folder is created on first use under the taxonomy manager prefix.
                    // Any failure here is only logged, because the configuration is already
                    // stored.
                    ICollection indexFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId), context);
                    if (indexFolder == null) {
                        ICollection prefixFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix), context);
                        indexFolder = prefixFolder.createCollection(m_indexId, new PropertyMap());
                    }
                    
                    ICollection taxFolder = null;
                    
                    taxFolder = (ICollection)ResourceFactory.getInstance().getResource(RID.getRID(taxManPrefix).add(m_indexId).add(taxonomy), context);
                    if (taxFolder == null) {
                        try {
                            // A failure to create the taxonomy folder is logged, and the inbox is
                            // still filled.
                            indexFolder.createCollection(taxonomy, new PropertyMap());
                        } catch (Exception e) {
                            log.errorT(new StringBuffer("can not create taxonomy folder: ").append(e.getMessage()).toString()+" - "+LoggingFormatter.extractCallstack(e));
                        }
                    }
                    
                    // fill the classification inbox for the new taxonomy in the background
                    InboxFiller inboxFiller = new InboxFiller(taxonomy, context);
                    inboxFiller.start();
                }
                catch (Exception e) {
                    log.errorT(e.toString());
                }
                // write log file
                logToAppLog(2, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" has been created.", null);
            } finally {
                // The lock is always held at this point, so the unlock is unconditional, unlike in
                // removeTaxonomy.
                indexConfigPlugin.unlock();
            }
        }
        catch (Exception e) {
            // write log file
            logToAppLog(0, "Taxonomy root "+taxonomy+" in index "+getIndexId()+" could not be created: "+e.getMessage(), null);
            throw(new WcmException(e));
        }
    }
    
    
    /**
     * This thread marks every document of the index as waiting for classification in one taxonomy.
     * m_inboxFiller allows only one filler per taxonomy name to do the work.
     */
    private class InboxFiller extends Thread
    {
        private IResourceContext context = null;
        private String taxonomyName = null;
        
        public InboxFiller(String taxonomyName, IResourceContext context) {
            this.context = context;
            this.taxonomyName = taxonomyName;
        }
        
        @Override
        public void run() {
            try {
                logToAppLog(2, "Filling classification inbox for taxonomy "+taxonomyName+" started.", null);
                // A second filler for a taxonomy that is already being filled skips the work but
                // still logs start and finish.
                if (!m_inboxFiller.containsKey(taxonomyName)) {
                    m_inboxFiller.put(taxonomyName, this);
                    fillInbox();
                }
                logToAppLog(2, "Filling classification inbox for taxonomy "+taxonomyName+" finished.", null);
            } catch (Exception e) {
                logToAppLog(0, "Filling classification inbox for taxonomy "+taxonomyName+" failed: "+e.getMessage(), null);
                log.errorT(e.getMessage()+" - "+LoggingFormatter.extractCallstack(e));
            } finally {
                // The entry is removed on every exit, so a later addTaxonomy for the same name can
                // fill again.
                if (m_inboxFiller.containsKey(taxonomyName))
                    m_inboxFiller.remove(taxonomyName);
            }
        }
        
        /**
         * The status property is set for every resource of the index, grouped by the
         * application-properties service responsible for each resource. An empty index changes
         * nothing.
         */
        private void fillInbox() throws WcmException
        {
            try {
                ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
            } catch (ReadOnlyException e) {
                if (log.beInfo()) {
                    log.infoT(AbstractClassificationIndex.class
                            +": fillInbox (line 2113) "
                            +": ReadOnly ON");
                }
                throw new WcmReadOnlyException("Read Only Mode Activated", e);
            }
            IRidList indexDocIDs = getResourcesOfClassificationIndex(context);
            if (indexDocIDs.size() > 0) {
                IPropertyName statusPropName =  getPropertyNameTaxonomyStatus(taxonomyName);
                IAppProperty statusProp = new AppProperty(statusPropName, ClassificationStatus.TO_CLASSIFY.toString(), null, false);
                Map appPropRidListMap = createAppPropServiceRidListMap(indexDocIDs);
                Iterator appPropServiceIt = appPropRidListMap.keySet().iterator();
                IRidList appPropServiceRids = null;
                IApplicationProperties appPropService = null;
                int numberRids = 0;
                RID rid = null;
                while (appPropServiceIt.hasNext()) {
                    appPropService = (IApplicationProperties)appPropServiceIt.next();
                    appPropServiceRids = (IRidList)appPropRidListMap.get(appPropService);
                    if (appPropServiceRids != null) {
                        numberRids = appPropServiceRids.size();
                        for (int i = 0; i < numberRids; i++) {
                            try {
                                // Read-only mode is checked before each document, so switching it
                                // on stops filling midway. Documents already marked keep the
                                // status.
                                ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
                            } catch (ReadOnlyException e) {
                                if (log.beInfo()) {
                                    log.infoT(AbstractClassificationIndex.class
                                        +": fillInbox (line 2142) "
                                        +": ReadOnly ON");
                                }
                                throw new WcmReadOnlyException("Read Only Mode Activated", e);
                            }                            
                            rid = (RID)appPropServiceRids.get(i);
                            logSetPropertyStatus(statusProp, rid);
                            appPropService.setProperty(statusProp, rid, this.context);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Set documents for specified taxonomy classes to the classification index.
     * 
     * @param resources
     * @param taxonomyName	Human readable Taxonomy Id
     * @param taxonomyClasses Classes organized in URI list
     * @param isSearchRelevant
     * @throws ResourceException
     * @throws WcmException
     * @throws IOException
     */
    public void indexDocuments(IResourceList resources, String taxonomyName, IUriList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2171) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IRidList taxonomyClassesRids = new RidList();
        // URIs are turned into RIDs through their string form, and the order of the list is kept.
        IUriIterator taxonomyClassesIterator = taxonomyClasses.listIterator();
        URI uri = null;
        while (taxonomyClassesIterator.hasNext()) {
            uri = (URI)taxonomyClassesIterator.next();
            taxonomyClassesRids.add(RID.getRID(uri.toString()));
        }
        
        indexDocuments(resources, taxonomyName, taxonomyClassesRids, isSearchRelevant);
    }
    
    public void indexDocuments(IResourceList resources, String taxonomyName, IRidList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2208) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // This forwards with reindex mode off and link events on.
        internalIndexDocuments(resources, taxonomyName, taxonomyClasses, null, isSearchRelevant, false, true);
    }
    
    /**
     * Set document for specified taxonomy classes to the classification index.
     * 
     * @param resource
     * @param taxonomyName
     * @param taxonomyClasses
     * @param isSearchRelevant
     * @throws ResourceException
     * @throws WcmException
     * @throws IOException
     */
    public void indexDocument(IResource resource, String taxonomyName, IUriList taxonomyClasses, boolean isSearchRelevant)
                    throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocument (line 2230) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        IRidList taxonomyClassesRids = new RidList();
        IUriIterator taxonomyClassesIterator = taxonomyClasses.listIterator();
        URI uri = null;
        while (taxonomyClassesIterator.hasNext()) {
            uri = (URI)taxonomyClassesIterator.next();
            taxonomyClassesRids.add(RID.getRID(uri.toString()));
        }
        
        indexDocument(resource, taxonomyName, taxonomyClassesRids, isSearchRelevant);
    }
    
    @Override
    public void indexDocuments(IResourceList resources) throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                    +": indexDocuments (line 2266) "
                    +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // A plain index run uses non-reindex mode and sends link events.
        indexDocuments(resources, false, true);
    }
    
    public void indexDocuments(IResourceList resources, boolean reindexMode, boolean sendLinkEvents) throws ResourceException, WcmException, IOException
    {
        try {
            ReadOnlyHandler.getInstance().assertReadOnlyNotActive();
        } catch (ReadOnlyException e) {
            if (log.beInfo()) {
                log.infoT(AbstractClassificationIndex.class
                        +": indexDocuments (line 2295) "
                        +": ReadOnly ON");
            }
            throw new WcmReadOnlyException("Read Only Mode Activated", e);
        }
        checkIndexIsActive();
        // The taxonomy arguments are null and the documents are indexed as search relevant.
        internalIndexDocuments(resources, null, null, null, true, reindexMode, sendLinkEvents);
    }
}
