package com.torberel.wcm.repository.security;

/**
 * EXACT FUNCTIONALITY INHERITED FROM IResourceAclEntry
 *
 */
public interface IResourceAclEntryRaw extends IResourceAclEntry {
	
}
