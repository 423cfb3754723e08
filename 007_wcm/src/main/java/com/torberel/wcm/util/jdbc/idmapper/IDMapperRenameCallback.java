/*
 * Notified with an old and a new external ID when an ID is renamed.
 */
package com.torberel.wcm.util.jdbc.idmapper;

interface IDMapperRenameCallback
{
    void rename(String oldExternalID, String newExternalID);
}
