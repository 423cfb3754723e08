/*
 * Declares the operations on one stored builder resource: locking, reading content as bytes or as
 * a stream, writing content, MIME type, deletion, naming, copying into another resource factory,
 * renaming and access rights.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.repository.ILockInfoIterator;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.util.uri.RID;

import java.io.InputStream;
import java.util.Date;

public interface IXFBuilderResource
{
    /**
     * Bit flags that are combined into the value returned by getAcl, using the same values as
     * ProjectAcl.
     */
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;
    public static final int ACCESS_DELETE = 4;

    public boolean islocked()
      throws XFResourceException;
    public boolean isReadOnly();
    public void lock()
	  throws XFResourceException;
    public void unlock()
	  throws XFResourceException;
    public ILockInfoIterator getLockInfos()
	  throws XFResourceException;
    public byte[] getContent()
      throws XFResourceException;
    public InputStream getContentStream()
      throws XFResourceException;
    public void setContent(Object content)
      throws XFResourceException;
    public void setMimeType(String mimeType);
    public String getMimeType();
    public void delete()
      throws XFResourceException;
    public Date getLastModified();
    public String getName()
      throws XFResourceException;
    public String getDisplayName()
      throws XFResourceException;
    public void setDisplayName(String name)
      throws XFResourceException;
    /**
     * Returns the copy that is created through the given factory at the given RID.
     */
    public IXFBuilderResource copy(IResourceFactory destFactory, RID rid)
      throws XFResourceException;
    public void rename(String newName)
      throws XFResourceException;
    /**
     * A bitmask of the ACCESS_ flags; for example, 3 means read and write but not delete.
     */
    public int getAcl()
      throws XFResourceException;
}
