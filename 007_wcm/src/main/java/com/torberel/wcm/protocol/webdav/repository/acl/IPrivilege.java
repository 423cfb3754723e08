/*
 * Describes one node of a privilege hierarchy, with constants naming the built-in DAV privileges.
 * Each node exposes its name, description, abstract flag and mapped repository permission, renders
 * itself as an XML element, and navigates to its parent, siblings and children.
 */
package com.torberel.wcm.protocol.webdav.repository.acl;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.IInternationalString;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.util.acl.IAclPermission;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DAV:-namespaces privilege (ACL)
 */
public interface IPrivilege
{

    // built-in privileges
    Name N_ALL = Consts.N_all;
    Name N_READ = Consts.N_read;
    Name N_READ_ACL = Consts.N_read_acl;
    Name N_WRITE= Consts.N_write;
    Name N_WRITE_PROPERTIES = Consts.N_write_properties;
    Name N_WRITE_CONTENT = Consts.N_write_content;
    Name N_WRITE_ACL = Consts.N_write_acl;
    Name N_READ_CUPRIVSET = Consts.N_read_cuprivset;
    Name N_UNLOCK = Consts.N_unlock;
    Name N_BIND = Consts.N_bind;
    Name N_UNBIND = Consts.N_unbind;

    
	IInternationalString getDescription();
	Name getName();
	/**
	 * WDAceList rejects a DAV:ace that names a privilege reporting true here.
	 */
	boolean isAbstract();
	IAclPermission getPermission();
	
	Element toElement(Document doc);

	IPrivilege find(Name search);

	IPrivilege getParent();
	IPrivilege getNextSibling();
	IPrivilege getPrevSibling();
	IPrivilege getFirstChild();
	IPrivilege getLastChild();

	boolean isContained(IPrivilege child);
	/**
	 * This overload takes an IPrivilege, so it does not override Object.equals(Object), which
	 * collections such as Set.contains use.
	 */
	boolean equals(IPrivilege other);
	boolean isAncestor(IPrivilege privilege);
}
