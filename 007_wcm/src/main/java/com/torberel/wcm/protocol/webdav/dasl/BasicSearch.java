/*
 * Holds qualified names for the elements of a DASL basic search. The DAV: namespace names cover
 * the logical, comparison, ordering, literal and test operators. A second namespace holds "some-"
 * comparison operators. Two plain strings name attributes for case handling.
 */
package com.torberel.wcm.protocol.webdav.dasl;

import com.torberel.wcm.protocol.webdav.Name;

public class BasicSearch {
	public static final Name N_and = new Name("DAV:", "and");
	
	public static final Name N_ascending = new Name("DAV:", "ascending");
	
	public static final Name N_descending = new Name("DAV:", "descending");

	public static final Name N_eq = new Name("DAV:", "eq");

	public static final Name N_gte = new Name("DAV:", "gte");

	public static final Name N_gt = new Name("DAV:", "gt");

	public static final Name N_is_collection = new Name("DAV:", "is-collection");

	public static final Name N_is_defined = new Name("DAV:", "is-defined");

	public static final Name N_like = new Name("DAV:", "like");

	public static final Name N_literal = new Name("DAV:", "literal");

	public static final Name N_lte = new Name("DAV:", "lte");

	public static final Name N_lt = new Name("DAV:", "lt");

	public static final Name N_not = new Name("DAV:", "not");

	public static final Name N_or = new Name("DAV:", "or");

	/**
	 * Attribute name held as a plain string, not as a qualified Name.
	 */
	public static final String AN_caseless = "caseless";

	/**
	 * The some-* names use their own namespace, not DAV:.
	 */
	public static final Name N_SAP_someEq = new Name("http://torberel.com/xmlns/cm/webdav", "some-eq");
	
	public static final Name N_SAP_someGt = new Name("http://torberel.com/xmlns/cm/webdav", "some-gt");
	
	public static final Name N_SAP_someGte = new Name("http://torberel.com/xmlns/cm/webdav", "some-gte");
	
	public static final Name N_SAP_someLike = new Name("http://torberel.com/xmlns/cm/webdav", "some-like");
	
	public static final Name N_SAP_someLte = new Name("http://torberel.com/xmlns/cm/webdav", "some-lte");
	
	public static final Name N_SAP_someLt = new Name("http://torberel.com/xmlns/cm/webdav", "some-lt");
	
	/**
	 * The local name is some-ne, although the constant is called someNeq.
	 */
	public static final Name N_SAP_someNeq = new Name("http://torberel.com/xmlns/cm/webdav", "some-ne");
	
	/**
	 * Unhyphenated spellings kept next to is-collection and is-defined, so each form has a
	 * constant.
	 */
	public static final Name N_iscollection = new Name("DAV:", "iscollection");

	public static final Name N_isdefined = new Name("DAV:", "isdefined");
	
	/**
	 * Second case-handling attribute name, next to caseless.
	 */
	public static final String AN_casesensitive = "casesensitive";
}
