/*
 * Maps resource ids and URIs, by their string form, to a constant and a variable internal id kept
 * in a database table. Nearly every call goes to a static IDMapper method, passing the pool and
 * the external id string. startUp only fixes the pool name. The pool is looked up, and its table
 * checked or created, on the first call that needs it, so the pools must be configured by then,
 * not at start. GUID RIDs are built from the prefix registered with UriMapperServiceFactory plus
 * the constant id, and are parsed back the same way. forceSingleIDMapping does not use IDMapper
 * for its writes: it changes the table itself in one JDBC transaction.
 */
package com.torberel.wcm.service.urimapper;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.service.AbstractService;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPool;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPoolManager;
import com.torberel.wcm.util.jdbc.idmapper.IDMapper;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;
import com.torberel.wcm.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The URI mapper service: maps RIDs and URIs (their string form being the external id) to a
 * constant and a variable id through the IDMapper and its table in the JDBC connection pool named
 * by the configuration attribute "pool" (default "dbcon_acl"). The ids do not depend on the user,
 * so the resource context overloads give the same answers.
 */
public class UriMapperService extends AbstractService implements IUriMapperService2
{
    /**
     * Configuration attribute that names the pool; startUp keeps the current poolId when the
     * attribute is absent.
     */
    public static final String CONFIG_POOL = "pool";

    /** forceSingleIDMapping's flag naming the variable id; any other flag names the constant id. */
    public static final String VARIABLE_ID = "variable";

    /**
     * The column order (hash, external, const_internal, var_internal) must match parameter indexes
     * 1 to 4 as forceSingleIDMapping sets them.
     */
    private static final String INSERT_MAPPING = "INSERT INTO wcm_id_mapping (hash, external, const_internal, var_internal) VALUES (?, ?, ?, ?)";
    /**
     * Matching on external as well as on hash means only this id's row is deleted, even when
     * another id has the same hash.
     */
    private static final String DELETE_MAPPING = "DELETE FROM wcm_id_mapping WHERE hash = ? AND external = ?";

    /**
     * Used only by forceSingleIDMapping, to record SQL failures before they are rethrown.
     */
    private static Location log = Location.getLocation(UriMapperService.class);

    /**
     * Default pool name, replaced in startUp when the configuration sets "pool".
     */
    private String poolId = "dbcon_acl";
    /**
     * Null until pool() first succeeds; after that it is set once, under the instance lock.
     */
    private JDBCConnectionPool pool;

    protected void startUp() throws WcmException
    {
        // Without a configuration the default pool name stays.
        if (config != null)
        {
            poolId = config.getAttribute(CONFIG_POOL, poolId);
        }
    }

    /** The pool, found (and its table created) on first use, when the pools are configured. */
    private synchronized JDBCConnectionPool pool() throws WcmException
    {
        // The check and the assignment both run inside the synchronized method, so concurrent
        // first calls do the lookup and the table check only once.
        if (pool == null)
        {
            JDBCConnectionPool p = JDBCConnectionPoolManager.getInstance().getPool(poolId);
            if (p == null)
            {
                // The failure is not remembered: pool stays null, and the next call looks the pool
                // up again.
                throw new WcmException("connection pool " + poolId + " not found");
            }
            // The table is checked before the field is set, so if this throws, pool stays null and
            // a later call retries.
            IDMapper.checkCreateTable(p);
            pool = p;
        }
        return pool;
    }

    /**
     * Builds the external ids in list order, as the batch IDMapper lookups need them; an empty
     * list gives an empty array.
     */
    private static String[] externalIDs(IRidList ridList)
    {
        String[] ids = new String[ridList.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = ridList.get(i).toString();
        }
        return ids;
    }

    private static RID rid(String externalID)
    {
        // A null result (no mapping found) passes through as null instead of going into
        // RID.getRID.
        return externalID == null ? null : RID.getRID(externalID);
    }

    private static URI uri(String externalID)
    {
        // As in rid(): null stays null rather than becoming a URI.
        return externalID == null ? null : new URI(externalID);
    }

    public String getConstantID(RID rid) throws WcmException
    {
        // Looks up only; the test shows it returns null for a RID that has no mapping yet, while
        // getCreateConstantID makes one.
        return IDMapper.getConstInternalID(pool(), rid.toString());
    }

    public String getConstantID(URI uri) throws WcmException
    {
        return IDMapper.getConstInternalID(pool(), uri.toString());
    }

    public String[] getConstantIDs(IRidList ridList) throws WcmException
    {
        return IDMapper.getConstInternalIDs(pool(), externalIDs(ridList));
    }

    public String getCreateConstantID(RID rid) throws WcmException
    {
        return IDMapper.getCreateConstInternalID(pool(), rid.toString());
    }

    public String[] getCreateConstantIDs(IRidList ridList) throws WcmException
    {
        // Each RID is created separately, each through pool() and IDMapper. If one fails, the
        // mappings created earlier stay and the exception propagates.
        String[] ids = new String[ridList.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = getCreateConstantID(ridList.get(i));
        }
        return ids;
    }

    public String getCreateConstantID(URI uri) throws WcmException
    {
        return IDMapper.getCreateConstInternalID(pool(), uri.toString());
    }

    public URI getUriFromConstantID(String actualID) throws WcmException
    {
        return uri(IDMapper.getExternalIDFromConst(pool(), actualID));
    }

    public RID getRIDFromConstantID(String actualID) throws WcmException
    {
        return rid(IDMapper.getExternalIDFromConst(pool(), actualID));
    }

    /**
     * The GUID RID of a RID: the prefix registered with UriMapperServiceFactory followed by the
     * RID's constant id.
     */
    public RID getGuidRIDFromRID(RID rid) throws WcmException
    {
        // getCreateConstantID gives a RID with no mapping one first. For example, prefix "/guid/"
        // is trimmed to "/guid", and id "abc" gives "/guid/abc".
        return RID.getRID(guidPrefix() + "/" + getCreateConstantID(rid));
    }

    /** The RID of a GUID RID: its first segment after the prefix is the constant id. */
    public RID getRIDFromGuidRID(RID rid) throws WcmException
    {
        String prefix = guidPrefix() + "/";
        String path = rid.getPath();
        // The trailing slash is part of the test, so "/guidx/abc" is rejected even though it
        // starts with "/guid".
        if (!path.startsWith(prefix))
        {
            throw new WcmException("not a GUID RID: " + rid);
        }
        // For example, path "/guid/abc/sub/f.txt" gives id "abc/sub/f.txt" here, which the next
        // lines split into id "abc" and rest "/sub/f.txt".
        String id = path.substring(prefix.length());
        String rest = "";
        int slash = id.indexOf('/');
        if (slash != -1)
        {
            rest = id.substring(slash);
            id = id.substring(0, slash);
        }
        RID target = getRIDFromConstantID(id);
        // An unknown constant id gives null, not an exception; the rest is appended to the found
        // RID only when there is one.
        return target == null ? null : (rest.length() == 0 ? target : target.add(rest));
    }

    private static String guidPrefix() throws WcmException
    {
        String prefix = UriMapperServiceFactory.getGuidRepositoryPrefix();
        if (prefix == null)
        {
            throw new WcmException("no GUID repository prefix registered");
        }
        // Strips one trailing slash so that joining with "/" never doubles it: "/guid/" becomes
        // "/guid".
        return prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    public String getVariableID(URI uri) throws WcmException
    {
        return IDMapper.getVarInternalID(pool(), uri.toString());
    }

    public String getVariableID(RID rid) throws WcmException
    {
        return IDMapper.getVarInternalID(pool(), rid.toString());
    }

    public String getCreateVariableID(URI uri) throws WcmException
    {
        return IDMapper.getCreateVarInternalID(pool(), uri.toString());
    }

    public String getCreateVariableID(RID rid) throws WcmException
    {
        return IDMapper.getCreateVarInternalID(pool(), rid.toString());
    }

    public URI getUriFromVariableID(String actualID) throws WcmException
    {
        return uri(IDMapper.getExternalIDFromVar(pool(), actualID));
    }

    public RID getRIDFromVariableID(String actualID) throws WcmException
    {
        return rid(IDMapper.getExternalIDFromVar(pool(), actualID));
    }

    public String[] getVariableIDs(IRidList ridList) throws WcmException
    {
        return IDMapper.getVarInternalIDs(pool(), externalIDs(ridList));
    }

    public void removeMultipleIDs(URI uri) throws WcmException
    {
        IDMapper.removeMultipleIDMappings(pool(), uri.toString());
    }

    public void removeMultipleIDs(RID rid) throws WcmException
    {
        IDMapper.removeMultipleIDMappings(pool(), rid.toString());
    }

    public boolean removeSingleID(URI uri) throws WcmException
    {
        return IDMapper.removeIDMapping(pool(), uri.toString());
    }

    public boolean removeSingleID(RID rid) throws WcmException
    {
        return IDMapper.removeIDMapping(pool(), rid.toString());
    }

    public void renameMultipleIDs(URI sourceUri, URI destUri) throws WcmException
    {
        renameMultipleIDs(sourceUri.toString(), destUri.toString());
    }

    public void renameMultipleIDs(RID sourceRid, RID destRid) throws WcmException
    {
        renameMultipleIDs(sourceRid.toString(), destRid.toString());
    }

    /** The id itself and the ids below it ("/" appended), as removeMultipleIDMappings finds them. */
    private void renameMultipleIDs(String from, String to) throws WcmException
    {
        // The first call moves the exact id. The second, given from + "/", moves the ids below it.
        // The test checks that "/drafts/c.txt" moves while a sibling "/drafts-old/c.txt" keeps its
        // RID.
        IDMapper.renameSingleExternalID(pool(), from, to);
        IDMapper.renameMultipleExternalIDs(pool(), from + "/", to + "/");
    }

    public boolean renameSingleID(URI sourceUri, URI destUri) throws WcmException
    {
        // The test shows the constant id follows the rename, while the variable id read for the
        // new RID differs from the old one.
        return IDMapper.renameSingleExternalID(pool(), sourceUri.toString(), destUri.toString());
    }

    public boolean renameSingleID(RID sourceRid, RID destRid) throws WcmException
    {
        return IDMapper.renameSingleExternalID(pool(), sourceRid.toString(), destRid.toString());
    }

    public void forceSingleIDMapping(RID rid, String mappedID) throws WcmException
    {
        // A null flag means the given id becomes the constant id.
        forceSingleIDMapping(rid, mappedID, null);
    }

    /**
     * Replaces the mapping of the RID by one whose constant id (or variable id, if the flag is
     * VARIABLE_ID) is the given id; the other id is new.
     */
    public void forceSingleIDMapping(RID rid, String mappedID, String constantOrVariableFlag) throws WcmException
    {
        // Compared case-insensitively; null or any other value selects the constant id.
        boolean variable = VARIABLE_ID.equalsIgnoreCase(constantOrVariableFlag);
        String externalID = rid.toString();
        Connection connection = null;
        try
        {
            connection = pool().getConnection();
            // the old mapping goes in the same transaction as the forced one comes, so a refused
            // insert leaves it
            connection.setAutoCommit(false);
            // Removes the RID's current row first. The insert below then writes the only row for
            // this external id.
            PreparedStatement remove = connection.prepareStatement(DELETE_MAPPING);
            try
            {
                // The hash is recomputed with IDMapper's function so it matches the rows IDMapper
                // writes.
                remove.setLong(1, IDMapper.getHashCodeAsLong(externalID));
                remove.setString(2, externalID);
                remove.executeUpdate();
            }
            finally
            {
                remove.close();
            }
            PreparedStatement ps = connection.prepareStatement(INSERT_MAPPING);
            try
            {
                ps.setLong(1, IDMapper.getHashCodeAsLong(externalID));
                ps.setString(2, externalID);
                // One id column gets mappedID and the other a fresh UUID. With a null flag,
                // const_internal = mappedID and var_internal = a new UUID.
                ps.setString(3, variable ? new UUID().toString() : mappedID);
                ps.setString(4, variable ? mappedID : new UUID().toString());
                // The test expects a WcmException when mappedID already belongs to another RID.
                // The rollback below then brings back the row deleted above.
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
            // Commits only after both statements have succeeded.
            connection.commit();
        }
        catch (SQLException x)
        {
            log.errorT("forceSingleIDMapping()", "can't map " + externalID + " to " + mappedID + ": " + x.getMessage());
            try
            {
                if (connection != null)
                {
                    // A failed rollback is only logged, so the first SQLException is the one
                    // wrapped and thrown.
                    connection.rollback();
                }
            }
            catch (SQLException y)
            {
                log.errorT("forceSingleIDMapping()", "can't roll back: " + y.getMessage());
            }
            throw new WcmException(x);
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    // Runs after commit and after rollback alike, and returns the connection to
                    // its pool.
                    connection.close();
                }
                catch (SQLException x)
                {
                    log.errorT("forceSingleIDMapping()", "can't close connection: " + x.getMessage());
                }
            }
        }
    }

    /**
     * This overload and all the context overloads below ignore the context.
     */
    public String getConstantID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getConstantID(rid);
    }

    public String[] getConstantIDs(IRidList ridList, IResourceContext rContext) throws WcmException
    {
        return getConstantIDs(ridList);
    }

    public String getCreateConstantID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getCreateConstantID(rid);
    }

    public String[] getCreateConstantIDs(IRidList ridList, IResourceContext rContext) throws WcmException
    {
        return getCreateConstantIDs(ridList);
    }

    public RID getRIDFromConstantID(String actualID, IResourceContext rContext) throws WcmException
    {
        return getRIDFromConstantID(actualID);
    }

    public RID getGuidRIDFromRID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getGuidRIDFromRID(rid);
    }

    public RID getRIDFromGuidRID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getRIDFromGuidRID(rid);
    }

    public String getVariableID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getVariableID(rid);
    }

    public String getCreateVariableID(RID rid, IResourceContext rContext) throws WcmException
    {
        return getCreateVariableID(rid);
    }

    public RID getRIDFromVariableID(String actualID, IResourceContext rContext) throws WcmException
    {
        return getRIDFromVariableID(actualID);
    }

    public String[] getVariableIDs(IRidList ridList, IResourceContext rContext) throws WcmException
    {
        return getVariableIDs(ridList);
    }

    public void removeMultipleIDs(RID rid, IResourceContext rContext) throws WcmException
    {
        removeMultipleIDs(rid);
    }

    public boolean removeSingleID(RID rid, IResourceContext rContext) throws WcmException
    {
        return removeSingleID(rid);
    }

    public void renameMultipleIDs(RID sourceRid, RID destRid, IResourceContext rContext) throws WcmException
    {
        renameMultipleIDs(sourceRid, destRid);
    }

    public boolean renameSingleID(RID sourceRid, RID destRid, IResourceContext rContext) throws WcmException
    {
        return renameSingleID(sourceRid, destRid);
    }
}
