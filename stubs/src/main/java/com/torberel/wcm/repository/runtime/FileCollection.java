// Stand-in for a collection of the repository runtime (the server runtime is not part of this
// code base): a folder below the folder of a FileRepositoryManager.
package com.torberel.wcm.repository.runtime;

import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.Collator;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.ILockInfo;
import com.torberel.wcm.repository.ILockProperties;
import com.torberel.wcm.repository.IPosition;
import com.torberel.wcm.repository.IPropertyMap;
import com.torberel.wcm.repository.IPropertyNameList;
import com.torberel.wcm.repository.IReorderList;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceList;
import com.torberel.wcm.repository.NameAlreadyExistsException;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.PropertyCollatorItem;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceList;
import com.torberel.wcm.repository.ResourcePropertyComparator;
import com.torberel.wcm.repository.Selector;
import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.OrderType;
import com.torberel.wcm.repository.manager.ResourceEvent;
import com.torberel.wcm.util.content.ContentException;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FileCollection extends FileResource implements ICollection
{
    FileCollection(FileRepositoryManager manager, RID rid, IResourceContext context)
    {
        super(manager, rid, context);
    }

    public boolean isCollection()
    {
        return true;
    }

    /** A collection has no content. */
    public IContent getContent() throws ResourceException, AccessDeniedException
    {
        return null;
    }

    public IResourceList getChildren() throws ResourceException, AccessDeniedException
    {
        return getChildren(false, true, true);
    }

    public IResourceList getChildren(boolean recursive, boolean withLinks, boolean withHidden) throws ResourceException, AccessDeniedException
    {
        IResourceList list = new ResourceList();
        String[] names = file().list();
        if (names == null) return list;
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++)
        {
            if (FileRepositoryManager.META.equals(names[i])) continue;
            IResource child = manager.lookup(rid.add(names[i]), context);
            if (child == null) continue;
            if (!withLinks && !LinkType.NONE.equals(child.getLinkType())) continue;
            if (!withHidden)
            {
                com.torberel.wcm.repository.IProperty hidden = child.getProperty(com.torberel.wcm.repository.PropertyName.createHidden());
                if (hidden != null && hidden.getBooleanValue()) continue;
            }
            list.add(child);
            if (recursive && child.isCollection())
            {
                list.addAll(((ICollection) child).getChildren(true, withLinks, withHidden));
            }
        }
        return list;
    }

    public int getChildrenCount(boolean recursive, boolean withLinks, boolean withHidden) throws ResourceException, AccessDeniedException
    {
        return getChildren(recursive, withLinks, withHidden).size();
    }

    public IResourceList getChildren(Selector selector, Collator collator, IPropertyNameList propertyNames) throws ResourceException, AccessDeniedException
    {
        return getChildren(selector, collator, propertyNames, null);
    }

    /** The children whose properties pass the selector, sorted by the collator's criteria. */
    public IResourceList getChildren(Selector selector, Collator collator, IPropertyNameList propertyNames, String[] extraNames) throws ResourceException, AccessDeniedException
    {
        IResourceList children = getChildren();
        IResourceList list = new ResourceList();
        for (int i = 0; i < children.size(); i++)
        {
            IResource child = children.get(i);
            if (selector == null || selector.check(child.getProperties())) list.add(child);
        }
        if (collator != null)
        {
            // stable sorts, least significant criterion first
            List items = collator.getPropertyCollatorItemList();
            for (int i = items.size() - 1; i >= 0; i--)
            {
                PropertyCollatorItem item = (PropertyCollatorItem) items.get(i);
                list.sort(new ResourcePropertyComparator(item.getPropertyName(), item.isAscending()));
            }
        }
        return list;
    }

    public boolean hasChildren() throws ResourceException
    {
        return getChildren().size() > 0;
    }

    public OrderType getOrderType() throws ResourceException
    {
        return OrderType.NONE;
    }

    public void setOrderType(OrderType type) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotSupportedException("ordered collections", rid);
    }

    public void reorder(IReorderList reorderList) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        throw new NotSupportedException("ordered collections", rid);
    }

    // collections

    public ICollection createCollection(String name, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createCollection(name, properties, false);
    }

    public ICollection createCollection(String name, IPosition position, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createCollection(name, properties, false);
    }

    public ICollection createCollection(String name, IPosition position, IPropertyMap properties, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createCollection(name, properties, overwrite);
    }

    public ICollection createCollection(String name, IPropertyMap properties, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        manager.checkName(name, this);
        RID child = rid.add(name);
        File f = manager.file(child);
        prepare(child, f, overwrite);
        f.mkdir();
        FileCollection collection = (FileCollection) manager.lookup(child, context);
        collection.init(properties, null, null);
        manager.send(ResourceEvent.CREATE_COLLECTION, collection, null);
        return collection;
    }

    // resources

    public IResource createResource(String name, IPropertyMap properties, IContent content) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createResource(name, properties, content, false);
    }

    public IResource createResource(String name, IPosition position, IPropertyMap properties, IContent content) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createResource(name, properties, content, false);
    }

    public IResource createResource(String name, IPosition position, IPropertyMap properties, IContent content, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createResource(name, properties, content, overwrite);
    }

    public IResource createResource(String name, IPropertyMap properties, IContent content, boolean overwrite) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        manager.checkName(name, this);
        RID child = rid.add(name);
        File f = manager.file(child);
        prepare(child, f, overwrite);
        String contentType = null;
        try
        {
            if (content != null) contentType = content.getContentType();
        }
        catch (ContentException x)
        {
            throw new ResourceException(x.getMessage(), child, x);
        }
        write(f, content != null ? content : new com.torberel.wcm.repository.Content(new ByteArrayInputStream(new byte[0]), null, 0));
        FileResource resource = (FileResource) manager.lookup(child, context);
        resource.init(properties, contentType, null);
        manager.send(ResourceEvent.CREATE_CHILD, resource, null);
        return resource;
    }

    /** Creates an empty resource locked for the context user. */
    public ILockInfo createResource(String name, ILockProperties lockProperties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createResource(name, null, null, false).lock(lockProperties);
    }

    // links

    public IResource createLink(String name, URL targetURL, LinkType linkType, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createLink(name, targetURL, linkType, properties, false);
    }

    public IResource createLink(String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createLink(name, targetURL, linkType, properties, false);
    }

    public IResource createLink(String name, URL targetURL, LinkType linkType, IPosition position, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return createLink(name, targetURL, linkType, properties, ignorePropertyFailures);
    }

    public IResource createLink(String name, URL targetURL, LinkType linkType, IPropertyMap properties, boolean ignorePropertyFailures) throws ResourceException, NotSupportedException, AccessDeniedException
    {
        manager.checkName(name, this);
        RID child = rid.add(name);
        File f = manager.file(child);
        prepare(child, f, false);
        write(f, new com.torberel.wcm.repository.Content(new ByteArrayInputStream(new byte[0]), null, 0));
        Properties link = new Properties();
        link.setProperty("link.type", LinkType.linkType2String(linkType));
        link.setProperty("link.target", targetURL.toString());
        FileResource resource = (FileResource) manager.lookup(child, context);
        resource.init(properties, null, link);
        manager.send(ResourceEvent.CREATE_LINK, resource, null);
        return resource;
    }

    public IResourceList getChildrenWithoutLinkMapping() throws ResourceException, NotSupportedException, AccessDeniedException
    {
        return getChildren();
    }

    private void prepare(RID child, File f, boolean overwrite) throws ResourceException
    {
        checkNotLockedByOthers();
        if (f.exists() || FileRepositoryManager.META.equals(f.getName()))
        {
            if (!overwrite) throw new NameAlreadyExistsException(child);
            manager.lookup(child, context).delete();
        }
    }
}
