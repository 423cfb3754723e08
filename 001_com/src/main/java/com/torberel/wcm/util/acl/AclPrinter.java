package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IAclSecurityManager;
import com.torberel.wcm.repository.manager.ISecurityManager;
import com.torberel.wcm.repository.security.IResourceAcl;
import com.torberel.wcm.repository.security.IResourceAclEntry;
import com.torberel.wcm.repository.security.IResourceAclEntryList;
import com.torberel.wcm.repository.security.IResourceAclEntryListIterator;
import com.torberel.wcm.repository.security.IResourceAclManager;

import java.util.Iterator;
import java.util.List;

/**
 * AclPrinter prints IAcl, IAclEntryList, IAclEntry, etc.
 * Provides string representation of Acl and its content.<br>
 * Can be used for tracing and debugging.
 *
 */
public class AclPrinter {
    private static final String DELIM           = ", ";
    private static final String SEPAR           = ":";     //NON-NLS-1$
    private static final String B1A             = "[";     //NON-NLS-1$
    private static final String B1B             = "]";     //NON-NLS-1$
    private static final String B2A             = "{";     //NON-NLS-1$
    private static final String B2B             = "}";     //NON-NLS-1$
    private static final String B3A             = "<";     //NON-NLS-1$
    private static final String B3B             = ">";     //NON-NLS-1$
    private static final String NULL            = "<null>";//NON-NLS-1$
    private static final String ACL             = "ACL";   //NON-NLS-1$
    private static final String ENTRIES         = "ENTRIES:";  //NON-NLS-1$
    private static final String OWNERS          = "OWNERS:";   //NON-NLS-1$
    private static final String RID             = "RID:";      //NON-NLS-1$
    private static final String LOCKINGUSER     = "LOCKINGUSER:"; //NON-NLS-1$

    private boolean bitChecked(int mask_all, int mask)
    {
        // Every bit of mask must be set in mask_all. For example, 0x0005 passes for 0x0004 and
        // fails for 0x0002.
        return (mask_all & mask)==mask?true:false;
    }

    @SuppressWarnings("deprecation")
	private String printPrincipal(IPrincipal p, int mask_all){
        if(p == null){
            return NULL;
        }
        // With PRINCIPAL_UNIQUEID set, entries, owners and the locking user all print the unique
        // ID instead of the display name.
        if( bitChecked( mask_all, PRINCIPAL_UNIQUEID ) ){
            return p.getUniqueID();
        }
        return p.getDisplayName();
    }

    /**
     * Returns the ACL of a resource.
     *
     * @param res where to get the ACL
     * @return the ACL
     *
     * @exception ResourceException exception occurred
     * @exception AclPersistenceException exception occurred
     */
    public IResourceAcl getAcl( IResource res )
      throws   ResourceException,
               AclPersistenceException
    {
        // res must not be null. Resources without a security manager, or with one that is not ACL
        // based, yield null rather than an error.
        ISecurityManager    secMgr = res.getRepositoryManager().getSecurityManager(res);
        if(secMgr==null){
            return null;
        }
        if(!(secMgr instanceof IAclSecurityManager)){
            return null;
        }
        IResourceAclManager aclMgr = ((IAclSecurityManager)secMgr).getAclManager();
        if(aclMgr==null){
            // An ACL security manager without an ACL manager is treated as a persistence error,
            // not as "no ACL".
            throw new AclPersistenceException("IAclSecurityManager.getAclManager() returned null");
        }

        return aclMgr.getAcl(res);
    }


    /**
     * Returns string representation of an ACL.
     *
      * @param acl whose content is returned
     * @param mask_all a bit mask defining the details to include in the result string
     * @return String
     *
     * @exception AclException exception occurred
     * @see AclPrinter#PRINCIPAL_UNIQUEID
     * @see AclPrinter#ENTRY_DETAILED
     */
    public String printAcl(IResourceAcl acl, int mask_all)
        throws     AclException{

        StringBuffer b = new StringBuffer();

        b.append( ACL );
        b.append( B1A );
        // A null acl prints as "ACL[<null>]".
        if (acl == null){
            b.append( NULL );
        }
        else{
            if( bitChecked(mask_all, PRINT_RESOURCE_RID) ){
            	b.append( RID );
            	// Errors while reading the RID or the locking user are written into the output
            	// instead of being thrown, so tracing still gets a result.
            	try{
				    b.append( acl.getResource().getRID().getPath() );
            	}
            	catch (ResourceException exc){
					b.append(exc.getMessage());
            	}
				b.append( DELIM );
            }
            if( bitChecked(mask_all, PRINT_LOCKING_USER) ){
            	// The locking user section is left out entirely when the ACL is not locked.
            	if (acl.getLockingUserUME()!=null){
					b.append( LOCKINGUSER );
					try{
					   b.append( printPrincipal(acl.getLockingUserUME(),mask_all) );
					}
					catch (AclPersistenceException exc){
						b.append(exc.getMessage());
					}
					b.append( DELIM );
            	}
            }

            // With DEFAULT the output looks like "ACL[ENTRIES:{<name:perm>}, OWNERS:{name}]".
            // ENTRY_DETAILED turns each entry into "<name:perm, sortIndex>".
            appendAclEntries( b, acl.getEntries(), mask_all );
            b.append(DELIM);
            appendAclOwners( b, acl.getOwnersUME(), mask_all );
        }
        b.append(B1B);

        return b.toString();
    }


    /**
     * Returns string representation of the entries list.
     *
     * @param el whose content is returned
     * @param mask_all a bit mask defining the details to include in the result string
     * @return String
     *
     * @exception AclException exception occurred
     * @see AclPrinter#PRINCIPAL_UNIQUEID
     * @see AclPrinter#ENTRY_DETAILED
     */
    public String printAclEntries(IResourceAclEntryList el, int mask_all)
        throws     AclException{

        StringBuffer b = new StringBuffer();
        appendAclEntries( b, el, mask_all );
        return b.toString();
    }

    private void appendAclEntries(StringBuffer b, IResourceAclEntryList el, int mask_all)
        throws AclException{

        b.append( ENTRIES );
        b.append( B2A );
        if (el == null){
            b.append( NULL );
        }
        else{
        	boolean first=true;
            IResourceAclEntryListIterator iter = el.iterator();
            while( iter.hasNext() ){
            	// The delimiter is written only between items, never before the first one or after
            	// the last.
            	if(!first){
            		b.append(DELIM);
            	}
            	first=false;
                appendEntry( b, iter.next(), mask_all );
            }
        }
        b.append( B2B );
    }

    private void appendEntry( StringBuffer b, IResourceAclEntry entry, int mask_all)
        throws AclException{

        b.append( B3A );
        // entry must not be null. A null principal prints as "<null>".
        b.append( printPrincipal( entry.getPrincipalUME(), mask_all ) );
        b.append( SEPAR );
        b.append( entry.getPermission().getName() );
        if( bitChecked(mask_all, ENTRY_DETAILED) ){
            b.append( DELIM ).append( entry.getSortIndex() );
        }
        b.append( B3B );
        return;
    }

    /**
     * Returns string representation of an owner list.
     *
     * @param owners whose content is returned
     * @param mask_all a bit mask defining the details to include in the result string
     * @return String
     *
     * @exception AclException exception occurred
     */
    public String printAclOwners(List owners, int mask_all)
        throws     AclException{

        StringBuffer b = new StringBuffer();
        appendAclOwners( b, owners, mask_all );
        return b.toString();
    }


    @SuppressWarnings("deprecation")
	private void appendAclOwners(StringBuffer b, List owners, int mask_all)
        throws AclException{

        b.append( OWNERS );
        b.append( B2A );
        if (owners == null){
            b.append( NULL );
        }
        else{
        	boolean first=true;
            for(Iterator iter=owners.iterator(); iter.hasNext();){
            	if(!first){
            		b.append(DELIM);
            	}
            	first=false;

            	// Items must be IPrincipal or a ClassCastException follows. Null items print as
            	// "<null>".
            	IPrincipal p = (IPrincipal)(iter.next());
            	b.append( printPrincipal( p, mask_all ) );
            }
        }
        b.append( B2B );
    }



    // masks
    final static public int DEFAULT             = 0x0000;
    /**
     * Each mask is a single bit and they combine with |, for example PRINCIPAL_UNIQUEID |
     * ENTRY_DETAILED = 0x0003. DEFAULT (0) prints display names only, without sort index, locking
     * user or RID.
     */
    final static public int PRINCIPAL_UNIQUEID  = 0x0001;
    final static public int ENTRY_DETAILED      = 0x0002;
    final static public int PRINT_LOCKING_USER  = 0x0004;
    final static public int PRINT_RESOURCE_RID  = 0x0008;

}
