package com.torberel.wcm.util.acl;

/**
 * IAclEntryRaw
 * <br>
 *
 */
public interface IAclEntryRaw extends IAclEntry {

}
