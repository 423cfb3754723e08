/*
 * Wraps one repository resource for the form builder, exposing content, locking, display name,
 * copy, rename, delete and permission operations, and turning every repository ResourceException
 * into an XFResourceException through handleResourceException. The constructor records the
 * resource path once so that content and IO failures, which carry no RID, can still name the
 * resource. Writes to content and display name branch on whether the resource is versioned:
 * versioned ones are checked out, changed and checked in, and the check-out is undone in a finally
 * block if check-in did not finish. unlock passes back the lock info that lock recorded on the
 * same instance, and setContent labels new content with the MIME type set here.
 */
package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.AuthorizationRequiredException;
import com.torberel.wcm.repository.CheckedOutException;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.CopyParameter;
import com.torberel.wcm.repository.ICheckOutInfo;
import com.torberel.wcm.repository.ICopyParameter;
import com.torberel.wcm.repository.ILockInfo;
import com.torberel.wcm.repository.ILockInfoCollection;
import com.torberel.wcm.repository.ILockInfoIterator;
import com.torberel.wcm.repository.IMutablePropertyMap;
import com.torberel.wcm.repository.IOErrorException;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.InvalidNameException;
import com.torberel.wcm.repository.LockedException;
import com.torberel.wcm.repository.NotSupportedException;
import com.torberel.wcm.repository.Property;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceNotFoundException;
import com.torberel.wcm.repository.ResourceReadOnlyException;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.manager.ISecurityManager;
import com.torberel.wcm.service.xmlforms.IConstants;
import com.torberel.wcm.util.content.ContentException;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * IConstants supplies the ACCESS_* flags that getAcl combines into its result.
 */
public class wcmXFBuilderResource implements IXFBuilderResource, IConstants {

    /**
     * Shared by all instances; logs warnings when locking is unsupported and errors when a
     * check-out could not be undone.
     */
    private static Location log = Location.getLocation(wcmXFBuilderResource.class.getName());
    private IResource m_res = null;
    /**
     * Set by the last lock call that actually locked the resource and cleared by a successful
     * unlock; if lock finds the resource already locked, this keeps its earlier value.
     */
    private ILockInfo m_lockInfo = null;
    /**
     * Applied to every Content built in setContent; stays text/xml until setMimeType changes it.
     */
    private String m_MimeType = "text/xml";
    /**
     * Used as the identifier for content and IO failures, where no ResourceException RID is
     * available.
     */
    private String resPath = null;


    protected wcmXFBuilderResource(IResource res) {
        m_res = res;
        try {
            // Resolving the RID can fail; the placeholder keeps construction from throwing, and
            // later error messages then show "<UNKNOWN>".
            resPath = res.getRID().toString();
        }
        catch(ResourceException re) {
            resPath = "<UNKNOWN>";
        }
    }

    public void setMimeType(String mimetype) {
        m_MimeType = mimetype;
    }

    public String getMimeType() {
        return m_MimeType;
    }

    public boolean islocked() throws XFResourceException {
        try {
            // A repository without locking support is reported as unlocked rather than as an
            // error, so callers can carry on as if the resource were free.
            return m_res.isLocked();
        }
        catch(NotSupportedException notsuppExc) {
            // locking is not supported, so we cannot lock
            log.warningT("locking not supported");
            return false;
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
    }

    public boolean isReadOnly() {
        return m_res.isReadOnly();
    }

    public void lock() throws XFResourceException {
        try {
            // Locks only when no lock exists yet, so a second call on an already locked resource
            // makes no repository call and leaves m_lockInfo as it was.
            if (!m_res.isLocked()) {
                m_lockInfo = m_res.lock();
            }
        }
        catch(NotSupportedException notsuppExc) {
            // locking is not supported, so we cannot lock
            log.warningT("locking not supported");
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
    }

    /**
     * Returns null, not an empty iterator, when locking is unsupported or the repository returns
     * no collection, so callers must check for null.
     */
    public ILockInfoIterator getLockInfos() throws XFResourceException {
        ILockInfoCollection col = null;
        try {
            col = m_res.getLocks();
        }
        catch(NotSupportedException notsuppExc) {
            // locking is not supported, so there are no locks
            log.warningT("locking not supported");
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        if (col == null) return null;
        return col.iterator();
    }

    public void unlock() throws XFResourceException {
        try {
            // Skips the call when nothing is locked, so a repeated unlock makes no repository
            // call; otherwise the lock info recorded by lock is handed back and then forgotten.
            if (m_res.isLocked()) {
                m_res.unlock(m_lockInfo);
                m_lockInfo = null;
            }
        }
        catch(NotSupportedException notsuppExc) {
            // locking is not supported, so we cannot unlock
            log.warningT("locking not supported");
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
    }

    /**
     * Reads the whole content into memory in 1024-byte chunks until read returns -1; for example a
     * 2500-byte stream could arrive as reads of 1024, 1024 and 452 bytes, giving a 2500-byte
     * array.
     */
    public byte[] getContent() throws XFResourceException {
        InputStream is = null;
        try {
            is = m_res.getContent().getInputStream();
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        catch(ContentException conExc) {
            // ContentException has no RID, so the stored path identifies the resource instead.
            throw new XFResourceException(0,resPath);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) >= 0)
                bos.write(buffer,0,r);

        }
        catch(IOException ioExc) {
            throw new XFResourceException(9,resPath);
        }
        finally {
            // Each stream is closed in its own try so that a close failure neither hides the
            // result nor replaces an exception already in flight; the collected bytes stay
            // readable after bos is closed.
            try {
                is.close();
            }
            catch(IOException ex) {}
            try {
                bos.close();
            }
            catch(IOException ex) {}
        }
        return bos.toByteArray();
    }

    /**
     * Unlike getContent, hands the open stream to the caller, who must read and close it.
     */
    public InputStream getContentStream() throws XFResourceException {
        try {
            return m_res.getContent().getInputStream();
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        catch(ContentException conExc) {
            throw new XFResourceException(0,resPath);
        }
    }

    /**
     * cont must be an InputStream, since both branches cast it; a null argument or a missing
     * resource returns without changing anything.
     */
    public void setContent(Object cont) throws XFResourceException {
        if (cont == null) return;
        if (m_res == null) return;
        boolean versioned = false;
        try {
            versioned = m_res.isVersioned();
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        if (versioned) {
            // with versioned content we do check-in, because this triggers the creation of a revision
            ICheckOutInfo coInfo = null;
            try {
                // A non-null coInfo from here on marks the resource as still checked out; the
                // finally block below relies on that.
                coInfo = m_res.checkOut();
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }

            IContent c = new Content((InputStream)cont, m_MimeType, -1L);

            try {
                m_res.checkIn(c, null);
                // Cleared only after a successful check-in, so the finally block leaves the new
                // revision alone.
                coInfo = null;
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
            finally {
                // Runs after any failure between check-out and check-in, including the exception
                // rethrown above; an undo failure is only logged so the original exception still
                // reaches the caller.
                if (coInfo != null) {
                    try {
                        m_res.undoCheckOut();
                    }
                    catch(ResourceException resExc) {
                        log.errorT("The item " + resExc.getRID().toString() + " remains checked out:");
                        log.errorT(resExc.getClass().getName() + " - " + resExc.getMessage());
                        log.debugT(LoggingFormatter.extractCallstack(resExc));
                    }
                }
            }
        }
        else {
            // with non versioned content simply update the content
            IContent c = new Content((InputStream)cont, m_MimeType, -1L);
            try {
                m_res.updateContent(c);
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
        }
    }

    public void setDisplayName(String displayName) throws XFResourceException {
        if (m_res == null) return;
        IProperty property = null;
        try {
            // Built before the versioning check and check-out, so a failure here leaves the
            // resource untouched.
            property = Property.createDisplaynameProp(displayName);
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        boolean versioned = false;
        try {
            versioned = m_res.isVersioned();
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
        // Versioned resources get the new display name through a check-in. A non-versioned
        // resource has the property set directly.
        if (versioned) {
            // with versioned content we do check-in, because this triggers the creation of a revision
            ICheckOutInfo coInfo = null;
            try {
                coInfo = m_res.checkOut();
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }

            try {
              // set property
              IMutablePropertyMap pMap = null;
              try {
                  pMap = m_res.getProperties().getMutable();
              }
              catch(ResourceException resExc) {
                  throw handleResourceException(resExc);
              }
              // The current property map with the display name put in is passed to checkIn; no
              // content is passed, so only properties go into the new revision.
              pMap.put(property);
              try {
                  m_res.checkIn(null, pMap);
                  coInfo = null;
              }
              catch(ResourceException resExc2) {
                  throw handleResourceException(resExc2);
              }
            }
            finally {
                // Undoes the check-out when reading the properties or the check-in failed, logging
                // rather than throwing if the undo itself fails.
                if (coInfo != null) {
                    try {
                        m_res.undoCheckOut();
                    }
                    catch(ResourceException resExc) {
                        log.errorT("The item " + resExc.getRID().toString() + " remains checked out:");
                        log.errorT(resExc.getClass().getName() + " - " + resExc.getMessage());
                        log.debugT(LoggingFormatter.extractCallstack(resExc));
                    }
                }
            }
        }
        else {
            // with non versioned content simply set the property
            try {
                m_res.setProperty(property);
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
        }
    }

    /**
     * Does not throw; returns null when no resource is wrapped.
     */
    public String getDisplayName() {
        if (m_res == null) return null;
        return m_res.getDisplayName();
    }

    public String getName() throws XFResourceException {
        // Returns null rather than throwing when no resource is wrapped.
        if (m_res == null) return null;
        try {
            return m_res.getName();
        }
        catch(ResourceException resExc) {
            throw handleResourceException(resExc);
        }
    }

    public void delete() throws XFResourceException {
        if (m_res != null) {
            try {
                m_res.delete();
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
        }
    }


    /**
     * Copies this resource to dst and returns a wrapper for the copy, or null when no resource is
     * wrapped; when the destination already exists and is versioned, it is checked out first so
     * the copy can be checked in as a revision.
     */
    public IXFBuilderResource copy(IResourceFactory resFac, RID dst) throws XFResourceException {
        if (m_res != null) {
            ICopyParameter params = new CopyParameter(true, true, true, true, true);
            ICheckOutInfo coInfo = null;
            IResource dstRes;
            try {
                dstRes = resFac.getResource(dst, m_res.getContext());
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
            // getResource returning null means nothing exists at dst yet, so the copy proceeds
            // with no check-out.
            if (dstRes != null) {
                    boolean versioned = false;
                    try {
                        versioned = dstRes.isVersioned();
                    }
                    catch(ResourceException resExc) {
                        throw handleResourceException(resExc);
                    }
                    if (versioned) {
                        // with versioned content we do check-in, because this triggers the creation of a revision
                        try {
                            coInfo = dstRes.checkOut();
                        }
                        catch(ResourceException resExc) {
                            throw handleResourceException(resExc);
                        }
                    }
            }
            try {
                IResource res = null;
                try {
                    res = m_res.copy(dst, params);
                }
                catch(ResourceException resExc) {
                    throw handleResourceException(resExc);
                }
                // Only a destination checked out above needs the check-in; null content and
                // properties are passed.
                if (coInfo != null) {
                    try {
                        res.checkIn(null, null);
                        coInfo = null;
                    }
                    catch(ResourceException resExc) {
                        throw handleResourceException(resExc);
                    }
                }
                return new wcmXFBuilderResource(res);
            }
            finally {
                // coInfo is still set only if the copy or its check-in failed, so the check-out
                // taken on the destination is undone there.
                if (coInfo != null) {
                    try {
                        dstRes.undoCheckOut();
                    }
                    catch(ResourceException resExc) {
                        log.errorT("The item " + resExc.getRID().toString() + " remains checked out:");
                        log.errorT(resExc.getClass().getName() + " - " + resExc.getMessage());
                        log.debugT(LoggingFormatter.extractCallstack(resExc));
                    }
                }
            }
        }
        return null;
    }


    public Date getLastModified() {
        return m_res.getLastModified();
    }

    public void rename(String newName) throws XFResourceException{
        // Does nothing when no resource is wrapped; repository failures are converted like
        // everywhere else.
        if (m_res != null) {
            try {
                m_res.rename(newName);
            }
            catch(ResourceException resExc) {
                throw handleResourceException(resExc);
            }
        }
    }

    /**
     * Every permission starts as true, so with no security manager the result grants read, write
     * and delete.
     */
    public int getAcl()  throws XFResourceException{
        IRepositoryManager rm = m_res.getRepositoryManager();
        boolean readCont = true;
        boolean readProp = true;
        boolean writeCont = true;
        boolean writeProp = true;
        boolean delete = true;

        try {
            ISecurityManager sm = rm.getSecurityManager(null);
            if (sm != null) {
                    // Each of the five checks asks about the resource's own context user and a
                    // named permission, and each result feeds one flag below.
                    readCont = sm.isAllowed(m_res, m_res.getContext().getUser(), sm.getPermission("leaf_read_content"));
                    readProp = sm.isAllowed(m_res, m_res.getContext().getUser(), sm.getPermission("leaf_read_properties"));
                    writeCont = sm.isAllowed(m_res, m_res.getContext().getUser(), sm.getPermission("leaf_write_content"));
                    writeProp = sm.isAllowed(m_res, m_res.getContext().getUser(), sm.getPermission("leaf_write_properties"));
                    delete = sm.isAllowed(m_res, m_res.getContext().getUser(), sm.getPermission("leaf_delete"));
            }
        }
        catch (ResourceException re) {
            throw handleResourceException(re);
        }

        // bit flags: 1 = read, 2 = write, 4 = delete
        int ret = 0;
        // Read needs both content and property read, and write needs both content and property
        // write; for example, a user allowed to read both and to write content only, but not to
        // delete, gets ACCESS_READ alone.
        if (readCont && readProp) ret = ret | ACCESS_READ;
        if (writeCont && writeProp) ret = ret | ACCESS_WRITE;
        if (delete) ret = ret | ACCESS_DELETE;

        return ret;
    }

/**
 * Rethrows ex so the catch clauses select a code by exception type, and returns the new exception
 * so callers can write throw handleResourceException(...).
 */
private XFResourceException handleResourceException(ResourceException ex) {
    // Falls back to "UNKNOWN" when the exception carries no RID.
    String rid = (ex.getRID() != null) ? ex.getRID().toString() : "UNKNOWN";
    try {
        throw ex;
    }
    catch(NotSupportedException e2) {
        return new XFResourceException(1,rid);
    }
    catch(AccessDeniedException e2) {
        return new XFResourceException(2,rid);
    }
    catch(LockedException excLock) {
        return new XFResourceException(3,rid);
    }
    catch(ResourceReadOnlyException e2) {
        return new XFResourceException(4,rid);
    }
    catch(IOErrorException e2) {
        // IOErrorException shares code 4 with ResourceReadOnlyException, so callers cannot tell
        // the two apart by code.
        return new XFResourceException(4,rid);
    }
    catch(CheckedOutException e2) {
        return new XFResourceException(5,rid);
    }
    catch(AuthorizationRequiredException e2) {
        return new XFResourceException(6,rid);
    }
    catch(ResourceNotFoundException e2) {
        return new XFResourceException(7,rid);
    }
    catch(InvalidNameException e2) {
        return new XFResourceException(8,rid);
    }
    catch(ResourceException e2) {
        // Must stay the last clause: any ResourceException subtype not matched above gets code 0.
        return new XFResourceException(0,rid);
    }
}


}
