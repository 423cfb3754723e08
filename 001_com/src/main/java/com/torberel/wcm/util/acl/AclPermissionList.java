/*
 * Holds ACL permissions in insertion order and exposes them through an AclPermissionListIterator
 * that casts each element to IAclPermission.
 */
package com.torberel.wcm.util.acl;

import java.util.ArrayList;
import java.util.List;

/**
 * AclPermissionList is a list of AclPermission instances.
 * <br>
 *
 */
public final class AclPermissionList implements IAclPermissionList {
	
    private final List list = new ArrayList(17);


    public AclPermissionList() {
    }

    /**
     * Duplicates are kept; the result is ArrayList.add's, which is always true.
     */
    public boolean add(IAclPermission perm) {
        return this.list.add(perm);
    }

    public IAclPermissionListIterator iterator() {
        return new AclPermissionListIterator(this.list.iterator());
    }

    public int size() {
        return this.list.size();
    }

    public int hashCode() { 
        return this.list.hashCode();
	}

    /**
     * Equal only to another AclPermissionList with equal elements in the same order, consistent
     * with hashCode, which is taken from the same list.
     */
    public boolean equals(Object obj) {
        if (obj instanceof AclPermissionList) {
            AclPermissionList other = (AclPermissionList)obj;
            return this.list.equals(other.list);
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append( "AclPermissionList[" ).append( this.list.toString() ).append( "]" );
        return sb.toString();
	}

}
