/*
 * Holds every index in memory, keyed by id in creation order together with its per-index
 * Properties; both maps are built from the config plugins in startUp and rebuilt by
 * invalidateIndexesCache. Creating and updating an index, and attaching or detaching folders, save
 * through internalSaveIndex, which locks the folder plugin and then the index plugin, writes both
 * and unlocks them in finally; deleting goes through removeSavedIndex in the same lock order.
 * Index objects come from newIndex by reflection. Folder changes are saved first and then handed
 * to the TaskQueueHandler for crawling. The two maps are guarded by this object's monitor, and
 * readers work on copies taken under it.
 */
package com.torberel.wcm.service.indexmanagement;

import com.sap.netweaver.config.util.ConfigHelper;
import com.sap.security.api.IUser;
import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IPropertyIterator;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.AbstractClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationClass;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationIndex;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IClassificationResult;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.ICompareTaxonomies;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.IDocClassificationMap;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.ITaxonomyTransport;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.ClassificationStatus;
import com.torberel.wcm.service.indexmanagement.retrieval.classification.enums.SpecialFolder;
import com.torberel.wcm.service.indexmanagement.retrieval.search.FederatedSearch;
import com.torberel.wcm.service.indexmanagement.retrieval.search.IPropertyDistributionList;
import com.torberel.wcm.service.scheduler.ISchedulerTask;
import com.torberel.wcm.service.scheduler.ISchedulerTimeTable;
import com.torberel.wcm.service.xcrawler.XCrawlerException;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;
import com.torberel.wcm.util.uri.URI;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The index management service. It keeps the indexes in the config plugin /cm/services/indexes
 * (one configurable of class "index" per index id) and their folders in
 * /cm/services/indexes/index_folders, creates each index from the class named by its service id
 * with the constructor (indexId, indexName, indexGroup, IIndexFolderList, serviceId,
 * crawlerProfileId, serviceUserId, Properties) and hands the service's configuration attributes to
 * every index. The service id of an index is an index service type configured as
 * "servicetype.ID.class" (its index class, SERVICE_CLASS) and "servicetype.ID.displayname"
 * (SERVICE_NAME), or else the index class name itself. Crawling and indexing run through the
 * ITaskQueueHandler, which works directly as there is no task queue service. Configuration
 * attributes: "serviceuser" (default "index_service"), "repositoryprefix" (default
 * "/indexmanagement/"), "cl_taxonomyRmPrefix", the service types and any further index service
 * property.
 */
public class IndexmanagementService extends AbstractService implements IIndexService
{
    private static final Location log = Location.getLocation(IndexmanagementService.class);

    /**
     * The same name serves as the default service user and as the fixed user for the config
     * manager and for the user lookup in getConfigServiceUserUME.
     */
    private static final String CFG_SERVICE_USER = "index_service";
    private static final String CFG_PLUGIN_INDEXES = AbstractIndex.CFG_PLUGIN_CM_INDEXES;
    private static final String CFG_PLUGIN_INDEX_FOLDERS = AbstractIndex.CFG_PLUGIN_CM_INDEXES_INDEX_FOLDERS;
    private static final String INDEX_CLASS = "index";
    private static final String INDEX_FOLDER_CLASS = "index_folder";
    /**
     * Both timeouts are passed, in this order, to every getAndLockConfigPlugin call.
     */
    private static final long LOCK_TIMEOUT = 240000;
    private static final long WAIT_TIMEOUT = 480000;

    /** indexId -> IIndex, in creation order */
    private final Map indexes = new LinkedHashMap();
    /** indexId -> Properties of the index */
    private final Map indexProperties = new LinkedHashMap();

    /**
     * Replaced in startUp by the service configuration; newIndex gives each index its own clone.
     */
    private Properties serviceProperties = new Properties();
    /**
     * Stays at the default until startUp reads "serviceuser".
     */
    private String serviceUserId = CFG_SERVICE_USER;
    private RID repositoryPrefix = RID.getRID("/indexmanagement/");
    /**
     * Only held here and exposed through the getter and setter.
     */
    private int maxTransferSize = 1000;
    private final FederatedSearch federatedSearch = new FederatedSearch();
    private final TaskQueueHandler taskQueueHandler = new TaskQueueHandler(this);

    protected void startUp() throws WcmException
    {
        // The service properties and the user must be set before loadIndexes, because newIndex
        // reads the service types and serviceUserId from them.
        serviceProperties = convertConfigToProperties(config);
        serviceUserId = serviceProperties.getProperty("serviceuser", serviceUserId);
        repositoryPrefix = RID.getRID(serviceProperties.getProperty("repositoryprefix", repositoryPrefix.toString()));
        loadIndexes();
    }

    // ---------------------------------------------------------------- persistence

    private IConfigManager configManager() throws WcmException
    {
        try
        {
            // The config manager is always taken for the fixed user, so a changed "serviceuser"
            // attribute does not change config access.
            return ConfigHelper.getConfigManager(CFG_SERVICE_USER);
        }
        catch (Exception x)
        {
            throw new WcmException("no configuration for " + CFG_SERVICE_USER + ": " + x.getMessage(), x);
        }
    }

    /** Builds the indexes stored in the config plugin. */
    private synchronized void loadIndexes() throws WcmException
    {
        try
        {
            IConfigPlugin plugin = configManager().getConfigPlugin(CFG_PLUGIN_INDEXES);
            // A missing index plugin is logged as a warning and leaves the service with no
            // indexes, instead of failing the start.
            if (plugin == null)
            {
                log.warningT("loadIndexes()", "config plugin " + CFG_PLUGIN_INDEXES + " not found, no indexes");
                return;
            }
            // The folder plugin may be null; the loop below then ends at once and each index loads
            // with an empty folder list.
            IConfigPlugin folderPlugin = configManager().getConfigPlugin(CFG_PLUGIN_INDEX_FOLDERS);
            IMutableConfigurable[] stored = plugin.getConfigurables();
            for (int i = 0; i < stored.length; i++)
            {
                IMutableConfigurable c = stored[i];
                String id = c.getIdValue();
                // Each index has its own try, so a broken entry is logged and skipped while the
                // others still load.
                try
                {
                    IndexFolderList folders = new IndexFolderList(id);
                    String refs = c.getPropertyValue("indexfolders");
                    // "indexfolders" lists folder configurable ids separated by commas or spaces;
                    // internalSaveIndex writes them with commas.
                    for (StringTokenizer st = new StringTokenizer(refs == null ? "" : refs, ", "); st.hasMoreTokens() && folderPlugin != null;)
                    {
                        IMutableConfigurable f = folderPlugin.getConfigurable(st.nextToken());
                        // A reference to a folder configurable that no longer exists is skipped.
                        if (f != null)
                        {
                            String startRid = f.getPropertyValue("crawlerstartrid");
                            String lastIndexed = f.getPropertyValue("lastindexed");
                            // Empty strings, as written by internalSaveIndex, map back to null
                            // here. Any value of "indexedsuccessfully" but "false" counts as true.
                            // "lastindexed" holds milliseconds from Date.getTime, so a non-numeric
                            // value throws NumberFormatException and the catch below drops the
                            // whole index.
                            folders.add(new IndexFolder(id, RID.getRID(f.getPropertyValue("rid")), emptyToNull(f.getPropertyValue("crawlerprofile")),
                                startRid == null || startRid.length() == 0 ? null : RID.getRID(startRid), null,
                                !"false".equals(f.getPropertyValue("indexedsuccessfully")),
                                lastIndexed == null || lastIndexed.length() == 0 ? null : new Date(Long.parseLong(lastIndexed))));
                        }
                    }
                    // decode gives empty Properties when the value is missing.
                    indexProperties.put(id, decode(c.getPropertyValue("properties")));
                    // The stored "class" holds the service id, which newIndex maps to an index
                    // class.
                    AbstractIndex index = newIndex(id, c.getPropertyValue("indexname"), emptyToNull(c.getPropertyValue("indexgroup")), folders,
                        c.getPropertyValue("class"), emptyToNull(c.getPropertyValue("crawlerprofile")));
                    // An index is active at startup unless its stored "active" is "false".
                    index.setActiveDuringStartup(!"false".equals(c.getPropertyValue("active")));
                    String what = c.getPropertyValue("whattoindex");
                    // An empty or missing "whattoindex" keeps the index's own default.
                    if (what != null && what.length() > 0)
                    {
                        index.setWhatToIndex(what);
                    }
                    indexes.put(id, index);
                }
                catch (Exception x)
                {
                    log.errorT("loadIndexes()", "index " + id + " not loaded: " + x.getMessage());
                }
            }
        }
        catch (WcmException x)
        {
            throw x;
        }
        catch (Exception x)
        {
            throw new WcmException("can't read " + CFG_PLUGIN_INDEXES + ": " + x.getMessage(), x);
        }
    }

    private AbstractIndex newIndex(String indexId, String indexName, String indexGroup, IIndexFolderList folders, String serviceId, String crawlerProfileId) throws WcmException
    {
        // The key is "servicetype." + serviceId + "." + SERVICE_CLASS; without it the service id
        // itself is the class name, e.g. serviceId "mytype" with no such key loads a class named
        // "mytype".
        String className = serviceProperties.getProperty("servicetype." + serviceId + "." + SERVICE_CLASS, serviceId);
        // getClass logs a missing class and returns null instead of throwing.
        Class indexClass = getClass(className);
        if (indexClass == null)
        {
            throw new WcmException("index class " + serviceId + " not found");
        }
        try
        {
            // The class needs exactly this eight-argument constructor; each index gets its own
            // clone of the service properties, so changes an index makes to them don't reach the
            // service or other indexes.
            return (AbstractIndex) indexClass.getConstructor(new Class[] { String.class, String.class, String.class, IIndexFolderList.class, String.class, String.class, String.class, Properties.class })
                .newInstance(new Object[] { indexId, indexName, indexGroup, folders, serviceId, crawlerProfileId, serviceUserId, (Properties) serviceProperties.clone() });
        }
        catch (java.lang.reflect.InvocationTargetException x)
        {
            // An exception thrown inside the constructor is unwrapped, so the message names its
            // cause.
            throw new WcmException("can't create index " + indexId + ": " + x.getTargetException().getMessage(), x.getTargetException());
        }
        catch (Exception x)
        {
            // Covers the other reflective failures, such as a missing constructor or a class that
            // is not an AbstractIndex.
            throw new WcmException("can't create index " + indexId + " of class " + serviceId + ": " + x, x);
        }
    }

    private static String emptyToNull(String s)
    {
        return s == null || s.length() == 0 ? null : s;
    }

    private static String folderConfigId(IIndexFolder folder)
    {
        // The id is the index id, "_" and the hex hash code of the folder's RID string, e.g. index
        // "docs" and a hash code of 255 give "docs_ff"; a negative hash code gives eight hex
        // digits.
        return folder.getIndexId() + "_" + Integer.toHexString(folder.getRID().toString().hashCode());
    }

    /** Writes the index and its folders to the config plugins. */
    public void internalSaveIndex(IIndex index) throws WcmException
    {
        IConfigManager manager = configManager();
        IConfigPlugin plugin = null;
        IConfigPlugin folderPlugin = null;
        try
        {
            // Folders are locked before indexes, here and in removeSavedIndex alike.
            folderPlugin = manager.getAndLockConfigPlugin(CFG_PLUGIN_INDEX_FOLDERS, LOCK_TIMEOUT, WAIT_TIMEOUT);
            StringBuffer refs = new StringBuffer();
            for (IIndexFolderIterator it = index.getIndexFolders().listIterator(); it.hasNext();)
            {
                IIndexFolder folder = it.next();
                Properties fp = new Properties();
                fp.setProperty("id", folderConfigId(folder));
                fp.setProperty("indexid", index.getIndexId());
                fp.setProperty("rid", folder.getRID().toString());
                // An IndexFolder is saved with getThisCrawlerProfileId, any other folder with
                // getCrawlerProfileId.
                String profile = folder instanceof IndexFolder ? ((IndexFolder) folder).getThisCrawlerProfileId() : folder.getCrawlerProfileId();
                // Null values are saved as "", which loadIndexes reads back as null.
                fp.setProperty("crawlerprofile", profile == null ? "" : profile);
                fp.setProperty("crawlerstartrid", folder.getCrawlerStartRid() == null ? "" : folder.getCrawlerStartRid().toString());
                fp.setProperty("indexedsuccessfully", String.valueOf(folder.isIndexedSuccessfully()));
                fp.setProperty("lastindexed", folder.getLastIndexed() == null ? "" : String.valueOf(folder.getLastIndexed().getTime()));
                IMutableConfigurable f = folderPlugin.createConfigurable(fp, INDEX_FOLDER_CLASS);
                // A folder configurable is added when its id is new and replaced otherwise; a
                // folder dropped from the index keeps its configurable but leaves the refs list,
                // so loadIndexes no longer reads it.
                if (folderPlugin.getConfigurable(folderConfigId(folder)) == null)
                    folderPlugin.addConfigurable(f);
                else
                    folderPlugin.replaceConfigurable(f);
                refs.append(refs.length() == 0 ? "" : ",").append(folderConfigId(folder));
            }

            plugin = manager.getAndLockConfigPlugin(CFG_PLUGIN_INDEXES, LOCK_TIMEOUT, WAIT_TIMEOUT);
            // The old entry is read before it is overwritten, so the state keys below can be
            // carried over.
            IMutableConfigurable old = plugin.getConfigurable(index.getIndexId());
            Properties p = new Properties();
            p.setProperty("id", index.getIndexId());
            p.setProperty("indexname", index.getIndexName());
            p.setProperty("indexgroup", index.getIndexGroup() == null ? "" : index.getIndexGroup());
            p.setProperty("class", index.getServiceId());
            p.setProperty("crawlerprofile", index.getCrawlerProfileId() == null ? "" : index.getCrawlerProfileId());
            p.setProperty("whattoindex", index.getWhatToIndexString());
            p.setProperty("active", String.valueOf(index.isActive()));
            p.setProperty("indexfolders", refs.toString());
            // encode gives "" when the index has no properties entry.
            p.setProperty("properties", encode((Properties) indexProperties.get(index.getIndexId())));
            // the state written by the index itself is kept
            String[] kept = { "indexingState", "numberRunningCrawler", "taxonomies" };
            for (int i = 0; i < kept.length; i++)
            {
                String v = old == null ? null : old.getPropertyValue(kept[i]);
                if (v != null)
                    p.setProperty(kept[i], v);
            }
            // A new index starts in state FREE with no running crawler.
            if (old == null)
            {
                p.setProperty("indexingState", AbstractIndex.IndexingState.FREE.toString());
                p.setProperty("numberRunningCrawler", "0");
                plugin.addConfigurable(plugin.createConfigurable(p, INDEX_CLASS));
            }
            else
            {
                plugin.replaceConfigurable(plugin.createConfigurable(p, INDEX_CLASS));
            }
        }
        catch (Exception x)
        {
            // Folder configurables written before a failure stay written.
            throw new WcmException("can't save index " + index.getIndexId() + ": " + x.getMessage(), x);
        }
        finally
        {
            // unlock skips null, because a lock may never have been taken when
            // getAndLockConfigPlugin failed.
            unlock(plugin);
            unlock(folderPlugin);
        }
    }

    private void removeSavedIndex(IIndex index) throws WcmException
    {
        IConfigManager manager = configManager();
        IConfigPlugin plugin = null;
        IConfigPlugin folderPlugin = null;
        try
        {
            folderPlugin = manager.getAndLockConfigPlugin(CFG_PLUGIN_INDEX_FOLDERS, LOCK_TIMEOUT, WAIT_TIMEOUT);
            IMutableConfigurable[] folders = folderPlugin.getConfigurables();
            for (int i = 0; i < folders.length; i++)
            {
                // Folder configurables are matched by their stored "indexid", not by the index's
                // refs list, so stale ones of the index are removed too.
                if (index.getIndexId().equals(folders[i].getPropertyValue("indexid")))
                    folderPlugin.removeConfigurable(folders[i]);
            }
            plugin = manager.getAndLockConfigPlugin(CFG_PLUGIN_INDEXES, LOCK_TIMEOUT, WAIT_TIMEOUT);
            IMutableConfigurable c = plugin.getConfigurable(index.getIndexId());
            if (c != null)
                plugin.removeConfigurable(c);
        }
        catch (Exception x)
        {
            throw new WcmException("can't remove index " + index.getIndexId() + ": " + x.getMessage(), x);
        }
        finally
        {
            unlock(plugin);
            unlock(folderPlugin);
        }
    }

    private static void unlock(IConfigPlugin plugin)
    {
        if (plugin == null)
            return;
        try
        {
            plugin.unlock();
        }
        catch (Exception x)
        {
            // Failures are only logged, so the finally blocks still unlock the second plugin and
            // keep the original exception.
            log.errorT("unlock()", "can't unlock " + plugin + ": " + x.getMessage());
        }
    }

    /** key=value&amp;... with URL-encoded keys and values */
    private static String encode(Properties p)
    {
        StringBuffer s = new StringBuffer();
        if (p == null)
            return "";
        try
        {
            for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();)
            {
                String key = (String) it.next();
                // URL encoding keeps '=' and '&' out of keys and values, e.g. key "a b" with value
                // "1&2" becomes "a+b=1%262"; stringPropertyNames has no fixed order.
                s.append(s.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(p.getProperty(key), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException x)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new IllegalStateException(x.getMessage());
        }
        return s.toString();
    }

    private static Properties decode(String s)
    {
        Properties p = new Properties();
        if (s == null)
            return p;
        try
        {
            for (StringTokenizer st = new StringTokenizer(s, "&"); st.hasMoreTokens();)
            {
                String pair = st.nextToken();
                // Splits at the first '=', so values may hold further encoded text; a pair without
                // '=' or with an empty key (eq 0) is skipped, e.g. "a+b=1%262&x" gives only {a
                // b=1&2}.
                int eq = pair.indexOf('=');
                if (eq > 0)
                    p.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException x)
        {
            throw new IllegalStateException(x.getMessage());
        }
        return p;
    }

    // ---------------------------------------------------------------- indexes

    /**
     * Creates the index indexName (also its id) of the service type (or index class) serviceId and
     * stores it; actionBean is the "what to index" setting (null keeps the default).
     */
    public IIndex createIndex(String indexName, String serviceId, String indexGroup, String actionBean) throws WcmException
    {
        // The whole creation holds the monitor, so the duplicate check and the insert cannot
        // interleave with another create.
        synchronized (this)
        {
            if (indexes.containsKey(indexName))
            {
                throw new WcmException("index " + indexName + " exists already");
            }
            // Properties are registered before newIndex and removed again if creation fails.
            indexProperties.put(indexName, new Properties());
            AbstractIndex index;
            try
            {
                // The name doubles as the id, and a new index has no crawler profile.
                index = newIndex(indexName, indexName, indexGroup, new IndexFolderList(indexName), serviceId, null);
            }
            catch (WcmException x)
            {
                indexProperties.remove(indexName);
                throw x;
            }
            if (actionBean != null)
            {
                index.setWhatToIndex(actionBean);
            }
            // The index is saved before it enters the map, so a failed save throws and getIndex
            // does not return it.
            internalSaveIndex(index);
            indexes.put(indexName, index);
            return index;
        }
    }

    public void deleteIndex(IIndex index) throws WcmException
    {
        deleteIndex(index, getIndexServiceUserContext());
    }

    public void deleteIndex(IIndex index, IResourceContext context) throws WcmException
    {
        // The index deletes its data first, outside the monitor; if that throws, the maps and the
        // stored configuration stay unchanged.
        index.delete(context);
        synchronized (this)
        {
            indexes.remove(index.getIndexId());
            indexProperties.remove(index.getIndexId());
        }
        removeSavedIndex(index);
    }

    public void attachIndexToRepository(IIndex index, IResource resource) throws WcmException
    {
        // Builds a folder for the resource's RID with the two-argument IndexFolder constructor.
        attachIndexFolder(index, new IndexFolder(index.getIndexId(), resource.getRID()));
    }

    /** Adds the folder to the index, stores it and crawls it. */
    public void attachIndexFolder(IIndex index, IIndexFolder indexFolder) throws WcmException
    {
        attachIndexFolderWithoutIndexing(index, indexFolder);
        // Runs a full index crawl of the folder's RID after the folder has been stored.
        getTaskQueueHandler().startIndexCrawler(index, indexFolder.getRID(), null);
    }

    public void attachIndexFolderWithoutIndexing(IIndex index, IIndexFolder indexFolder) throws WcmException
    {
        // A folder whose RID is already present is not added a second time, but the index is saved
        // in either case.
        if (index.getIndexFolders().get(indexFolder.getRID()) == null)
        {
            index.getIndexFolders().add(indexFolder);
        }
        internalSaveIndex(index);
    }

    public void detachIndexFromRepository(IIndex index, IResource resource) throws WcmException
    {
        IIndexFolder folder = index.getIndexFolders().get(resource.getRID());
        if (folder != null)
        {
            detachIndexFolder(index, folder);
        }
    }

    public void detachIndexFolder(IIndex index, IIndexFolder indexFolder) throws WcmException
    {
        detachIndexFolder(index, indexFolder, true);
    }

    /** Removes the folder from the index and its documents from the index. */
    public void detachIndexFolder(IIndex index, IIndexFolder indexFolder, boolean stopCrawler) throws WcmException
    {
        // The folder is removed and saved first, and then a deindex crawl removes its documents
        // from the index.
        index.getIndexFolders().remove(indexFolder);
        internalSaveIndex(index);
        getTaskQueueHandler().startDeindexCrawler(index, indexFolder.getRID());
    }

    public synchronized List getIndexes()
    {
        // A copy taken under the monitor lets callers iterate without holding it; the lookups
        // below all build on this copy.
        return new ArrayList(indexes.values());
    }

    /** The indexes with a folder in this repository manager. */
    public List getIndexes(IRepositoryManager repositoryManager)
    {
        List result = new ArrayList();
        for (Iterator it = getIndexes().iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            for (IIndexFolderIterator f = index.getIndexFolders().listIterator(); f.hasNext();)
            {
                // Matches on the root of the folder's RID against the root of the manager's
                // prefix; break adds each index at most once.
                if (f.next().getRID().root().equals(RID.getRID(repositoryManager.getPrefix()).root()))
                {
                    result.add(index);
                    break;
                }
            }
        }
        return result;
    }

    public List getIndexes(URI nodeUri)
    {
        return getIndexes(RID.getRID(nodeUri.toString()));
    }

    /** The indexes with a folder at or below the RID. */
    public List getIndexes(RID rid)
    {
        List result = new ArrayList();
        for (Iterator it = getIndexes().iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            for (IIndexFolderIterator f = index.getIndexFolders().listIterator(); f.hasNext();)
            {
                // isAncestorOfOrSelf selects folders equal to the RID or below it.
                if (rid.isAncestorOfOrSelf(f.next().getRID()))
                {
                    result.add(index);
                    break;
                }
            }
        }
        return result;
    }

    public IPropertyMap getIndexedProperties() throws WcmException
    {
        return getIndexedProperties(getIndexes());
    }

    public IPropertyMap getIndexedProperties(IResourceContext searchUserContext) throws WcmException
    {
        // The context is not used, so this gives the same result as the no-argument form.
        return getIndexedProperties(getIndexes());
    }

    public IPropertyMap getIndexedProperties(List indexList) throws WcmException
    {
        MutablePropertyMap all = new MutablePropertyMap();
        for (Iterator it = indexList.iterator(); it.hasNext();)
        {
            IPropertyMap map = ((IIndex) it.next()).getIndexedProperties();
            if (map != null)
            {
                for (IPropertyIterator p = map.iterator(); p.hasNext();)
                {
                    all.put(p.next());
                }
            }
        }
        return all;
    }

    public IPropertyMap getIndexedProperties(List indexList, IResourceContext searchUserContext) throws WcmException
    {
        return getIndexedProperties(indexList);
    }

    public synchronized IIndex getIndex(String indexId) throws WcmException
    {
        return (IIndex) indexes.get(indexId);
    }

    public IIndex getIndexForResource(IResource resource, String indexGroup) throws ResourceException
    {
        return getIndexForResource(resource.getRID(), indexGroup);
    }

    public IIndex getIndexForResource(URI resourceUri, String indexGroup)
    {
        return getIndexForResource(RID.getRID(resourceUri.toString()), indexGroup);
    }

    /**
     * The first index of the group (any group if null) with a folder holding the resource; for
     * the service type "classification" (IWcmIndexConst.SERVICE_TYPE_CLASSIFICATION), as the
     * classification code asks, the first classification index with such a folder.
     */
    public IIndex getIndexForResource(RID resourceRid, String indexGroup)
    {
        for (Iterator it = getIndexesForResource(resourceRid).iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            // && binds tighter than ||: a null group matches any index, an equal group matches,
            // and the group "classification" matches any IClassificationIndex whatever its own
            // group.
            if (indexGroup == null || indexGroup.equals(index.getIndexGroup())
                || IWcmIndexConst.SERVICE_TYPE_CLASSIFICATION.equals(indexGroup) && index instanceof IClassificationIndex)
            {
                return index;
            }
        }
        return null;
    }

    public List getIndexesForResource(IResource resource) throws ResourceException
    {
        return getIndexesForResource(resource.getRID());
    }

    public List getIndexesForResource(URI resourceUri)
    {
        return getIndexesForResource(RID.getRID(resourceUri.toString()));
    }

    public List getIndexesForResource(RID resourceRid)
    {
        List result = new ArrayList();
        for (Iterator it = getIndexes().iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            // Each index decides with its own folder test whether the document lies in one of its
            // folders.
            if (index.getIndexFolderForDocument(resourceRid) != null)
            {
                result.add(index);
            }
        }
        return result;
    }

    public List getIndexGroups()
    {
        // A set drops duplicate groups, and the returned order is not fixed.
        Set groups = new HashSet();
        for (Iterator it = getIndexes().iterator(); it.hasNext();)
        {
            String group = ((IIndex) it.next()).getIndexGroup();
            if (group != null)
                groups.add(group);
        }
        return new ArrayList(groups);
    }

    /** The configured index service types. */
    public List getServiceIds()
    {
        List ids = new ArrayList();
        for (Iterator it = serviceProperties.stringPropertyNames().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (key.startsWith("servicetype.") && key.endsWith("." + SERVICE_CLASS))
                ids.add(key.substring("servicetype.".length(), key.length() - SERVICE_CLASS.length() - 1));
        }
        Collections.sort(ids);
        return ids;
    }

    public Properties getServiceProperties(String indexId) throws WcmException
    {
        // Every index id gets the same clone of the service properties.
        return (Properties) serviceProperties.clone();
    }

    public Set getLanguagesOfIndexedDocuments(List indexList) throws WcmException
    {
        Set languages = new HashSet();
        for (Iterator it = indexList.iterator(); it.hasNext();)
        {
            languages.addAll(((IIndex) it.next()).getLanguagesOfIndexedDocuments());
        }
        return languages;
    }

    public void updateIndex(IIndex index) throws ResourceException
    {
        try
        {
            internalSaveIndex(index);
        }
        catch (ResourceException x)
        {
            // ResourceException is rethrown as it is, and other WcmExceptions are wrapped in one.
            throw x;
        }
        catch (WcmException x)
        {
            throw new ResourceException(x.getMessage(), x);
        }
    }

    public Map groupIndexesByService(List indexList)
    {
        // A LinkedHashMap keeps the service ids in the order of their first index in the list.
        Map groups = new LinkedHashMap();
        for (Iterator it = indexList.iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            List group = (List) groups.get(index.getServiceId());
            if (group == null)
            {
                group = new ArrayList();
                groups.put(index.getServiceId(), group);
            }
            group.add(index);
        }
        return groups;
    }

    public Object getObjectInstance(String name) throws WcmException
    {
        // "federatedSearchInstance" is the only name known here.
        if ("federatedSearchInstance".equals(name))
        {
            return federatedSearch;
        }
        throw new WcmException("no object instance " + name);
    }

    public String getServiceUserId()
    {
        return serviceUserId;
    }

    public IResourceContext getIndexServiceUserContext() throws WcmException
    {
        return ResourceFactory.getInstance().getServiceContext(serviceUserId);
    }

    public void queueDeltaIndexCrawler(IIndexFolder folder) throws WcmException
    {
        getTaskQueueHandler().startDeltaCrawler(getIndex(folder.getIndexId()), folder.getRID());
    }

    public void queueIndexCrawler(IIndexFolder folder) throws WcmException
    {
        getTaskQueueHandler().startIndexCrawler(getIndex(folder.getIndexId()), folder.getRID(), null);
    }

    public ITaskQueueHandler getTaskQueueHandler() throws WcmException
    {
        return taskQueueHandler;
    }

    public void setSchedulerTimeTable(String id, ISchedulerTimeTable timeTable) throws WcmException
    {
        getIndex(id).setSchedulerTimeTable(timeTable);
    }

    public ISchedulerTimeTable getSchedulerTimeTable(String id) throws WcmException
    {
        return getIndex(id).getSchedulerTimeTable();
    }

    public String createIndexSchedulerEntryId(String scheduleId, RID crawlerStartRid) throws WcmException
    {
        // Ids join fixed text, the schedule id and the RID string, e.g. schedule "daily" and RID
        // "/docs" give "IndexmanagementService_index_daily_/docs".
        return "IndexmanagementService_index_" + scheduleId + "_" + crawlerStartRid;
    }

    public String createSchedulerEntryId(String scheduleId, RID crawlerStartRid) throws WcmException
    {
        return "IndexmanagementService_" + scheduleId + "_" + crawlerStartRid;
    }

    public String createEmptySchedulerEntryId(String scheduleId) throws WcmException
    {
        return "IndexmanagementService_" + scheduleId;
    }

    public ISchedulerTask createDeltaIndexSchedulerTask()
    {
        return new DeltaIndexSchedulerTask();
    }

    public RID getIndexmanagementRepositoryPrefixRID() throws WcmException
    {
        return repositoryPrefix;
    }

    public List getActiveIndexes() throws WcmException
    {
        List active = new ArrayList();
        for (Iterator it = getIndexes().iterator(); it.hasNext();)
        {
            IIndex index = (IIndex) it.next();
            if (index.isActive())
                active.add(index);
        }
        return active;
    }

    /** Every user may read an index; the hits are filtered by the index's security manager. */
    public boolean isReadAllowed(IResourceContext context, IIndex index) throws WcmException
    {
        return true;
    }

    public boolean isReadAllowedFast(IResourceContext context, IIndex index) throws WcmException
    {
        return true;
    }

    public boolean isWriteAllowed(IResourceContext context, IIndex index) throws WcmException
    {
        return true;
    }

    public List isWriteAllowed(IResourceContext context, List indexList) throws WcmException
    {
        // Each list check returns a new list with every index, which the caller may change.
        return new ArrayList(indexList);
    }

    public boolean isDeleteAllowed(IResourceContext context, IIndex index) throws WcmException
    {
        return true;
    }

    public int getMaxTransferSize()
    {
        return maxTransferSize;
    }

    public void setMaxTransferSize(int maxTransferSize)
    {
        this.maxTransferSize = maxTransferSize;
    }

    public List isReadAllowed(IResourceContext context, List indexList) throws WcmException
    {
        return new ArrayList(indexList);
    }

    public List isDeleteAllowed(IResourceContext context, List indexList) throws WcmException
    {
        return new ArrayList(indexList);
    }

    /**
     * Crawls the folder and indexes what it holds. indexedNamespaces is given as
     * {"clear=true|false", time in ms}: with clear=true the folder's documents are first removed
     * from the index.
     */
    public void startXIndexCrawler(IIndex index, IResource indexedFolder, String[] indexedNamespaces) throws WcmException
    {
        // Only the first element decides: {"clear=true", "1000"} removes the folder's documents
        // and then indexes it, while null, an empty array or {"clear=false"} only indexes.
        boolean clear = indexedNamespaces != null && indexedNamespaces.length > 0 && "clear=true".equals(indexedNamespaces[0]);
        if (clear)
        {
            taskQueueHandler.startDeindexCrawler(index, indexedFolder.getRID());
        }
        taskQueueHandler.startIndexCrawler(index, indexedFolder.getRID(), null);
    }

    /**
     * Retrains a taxonomy of a classification index that is reindexed; called as (index, taxonomy
     * name, training folder, whether the training documents are searched): crawls the training
     * folder and trains each document with its stored training classes of the taxonomy. When the
     * last of the index's running crawlers ends, its other folders are crawled.
     */
    public void startXTaxRetrainCrawler(IIndex index, String xmlTaxFileUri, ICollection indexFolder, boolean deleteExistingVersion) throws ResourceException, WcmException
    {
        // The cast throws ClassCastException for an index that is not a classification index.
        AbstractClassificationIndex classificationIndex = (AbstractClassificationIndex) index;
        try
        {
            IResourceList documents = indexFolder.getChildren(true, false, false);
            for (int i = 0; i < documents.size(); i++)
            {
                // Collections, and documents whose type the index excludes, are not trained.
                if (!documents.get(i).isCollection() && index.typeShouldBeIndexed(documents.get(i)))
                    train(classificationIndex, documents.get(i), xmlTaxFileUri, deleteExistingVersion);
            }
        }
        finally
        {
            // In finally, so the crawler count drops even when training throws; once it reaches
            // zero or less, the index's other documents are reindexed.
            if (index.reduceNumberOfCrawler() <= 0)
                classificationIndex.reindexNotTrainingDocs();
        }
    }

    /**
     * Trains the document in the taxonomy with its stored training classes there (a document
     * without any is left as it is); searchRelevant: it is also indexed for the search.
     */
    private void train(AbstractClassificationIndex index, IResource document, String taxonomy, boolean searchRelevant) throws WcmException
    {
        RID taxonomyRid = index.getSpecialFolderRID(taxonomy, SpecialFolder.TAXONOMY);
        IRidList classes = new RidList();
        for (IRidIterator it = index.getDocumentTrainingClasses(document).listIterator(); it.hasNext();)
        {
            RID cls = it.next();
            // isAncestorOf excludes the taxonomy folder itself, so only classes below it are kept.
            if (taxonomyRid.isAncestorOf(cls))
                classes.add(cls);
        }
        try
        {
            // With classes the document is indexed with training in the taxonomy; with none it is
            // indexed plainly only when searchRelevant, and otherwise left alone.
            if (classes.size() > 0)
                index.indexDocument(document, taxonomy, classes, searchRelevant);
            else if (searchRelevant)
                index.indexDocument(document);
        }
        catch (IOException x)
        {
            throw new WcmException("training " + document.getRID() + " failed: " + x.getMessage(), x);
        }
    }

    public IUser getConfigServiceUserUME() throws Exception
    {
        return WPUMFactory.getServiceUserFactory().getServiceUser(CFG_SERVICE_USER).getUMEUser();
    }

    /**
     * Indexes a document of a classification index again after its classification changed:
     * trains it with its stored training classes and, in each taxonomy where this index's
     * document is still to classify, assigns it the best classes and marks it classified.
     */
    public void startResourceIndexer(IResource resource, AbstractClassificationIndex index) throws WcmException
    {
        // Only a document in one of the index's folders is indexed and classified automatically,
        // while training below happens for every taxonomy.
        boolean ofIndex = index.getIndexFolderForDocument(resource.getRID()) != null;
        if (ofIndex)
            taskQueueHandler.indexDocument(index, resource, null);
        IResourceList list = new ResourceList();
        list.add(resource);
        for (Iterator it = index.getTaxonomies().iterator(); it.hasNext();)
        {
            String taxonomy = (String) it.next();
            // Training passes false, so it never starts a plain indexing of its own.
            train(index, resource, taxonomy, false);
            // Taxonomies where the document is not in status TO_CLASSIFY are skipped.
            if (!ofIndex || !ClassificationStatus.TO_CLASSIFY.equals(index.getDocumentClassificationStatus(resource, taxonomy)))
                continue;
            IDocClassificationMap classification = index.getDocClassification(resource);
            IRidList classes = classification.getClasses(taxonomy);
            // Classes already assigned in the taxonomy are kept, and best classes are computed
            // only when there are none.
            if (classes == null || classes.size() == 0)
            {
                classes = new RidList();
                for (Iterator r = index.getBestClasses(list, taxonomy).iterator(); r.hasNext();)
                {
                    for (Iterator c = ((IClassificationResult) r.next()).getResults().iterator(); c.hasNext();)
                    {
                        RID cls = ((IClassificationClass) c.next()).getResultClassRid();
                        // Classes the document was manually removed from are left out.
                        if (!index.isManuallyDeclassifiedDocument(resource, cls))
                            classes.add(cls);
                    }
                }
                // With no class left, the status stays TO_CLASSIFY.
                if (classes.size() == 0)
                    continue;
                classification.put(taxonomy, classes);
                index.setDocClassification(classification, false, false);
            }
            // The status is set to CLASSIFIED both when classes were found and when they were
            // already present.
            index.setDocumentClassificationStatus(resource, taxonomy, ClassificationStatus.CLASSIFIED);
        }
    }

    /** Crawlers run to their end on the caller's thread, so none is ever left running. */
    public List getActiveIndexmanagementCrawlers(IIndex index) throws WcmException
    {
        return Collections.EMPTY_LIST;
    }

    public void deleteCrawlers(List crawlerRids) throws WcmException
    {
    }

    public void stopCrawlers(List crawlerRids) throws WcmException
    {
    }

    public void suspendCrawlers(List crawlerRids) throws WcmException
    {
    }

    public void resumeCrawlers(List crawlerRids) throws WcmException
    {
    }

    public ITaxonomyTransport createTaxonomyTransport() throws ResourceException
    {
        throw new NotSupportedException("taxonomy transport not available");
    }

    public ICompareTaxonomies createCompareTaxonomies()
    {
        throw new UnsupportedOperationException("taxonomy comparison not available");
    }

    public List getAllIndexmanagementCrawlers(IIndex index) throws ResourceException, XCrawlerException
    {
        return Collections.EMPTY_LIST;
    }

    public List getFailedCrawlers(IIndex index) throws ResourceException, XCrawlerException
    {
        return Collections.EMPTY_LIST;
    }

    public String createVirtualTaxonomy(String xmlfile, IResourceContext context) throws WcmException
    {
        throw new NotSupportedException("virtual taxonomies not available");
    }

    public boolean isVirtualTaxRid(RID rid)
    {
        return false;
    }

    public IPropertyDistributionList createPropertyDistributionList()
    {
        throw new UnsupportedOperationException("property distribution not available");
    }

    public IVirtualTaxImporter getVirtualTaxImporter()
    {
        return null;
    }

    public void setProperties(IIndex index, Properties properties)
    {
        Properties previous;
        synchronized (this)
        {
            // A clone is stored, with null replaced by empty Properties; the previous value is
            // kept for rollback.
            previous = (Properties) indexProperties.put(index.getIndexId(), properties == null ? new Properties() : (Properties) properties.clone());
        }
        try
        {
            // The save runs outside the monitor.
            internalSaveIndex(index);
        }
        catch (WcmException x)
        {
            log.errorT("setProperties()", "properties of " + index.getIndexId() + " not saved: " + x.getMessage());
            synchronized (this)
            {
                // On a failed save the previous mapping is restored, or the entry removed if there
                // was none, and an unchecked exception is thrown, since the method declares none.
                if (previous == null)
                    indexProperties.remove(index.getIndexId());
                else
                    indexProperties.put(index.getIndexId(), previous);
            }
            throw new IllegalStateException("properties of " + index.getIndexId() + " not saved: " + x.getMessage());
        }
    }

    public synchronized Properties getProperties(IIndex index)
    {
        Properties p = (Properties) indexProperties.get(index.getIndexId());
        // Returns a clone, so callers' changes do not reach the stored properties.
        return p == null ? new Properties() : (Properties) p.clone();
    }

    public Class getClass(String className)
    {
        try
        {
            // Classes are loaded through CrtClassLoaderRegistry; a missing class is logged and
            // gives null.
            return CrtClassLoaderRegistry.forName(className);
        }
        catch (ClassNotFoundException x)
        {
            log.errorT("getClass()", "class " + className + " not found");
            return null;
        }
    }

    /** Rereads the indexes from the configuration. */
    public synchronized void invalidateIndexesCache()
    {
        // Snapshots are taken because both final maps are cleared in place before the reload.
        Map oldIndexes = new LinkedHashMap(indexes);
        Map oldProperties = new LinkedHashMap(indexProperties);
        indexes.clear();
        indexProperties.clear();
        try
        {
            // loadIndexes builds new index objects that replace the old ones; the monitor is
            // already held, so its synchronized call reenters it.
            loadIndexes();
        }
        catch (WcmException x)
        {
            log.errorT("invalidateIndexesCache()", x.getMessage());
            // When the reload fails, both maps are restored from the snapshots, and the old index
            // objects stay in use.
            indexes.clear();
            indexes.putAll(oldIndexes);
            indexProperties.clear();
            indexProperties.putAll(oldProperties);
        }
    }
}
