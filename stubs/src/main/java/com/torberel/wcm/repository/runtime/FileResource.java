// Stand-in for a resource of the repository runtime (the server runtime is not part of this code
// base): a file below the folder of a FileRepositoryManager, with its properties and locks in
// the manager's .meta files.
package com.torberel.wcm.repository.runtime;

import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICheckInInfo;
import com.torberel.wcm.repository.ICheckOutInfo;
import com.torberel.wcm.repository.ICopyParameter;
import com.torberel.wcm.repository.ILockInfo;
import com.torberel.wcm.repository.ILockInfoCollection;
import com.torberel.wcm.repository.ILockInfoIterator;
import com.torberel.wcm.repository.ILockProperties;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.IMultiLanguagedProperty;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyIterator;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.ISupportedOptionSet;
import com.torberel.wcm.repository.LockInfo;
import com.torberel.wcm.repository.LockNotFoundException;
import com.torberel.wcm.repository.LockProperties;
import com.torberel.wcm.repository.LockedException;
import com.torberel.wcm.repository.MutableMultiLanguagedProperty;
import com.torberel.wcm.repository.MutableProperty;
import com.torberel.wcm.repository.MutablePropertyMap;
import com.torberel.wcm.repository.NameAlreadyExistsException;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.NotVersionedException;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.PropertyDef;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.repository.SupportedOptionSet;
import com.torberel.wcm.repository.XMLMarkup;
import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.enums.SupportedOption;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.ResourceEvent;
import com.torberel.wcm.util.content.ContentException;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class FileResource implements IResource
{
    private static final PropertyType[] TYPES = { null, PropertyType.STRING, PropertyType.INTEGER, PropertyType.LONG,
            PropertyType.DATE, PropertyType.BOOLEAN, PropertyType.XML };

    private static final String PROPERTIES = ".properties";
    private static final String LOCKS = ".lock";

    protected final FileRepositoryManager manager;
    protected final IResourceContext context;
    protected RID rid;

    FileResource(FileRepositoryManager manager, RID rid, IResourceContext context)
    {
        this.manager = manager;
        this.rid = rid;
        this.context = context;
    }

    // semantic objects: a resource of this runtime is only what its class implements

    public boolean isA(Class classRef)
    {
        return classRef.isInstance(this);
    }

    public Object as(Class classRef) throws ResourceException
    {
        return isA(classRef) ? this : null;
    }

    public Collection listTypes()
    {
        return Arrays.asList(getClass().getInterfaces());
    }

    public RID getRID()
    {
        return rid;
    }

    public RID getAccessRID()
    {
        return rid;
    }

    public String getName()
    {
        return file().getName();
    }

    public IResourceContext getContext()
    {
        return context;
    }

    public IRepositoryManager getRepositoryManager()
    {
        return manager;
    }

    public ISupportedOptionSet getSupportedOptions()
    {
        SupportedOptionSet options = new SupportedOptionSet();
        SupportedOption[] all = { SupportedOption.GET_CONTENT, SupportedOption.UPDATE_CONTENT, SupportedOption.CREATE_RESOURCE,
                SupportedOption.CREATE_COLLECTION, SupportedOption.DELETE, SupportedOption.DELETE_DEEP,
                SupportedOption.GET_PROPERTIES, SupportedOption.SET_PROPERTIES, SupportedOption.PROPERTY_MULTIVALUED,
                SupportedOption.RENAME, SupportedOption.LINKING, SupportedOption.LOCKING, SupportedOption.LOCKING_WRITE,
                SupportedOption.LOCKING_SHARED, SupportedOption.LOCKING_EXCLUSIVE, SupportedOption.LOCKING_SHALLOW,
                SupportedOption.INTERNAL_COPY, SupportedOption.INTERNAL_COPY_DEEP, SupportedOption.INTERNAL_MOVE };
        for (int i = 0; i < all.length; i++)
        {
            options.add(all[i]);
        }
        return options;
    }

    public boolean isCollection()
    {
        return false;
    }

    /** An unreadable read-only flag counts as not set. */
    public boolean isReadOnly()
    {
        try
        {
            IProperty p = getProperty(PropertyName.createReadOnly());
            return p != null && p.getBooleanValue();
        }
        catch (ResourceException x)
        {
            return false;
        }
    }

    public String getDisplayName()
    {
        return getDisplayName(true);
    }

    /** An unreadable display name counts as not set. */
    public String getDisplayName(boolean nameIfNotSet)
    {
        try
        {
            IProperty p = getProperty(PropertyName.createDisplayname());
            if (p != null) return p.getStringValue();
        }
        catch (ResourceException x)
        {
        }
        return nameIfNotSet ? getName() : null;
    }

    public String getDescription() throws ResourceException
    {
        IProperty p = getProperty(PropertyName.createDescription());
        return p == null ? null : p.getStringValue();
    }

    public Date getCreationDate() throws ResourceException
    {
        String created = meta().getProperty("created");
        return created == null ? new Date(file().lastModified()) : new Date(Long.parseLong(created));
    }

    public String getCreatedBy() throws ResourceException
    {
        return meta().getProperty("createdby");
    }

    public Date getLastModified()
    {
        return new Date(file().lastModified());
    }

    public String getLastModifiedBy() throws ResourceException
    {
        return meta().getProperty("modifiedby");
    }

    // content

    public IContent getContent() throws ResourceException, AccessDeniedException
    {
        File f = file();
        try
        {
            return new Content(new FileInputStream(f), contentType(), f.length());
        }
        catch (FileNotFoundException x)
        {
            throw new ResourceNotFoundException(rid);
        }
    }

    public IContent getUnfilteredContent() throws ResourceException, AccessDeniedException
    {
        return getContent();
    }

    public void updateContent(IContent newContent) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        checkNotLockedByOthers();
        write(file(), newContent);
        Properties meta = meta();
        try
        {
            if (newContent.getContentType() != null) meta.setProperty("contenttype", newContent.getContentType());
        }
        catch (ContentException x)
        {
            throw new ResourceException(x.getMessage(), rid, x);
        }
        modified(meta);
        storeMeta(meta);
        manager.send(ResourceEvent.SET, this, null);
    }

    public void update(IContent newContent, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        if (newContent != null) updateContent(newContent);
        if (properties != null)
        {
            List list = new ArrayList();
            for (IPropertyIterator it = properties.iterator(); it.hasNext();)
            {
                list.add(it.next());
            }
            setProperties(list);
        }
    }

    // properties

    public IPropertyMap getProperties() throws ResourceException, AccessDeniedException
    {
        Properties meta = meta();
        MutablePropertyMap map = new MutablePropertyMap();
        map.put(Property.createCreationDateProp(getCreationDate()));
        map.put(Property.createLastModifiedProp(getLastModified()));
        if (meta.getProperty("createdby") != null) map.put(Property.createCreatedByProp(meta.getProperty("createdby")));
        if (meta.getProperty("modifiedby") != null) map.put(Property.createLastModifiedByProp(meta.getProperty("modifiedby")));
        if (!isCollection())
        {
            map.put(Property.createContentLengthProp(file().length()));
            map.put(Property.createContentTypeProp(contentType()));
        }
        map.put(new Property(PropertyName.createCollection(), Boolean.valueOf(isCollection())));
        for (Iterator it = meta.stringPropertyNames().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (key.startsWith("p.") && key.endsWith(".type"))
            {
                map.put(readProperty(meta, key.substring(0, key.length() - ".type".length()), locale()));
            }
        }
        return map.getImmutable();
    }

    public IProperty getProperty(IPropertyName propertyName) throws ResourceException, AccessDeniedException
    {
        return getProperties().get(propertyName);
    }

    public void setProperty(IProperty property) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        setProperties(Arrays.asList(new IProperty[] { property }));
    }

    public void setProperties(List properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        checkNotLockedByOthers();
        Properties meta = meta();
        for (Iterator it = properties.iterator(); it.hasNext();)
        {
            writeProperty(meta, (IProperty) it.next());
        }
        modified(meta);
        storeMeta(meta);
        for (Iterator it = properties.iterator(); it.hasNext();)
        {
            manager.send(ResourceEvent.PROPERTY_SET, this, it.next());
        }
    }

    public void deleteProperty(IPropertyName propertyName) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        checkNotLockedByOthers();
        Properties meta = meta();
        removeProperty(meta, key(propertyName));
        storeMeta(meta);
        manager.send(ResourceEvent.PROPERTY_DELETE, this, propertyName);
    }

    // namespace

    public void delete() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        checkNotLockedByOthers();
        File f = file();
        if (!f.exists()) throw new ResourceNotFoundException(rid);
        remove(f);
        manager.metaFile(rid, PROPERTIES).delete();
        manager.metaFile(rid, LOCKS).delete();
        manager.send(ResourceEvent.DELETE, this, null);
    }

    public void rename(String newName) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        manager.checkName(newName, this);
        RID destination = rid.parent().add(newName);
        moveTo(destination, false);
        manager.send(ResourceEvent.RENAME, this, null);
    }

    public IResource copy(RID destinationRID, ICopyParameter copyParameter) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        FileRepositoryManager target = managerOf(destinationRID);
        RID destination = destinationRID.removeTrailingSlash();
        target.checkPath(destination);
        File to = target.file(destination);
        if (to.exists())
        {
            if (copyParameter == null || !copyParameter.getOverwrite()) throw new NameAlreadyExistsException(destination);
            remove(to);
        }
        if (!to.getParentFile().isDirectory()) throw new ResourceNotFoundException(destination.parent());
        boolean children = copyParameter == null || copyParameter.getCopyChildren();
        copyTree(manager, rid, target, destination, children);
        IResource copy = target.lookup(destination, context);
        manager.send(ResourceEvent.COPY, this, copy);
        return copy;
    }

    public IResource move(RID destinationRID, ICopyParameter copyParameter) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        RID destination = destinationRID.removeTrailingSlash();
        if (managerOf(destination) != manager)
        {
            checkNotLockedByOthers();
            IResource moved = copy(destination, copyParameter);
            delete();
            return moved;
        }
        moveTo(destination, copyParameter != null && copyParameter.getOverwrite());
        manager.send(ResourceEvent.MOVE, this, null);
        return this;
    }

    // links

    public LinkType getLinkType() throws ResourceException
    {
        String type = meta().getProperty("link.type");
        return type == null ? LinkType.NONE : LinkType.linkTypeFromString(type);
    }

    public void setLinkType(LinkType linkType) throws ResourceException, AccessDeniedException
    {
        Properties meta = meta();
        meta.setProperty("link.type", LinkType.linkType2String(linkType));
        storeMeta(meta);
        manager.send(ResourceEvent.UPDATE_LINK, this, null);
    }

    public URL getTargetURL() throws ResourceException
    {
        String target = meta().getProperty("link.target");
        return target == null ? null : new URL(target);
    }

    public IResource getTargetResource() throws ResourceException, AccessDeniedException
    {
        URL target = getTargetURL();
        if (target == null || !LinkType.INTERNAL.equals(getLinkType())) return null;
        return ResourceFactory.getInstance().getResource(RID.getRID(target.toString()), context);
    }

    // locks

    public ILockInfo lock() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return lock(new LockProperties(LockType.WRITE, LockScope.EXCLUSIVE, LockDepth.SHALLOW, -1));
    }

    public ILockInfo lock(ILockProperties lockProperties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        List locks = locks();
        for (Iterator it = locks.iterator(); it.hasNext();)
        {
            ILockInfo held = (ILockInfo) it.next();
            if (LockScope.EXCLUSIVE.equals(held.getScope()) || LockScope.EXCLUSIVE.equals(lockProperties.getScope()))
            {
                throw new LockedException("resource is locked", rid, held.getOwner());
            }
        }
        ILockInfo info = new LockInfo(lockProperties.getType(), lockProperties.getScope(), lockProperties.getDepth(),
                FileRepositoryManager.userId(context), lockProperties.getTimeout(),
                "opaquelocktoken:" + java.util.UUID.randomUUID(), new Date(), lockProperties.getClientSuppliedOwner());
        locks.add(info);
        storeLocks(locks);
        manager.send(ResourceEvent.LOCK, this, info);
        return info;
    }

    public void unlock() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        unlock(null);
    }

    /** Removes the lock with the token of lockInfo, or (lockInfo null) the locks of the context user. */
    public void unlock(ILockInfo lockInfo) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        List locks = locks();
        boolean found = false;
        for (Iterator it = locks.iterator(); it.hasNext();)
        {
            ILockInfo held = (ILockInfo) it.next();
            if (lockInfo == null ? isMine(held) : held.getLockToken().equals(lockInfo.getLockToken()))
            {
                it.remove();
                found = true;
            }
        }
        if (!found) throw new LockNotFoundException(rid);
        storeLocks(locks);
        manager.send(ResourceEvent.UNLOCK, this, lockInfo);
    }

    public ILockInfoCollection getLocks() throws ResourceException
    {
        final List locks = locks();
        return new ILockInfoCollection()
        {
            public ILockInfoIterator iterator()
            {
                final Iterator it = locks.iterator();
                return new ILockInfoIterator()
                {
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public ILockInfo next()
                    {
                        return (ILockInfo) it.next();
                    }
                };
            }
        };
    }

    public boolean isLocked() throws ResourceException
    {
        return !locks().isEmpty();
    }

    public boolean isLockedByMe() throws ResourceException
    {
        for (Iterator it = locks().iterator(); it.hasNext();)
        {
            if (isMine((ILockInfo) it.next())) return true;
        }
        return false;
    }

    // versioning: the resources of this runtime are not versioned

    public boolean isVersioned()
    {
        return false;
    }

    public boolean isRevision()
    {
        return false;
    }

    public String getRevisionID()
    {
        return null;
    }

    public boolean isCheckedOut()
    {
        return false;
    }

    public ICheckOutInfo checkOut() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotVersionedException(rid);
    }

    public ICheckInInfo checkIn(IContent newContent, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotVersionedException(rid);
    }

    public void undoCheckOut() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotVersionedException(rid);
    }

    public IResourceList getVersionHistory() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotVersionedException(rid);
    }

    public boolean equals(Object o)
    {
        return o instanceof FileResource && ((FileResource) o).rid.equals(rid);
    }

    public int hashCode()
    {
        return rid.hashCode();
    }

    public String toString()
    {
        return rid.toString();
    }

    // helpers

    protected File file()
    {
        return manager.file(rid);
    }

    Properties meta() throws ResourceException
    {
        return manager.load(manager.metaFile(rid, PROPERTIES), rid);
    }

    void storeMeta(Properties meta) throws ResourceException
    {
        manager.store(manager.metaFile(rid, PROPERTIES), meta, rid);
    }

    /** Writes the first meta data of a new entry: creation data, content type, link and properties. */
    void init(IPropertyMap properties, String contentType, Properties link) throws ResourceException
    {
        Properties meta = link == null ? new Properties() : link;
        meta.setProperty("created", String.valueOf(System.currentTimeMillis()));
        String user = FileRepositoryManager.userId(context);
        if (user != null)
        {
            meta.setProperty("createdby", user);
            meta.setProperty("modifiedby", user);
        }
        if (contentType != null) meta.setProperty("contenttype", contentType);
        if (properties != null)
        {
            for (IPropertyIterator it = properties.iterator(); it.hasNext();)
            {
                writeProperty(meta, it.next());
            }
        }
        storeMeta(meta);
    }

    private Locale locale()
    {
        Locale locale = context == null ? null : context.getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    private void modified(Properties meta)
    {
        String user = FileRepositoryManager.userId(context);
        if (user != null) meta.setProperty("modifiedby", user);
    }

    private String contentType() throws ResourceException
    {
        String type = meta().getProperty("contenttype");
        if (type == null) type = URLConnection.guessContentTypeFromName(file().getName());
        return type == null ? "application/octet-stream" : type;
    }

    static void write(File f, IContent content) throws ResourceException
    {
        try
        {
            InputStream in = content.getInputStream();
            OutputStream out = new FileOutputStream(f);
            try
            {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;)
                {
                    out.write(buf, 0, n);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        catch (Exception x)
        {
            throw new IOErrorException("can't write " + f, x, null);
        }
    }

    private static String key(IPropertyName name)
    {
        return "p.{" + name.getNamespace() + "}" + name.getName();
    }

    /**
     * Keeps type, values and attributes; a multi-language property keeps its values per language
     * (getValues, their tags are in its attributes) and its current value (getValue).
     */
    static void writeProperty(Properties meta, IProperty property) throws ResourceException
    {
        String key = key(property.getPropertyName());
        removeProperty(meta, key);
        meta.setProperty(key + ".type", String.valueOf(property.getType().hashCode()));
        List values = property.getValues();
        if (values != null)
        {
            meta.setProperty(key + ".count", String.valueOf(values.size()));
            for (int i = 0; i < values.size(); i++)
            {
                meta.setProperty(key + ".v." + i, valueString(values.get(i)));
            }
        }
        if (!property.isMultivalued() && property.getValue() != null)
        {
            meta.setProperty(key + ".v", valueString(property.getValue()));
        }
        if (property instanceof IMultiLanguagedProperty)
        {
            meta.setProperty(key + ".ml", "true");
        }
        Properties attributes = property.getAttributes();
        if (attributes != null)
        {
            for (Iterator it = attributes.stringPropertyNames().iterator(); it.hasNext();)
            {
                String name = (String) it.next();
                meta.setProperty(attributeKey(key) + name, attributes.getProperty(name));
            }
        }
    }

    private static String attributeKey(String key)
    {
        return "a" + key.substring(1) + ".";
    }

    private static String valueString(Object value)
    {
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
    }

    private static void removeProperty(Properties meta, String key)
    {
        for (Iterator it = new ArrayList(meta.stringPropertyNames()).iterator(); it.hasNext();)
        {
            String k = (String) it.next();
            if (k.equals(key + ".type") || k.equals(key + ".count") || k.equals(key + ".v") || k.startsWith(key + ".v.")
                    || k.equals(key + ".ml") || k.startsWith(attributeKey(key)))
            {
                meta.remove(k);
            }
        }
    }

    private static IProperty readProperty(Properties meta, String key, Locale locale) throws ResourceException
    {
        int close = key.indexOf('}');
        IPropertyName name = PropertyName.getPN(key.substring(3, close), key.substring(close + 1));
        PropertyType type = TYPES[Integer.parseInt(meta.getProperty(key + ".type"))];
        Properties attributes = null;
        for (Iterator it = meta.stringPropertyNames().iterator(); it.hasNext();)
        {
            String k = (String) it.next();
            if (k.startsWith(attributeKey(key)))
            {
                if (attributes == null) attributes = new Properties();
                attributes.setProperty(k.substring(attributeKey(key).length()), meta.getProperty(k));
            }
        }
        String v = meta.getProperty(key + ".v");
        Object value = v == null ? null : value(type, v);
        String count = meta.getProperty(key + ".count");
        List values = null;
        if (count != null)
        {
            values = new ArrayList();
            for (int i = 0; i < Integer.parseInt(count); i++)
            {
                values.add(value(type, meta.getProperty(key + ".v." + i)));
            }
        }
        if (meta.getProperty(key + ".ml") != null)
        {
            return new MutableMultiLanguagedProperty(new MutableProperty(name, PropertyDef.valueOf(type, false), value, attributes), values, locale);
        }
        if (values != null)
        {
            return new Property(name, type, values, attributes);
        }
        return new Property(name, PropertyDef.valueOf(type, false), value, attributes);
    }

    private static Object value(PropertyType type, String s)
    {
        if (PropertyType.INTEGER.equals(type)) return Integer.valueOf(s);
        if (PropertyType.LONG.equals(type)) return Long.valueOf(s);
        if (PropertyType.DATE.equals(type)) return new Date(Long.parseLong(s));
        if (PropertyType.BOOLEAN.equals(type)) return Boolean.valueOf(s);
        if (PropertyType.XML.equals(type)) return new XMLMarkup(s);
        return s;
    }

    private List locks() throws ResourceException
    {
        Properties p = manager.load(manager.metaFile(rid, LOCKS), rid);
        List locks = new ArrayList();
        int n = Integer.parseInt(p.getProperty("count", "0"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++)
        {
            String k = i + ".";
            LockInfo info = new LockInfo("read".equals(p.getProperty(k + "type")) ? LockType.READ : LockType.WRITE,
                    "shared".equals(p.getProperty(k + "scope")) ? LockScope.SHARED : LockScope.EXCLUSIVE,
                    "deep".equals(p.getProperty(k + "depth")) ? LockDepth.DEEP : LockDepth.SHALLOW,
                    p.getProperty(k + "owner"), Integer.parseInt(p.getProperty(k + "timeout")), p.getProperty(k + "token"),
                    new Date(Long.parseLong(p.getProperty(k + "created"))),
                    p.getProperty(k + "ownerinfo") == null ? null : new XMLMarkup(p.getProperty(k + "ownerinfo")));
            if (info.getExpiration() == null || info.getExpiration().getTime() > now)
            {
                locks.add(info);
            }
        }
        return locks;
    }

    private void storeLocks(List locks) throws ResourceException
    {
        Properties p = new Properties();
        for (int i = 0; i < locks.size(); i++)
        {
            ILockInfo info = (ILockInfo) locks.get(i);
            String k = i + ".";
            p.setProperty(k + "type", LockType.READ.equals(info.getType()) ? "read" : "write");
            p.setProperty(k + "scope", LockScope.SHARED.equals(info.getScope()) ? "shared" : "exclusive");
            p.setProperty(k + "depth", LockDepth.DEEP.equals(info.getDepth()) ? "deep" : "shallow");
            if (info.getOwner() != null) p.setProperty(k + "owner", info.getOwner());
            p.setProperty(k + "timeout", String.valueOf(info.getTimeout()));
            p.setProperty(k + "token", info.getLockToken());
            p.setProperty(k + "created", String.valueOf(info.getCreated().getTime()));
            if (info.getOwnerInfo() != null) p.setProperty(k + "ownerinfo", info.getOwnerInfo().toString());
        }
        if (!locks.isEmpty()) p.setProperty("count", String.valueOf(locks.size()));
        manager.store(manager.metaFile(rid, LOCKS), p, rid);
    }

    private boolean isMine(ILockInfo info)
    {
        String me = FileRepositoryManager.userId(context);
        return me == null ? info.getOwner() == null : me.equals(info.getOwner());
    }

    /** Writes are refused while another user holds a lock. */
    void checkNotLockedByOthers() throws ResourceException
    {
        for (Iterator it = locks().iterator(); it.hasNext();)
        {
            ILockInfo held = (ILockInfo) it.next();
            if (!isMine(held)) throw new LockedException("resource is locked", rid, held.getOwner());
        }
    }

    private static FileRepositoryManager managerOf(RID destination) throws ResourceException
    {
        IRepositoryManager m = ResourceFactory.getInstance().getManagerFactory().getRepositoryManager(destination);
        if (!(m instanceof FileRepositoryManager)) throw new NotSupportedException("no repository for " + destination, destination);
        return (FileRepositoryManager) m;
    }

    private void moveTo(RID destination, boolean overwrite) throws ResourceException
    {
        checkNotLockedByOthers();
        manager.checkPath(destination);
        File from = file();
        File to = manager.file(destination);
        if (to.exists())
        {
            if (!overwrite) throw new NameAlreadyExistsException(destination);
            remove(to);
        }
        if (!to.getParentFile().isDirectory()) throw new ResourceNotFoundException(destination.parent());
        File meta = manager.metaFile(rid, PROPERTIES);
        File locks = manager.metaFile(rid, LOCKS);
        File toMeta = manager.metaFile(destination, PROPERTIES);
        File toLocks = manager.metaFile(destination, LOCKS);
        toMeta.getParentFile().mkdirs();
        toMeta.delete();
        toLocks.delete();
        if (!from.renameTo(to)) throw new IOErrorException("can't move " + from + " to " + to, rid);
        if (meta.exists()) meta.renameTo(toMeta);
        if (locks.exists()) locks.renameTo(toLocks);
        rid = destination;
    }

    /** Copies the entry (and with children its members) with its properties; locks are not copied. */
    private static void copyTree(FileRepositoryManager fromManager, RID from, FileRepositoryManager toManager, RID to,
            boolean children) throws ResourceException
    {
        File src = fromManager.file(from);
        File dst = toManager.file(to);
        if (src.isDirectory())
        {
            dst.mkdir();
            if (children)
            {
                String[] names = src.list();
                for (int i = 0; i < names.length; i++)
                {
                    if (!FileRepositoryManager.META.equals(names[i]))
                    {
                        copyTree(fromManager, from.add(names[i]), toManager, to.add(names[i]), true);
                    }
                }
            }
        }
        else
        {
            try
            {
                write(dst, new Content(new FileInputStream(src), null, src.length()));
            }
            catch (FileNotFoundException x)
            {
                throw new ResourceNotFoundException(from);
            }
        }
        Properties meta = fromManager.load(fromManager.metaFile(from, PROPERTIES), from);
        toManager.store(toManager.metaFile(to, PROPERTIES), meta, to);
    }

    static void remove(File f)
    {
        File[] members = f.listFiles();
        if (members != null)
        {
            for (int i = 0; i < members.length; i++)
            {
                remove(members[i]);
            }
        }
        f.delete();
    }
}
