package com.torberel.wcm.util.jdbc.idmapper;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.cache.IClusterCacheArea;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPool;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionWrapper;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uuid.UUID;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * This class manages a mapping between external resource IDs and
 * internal resource IDs. Every external ID is mapped to a constant internal ID
 * and to a variable internal ID, both created by the IDMapper class as UUIDs.
 * A CRC32 hash of the external ID is stored with each mapping and used in the
 * lookups.<br>
 * The data is stored in a table called wcm_id_mapping.
 */
public class IDMapper {

    public static final String IDLIST = "IDMapper.ext_id_const_id_list";
    /**
     * Indexes into the array returned by createIDMapping.
     */
    public static final int CREATE_CONST_INDEX = 0;
    public static final int CREATE_VAR_INDEX = 1;

    /** Name of the ID mapping table */
    private static final String TABLE_NAME = "wcm_id_mapping";
    /**
     * Stores getHashCodeAsLong(external) as BIGINT. Every lookup by external ID filters on this
     * column first.
     */
    private static final String HASH_COL_NAME = "hash";
    /** Name of the column for storing external IDs */
    private static final String EXTERNAL_ID_COL_NAME = "external";
    /** Name of the column for storing internal IDs */
    private static final String CONST_INTERNAL_ID_COL_NAME = "const_internal";
    /**
     * Replaced by a fresh UUID whenever the external ID of the row is renamed.
     */
    private static final String VAR_INTERNAL_ID_COL_NAME = "var_internal";
    private static final int EXTERNAL_CONST_INTERNAL_MAP = 0;
    private static final int EXTERNAL_VAR_INTERNAL_MAP = 1;
    private static final int CONST_INTERNAL_EXTERNAL_MAP = 2;
    private static final int VAR_INTERNAL_EXTERNAL_MAP = 3;
    /** Maximum length of a hash code */
    private static final int HASH_LENGTH = 255;
    /** Maximum length of an external ID */
    private static final int EXTERNAL_ID_LENGTH = 4000;
    /** Maximum length of an internal ID */
    private static final int INTERNAL_ID_LENGTH = 255;
    private static Location s_log = Location.getLocation(IDMapper.class.getName());
    /**
     * Refreshed from s_log.beDebug() only by getMultipleIDMappings, removeMultipleIDMappings,
     * renameMultipleExternalIDs and createIDMapping. The private helpers read the last stored
     * value.
     */
    private static boolean logDebugInfo = false;
    /**
     * Matches the ID itself (exact comparison) and every ID below it (LIKE with "/%" appended).
     * The internal columns are CHAR and come back padded, hence the SQL trims.
     */
    private static final String PS_GET_MULTIPLE_ID_MAPPINGS = "SELECT LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")),LTRIM(RTRIM(" + CONST_INTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " + EXTERNAL_ID_COL_NAME + " = ? OR " + EXTERNAL_ID_COL_NAME + " LIKE ? ESCAPE '!'";
    private static final String PS_REMOVE_MULTIPLE_ID_MAPPINGS1 = "DELETE FROM " + TABLE_NAME + " WHERE " + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?";
    private static final String PS_REMOVE_MULTIPLE_ID_MAPPINGS2 = "DELETE FROM " + TABLE_NAME + " WHERE " + EXTERNAL_ID_COL_NAME + " LIKE ? ESCAPE '!'";
    /**
     * Read through an updatable result set. The column order must match RS_REN_MUL_HSH_CI,
     * RS_REN_MUL_EXT_CI and RS_REN_MUL_VINT_CI.
     */
    private static final String PS_RENAME_MULTIPLE_EXTERNAL_IDS = "SELECT " + HASH_COL_NAME + "," + EXTERNAL_ID_COL_NAME + "," + VAR_INTERNAL_ID_COL_NAME + " FROM " + TABLE_NAME + " WHERE " + EXTERNAL_ID_COL_NAME + " LIKE ?";
    /**
     * There is no column list, so the parameter order must match the column order fixed by
     * checkCreateTable: hash, external, const_internal, var_internal.
     */
    private static final String PS_CREATE_ID_MAPPING = "INSERT INTO " + TABLE_NAME + " VALUES (?,?,?,?)";
    /**
     * The hash narrows the search. The external column is compared as well, because different
     * external IDs can share a CRC32 value.
     */
    private static final String PS_GET_CONST_INTERNAL_ID = "SELECT LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")),LTRIM(RTRIM(" + CONST_INTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?";
    private static final String PS_GET_VAR_INTERNAL_ID = "SELECT LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")),LTRIM(RTRIM(" + VAR_INTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?";
    /**
     * Keyed on const_internal, the primary key, so at most one row changes. The hash must be
     * rewritten together with the external ID, or lookups by the new ID would miss the row.
     */
    private static final String PS_INTERNAL_RENAME_EXTERNAL_ID = "UPDATE " + TABLE_NAME + " SET " + HASH_COL_NAME + " = ?, " +
            EXTERNAL_ID_COL_NAME + " = ?, " + VAR_INTERNAL_ID_COL_NAME + " = ? WHERE " + CONST_INTERNAL_ID_COL_NAME + " = ? ";
    private static final String PS_REMOVE_ID_MAPPING = "DELETE FROM " + TABLE_NAME + " WHERE " + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?";
    private static final String PS_GET_EXTERNAL_ID_BY_VAR = "SELECT LTRIM(RTRIM(" + VAR_INTERNAL_ID_COL_NAME + ")), LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " + VAR_INTERNAL_ID_COL_NAME + " = ? ";
    private static final String PS_GET_EXTERNAL_ID_BY_CONST = "SELECT LTRIM(RTRIM(" + CONST_INTERNAL_ID_COL_NAME + ")), LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " + CONST_INTERNAL_ID_COL_NAME + " = ? ";
    /**
     * The PS_ constants are 1-based JDBC parameter indexes and the RS_ constants are 1-based
     * result column indexes. Each must match the position of the "?" or the select column in the
     * statement named by its prefix.
     */
    private static final int PS_GET_MUL_EXT_CI = 1;
    private static final int PS_GET_MUL_CINT_CI = 2;
    private static final int PS_REM_MUL2_EXT_CI = 1;
    private static final int PS_REM_HSH_CI = 1;
    private static final int PS_REM_EXT_CI = 2;
    private static final int PS_REM_MUL1_HSH_CI = 1;
    private static final int PS_REM_MUL1_EXT_CI = 2;
    private static final int PS_REN_MUL_EXT_CI = 1;
    private static final int RS_REN_MUL_HSH_CI = 1;
    private static final int RS_REN_MUL_EXT_CI = 2;
    private static final int RS_REN_MUL_VINT_CI = 3;
    private static final int PS_CRT_HSH_CI = 1;
    private static final int PS_CRT_EXT_CI = 2;
    private static final int PS_CRT_CINT_CI = 3;
    private static final int PS_CRT_VINT_CI = 4;
    private static final int PS_GETCONST_HSH_CI = 1;
    private static final int PS_GETCONST_EXT_CI = 2;
    private static final int RS_GETCONST_EXT_CI = 1;
    private static final int RS_GETCONST_CINT_CI = 2;
    private static final int PS_GETVAR_HSH_CI = 1;
    private static final int PS_GETVAR_EXT_CI = 2;
    private static final int RS_GETVAR_EXT_CI = 1;
    private static final int RS_GETVAR_VINT_CI = 2;
    private static final int RS_GETDB_INT_CI = 1;
    private static final int RS_GETDB_EXT_CI = 2;
    private static final int PS_GETEXTBYCONST_CINT_CI = 1;
    private static final int RS_GETEXTBYCONST_CINT_CI = 1;
    private static final int RS_GETEXTBYCONST_EXT_CI = 2;
    private static final int PS_GETEXTBYVAR_VINT_CI = 1;
    /**
     * Column 1 of PS_GET_EXTERNAL_ID_BY_VAR, which selects var_internal first.
     */
    private static final int RS_GETEXTBYVAR_CINT_CI = 1;
    private static final int RS_GETEXTBYVAR_EXT_CI = 2;
    private static final int PS_REN_EXT_HSH_CI = 1;
    private static final int PS_REN_EXT_EXT_CI = 2;
    private static final int PS_REN_EXT_VINT_CI = 3;
    private static final int PS_REN_EXT_CINT_CI = 4;
    private static final int LOOKUP_BY_CONST_INT = 1;
    private static final int LOOKUP_BY_VAR_INT = 2;
    /**
     * Entry i is a SELECT with i+1 OR-ed (hash, external) pairs and so 2(i+1) parameters. Example:
     * entry 0 takes 2 parameters, entry 2 takes 6. The column order (internal ID, then external
     * ID) must match RS_GETDB_INT_CI and RS_GETDB_EXT_CI.
     */
    private static final String[] PS_GET_CONST_INTERNAL_IDS_FROM_DB;
    private static final String[] PS_GET_VAR_INTERNAL_IDS_FROM_DB;
    /**
     * Guarded by its own monitor. removeMultipleIDMappings adds entries and JobThread removes and
     * executes them.
     */
    private static ArrayList jobList = new ArrayList();
    private static JobThread jobThread;

    /**
     * One queued deep delete: the pool to use and the external ID whose descendants are removed.
     */
    private static class JobEntry {

        JDBCConnectionPool p;
        String s;

        public JobEntry(JDBCConnectionPool p, String s) {
            this.p = p;
            this.s = s;
        }
    }

    /**
     * Background worker that deletes the mappings below the prefixes queued by
     * removeMultipleIDMappings.
     */
    private static class JobThread extends Thread {

        boolean active = true;

        public JobThread() {
        }

        public void run() {

            ArrayList localList;
            Connection conn;
            PreparedStatement ps;

            synchronized (jobList) {
                jobList.ensureCapacity(128);
                localList = null;
                conn = null;
                ps = null;
            }

            // Runs until terminate() clears active. A batch already taken is finished before the
            // flag is checked again.
            while (active) {
                int count;
                if ((count = jobList.size()) > 0) {
                    synchronized (jobList) {
                        // Jobs are taken under the lock and run outside it, so
                        // removeMultipleIDMappings is not blocked while the deletes run.
                        localList = (ArrayList) jobList.clone();
                        jobList.clear();
                    }
                    for (int i = 0; i < localList.size(); i++) {
                        JobEntry je = (JobEntry) localList.get(i);
                        try {
                            conn = getConnection(je.p);
                            // Each job gets its own connection and transaction, which is committed
                            // or rolled back independently of the other jobs.
                            conn.setAutoCommit(false);
                            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(je.p, conn);
                            long uc = 0;
                            long start = System.currentTimeMillis();
                            SQLException transientError;
                            // Each attempt closes the previous statement and prepares a new one.
                            // The deadlock handler decides from the caught error whether the
                            // attempt is repeated.
                            do {
                                transientError = null;
                                try {
                                    if (ps != null) {
                                        try {
                                            ps.close();
                                        } catch (SQLException ex) {
                                        }
                                    }
                                    ps = conn.prepareStatement(PS_REMOVE_MULTIPLE_ID_MAPPINGS2);
                                    // Deletes only the IDs strictly below the prefix. The entry
                                    // for je.s itself was already removed by
                                    // removeMultipleIDMappings.
                                    ps.setString(PS_REM_MUL2_EXT_CI, escapeLike(je.s) + "/%");
                                    uc = ps.executeUpdate();
                                } catch (SQLException e) {
                                    transientError = e;
                                }
                            } while (deadlockHandler.isTransientDeadlock(transientError));
                            conn.commit();
                            // start is reused here as the elapsed time in milliseconds.
                            start = System.currentTimeMillis() - start;
                            if (s_log.beDebug()) {
                                s_log.debugT("mapper thread: " + uc + " deep entries for prefix [" + je.s + "/%] deleted in " + start + " ms");
                            }
                        } catch (Exception ex) {
                            try {
                                if (conn != null) {
                                    conn.rollback();
                                }
                            } catch (SQLException ex2) {
                                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
                            }
                            s_log.errorT("mapper thread exception - " + LoggingFormatter.extractCallstack(ex));
                        } finally {
                            try {
                                // Cleared so the retry loop of the next job does not close this
                                // statement again.
                                if (ps != null) {
                                    ps.close();
                                    ps = null;
                                }
                                if (conn != null) {
                                    conn.close();
                                }
                            } catch (SQLException e) {
                                s_log.errorT("error closing prepared statement - " + LoggingFormatter.extractCallstack(e));
                            }
                        }
                    }
                } else {
                    try {
                        synchronized (jobList) {
                            // Woken by notify() from removeMultipleIDMappings or by the interrupt
                            // from terminate().
                            if (jobList.isEmpty()) {
                                jobList.wait();
                            }
                        }
                    } catch (InterruptedException ex2) {
                    }
                }
            }
        }
    }

    static {
        // 128 precomputed statements, from 1 up to 128 (hash, external) pairs.
        PS_GET_CONST_INTERNAL_IDS_FROM_DB = new String[128];
        PS_GET_CONST_INTERNAL_IDS_FROM_DB[0] = "SELECT LTRIM(RTRIM(" + CONST_INTERNAL_ID_COL_NAME + ")), LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " +
                "(" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?)";
        for (int i = 1; i < PS_GET_CONST_INTERNAL_IDS_FROM_DB.length; i++) {
            // Each entry adds one more OR-ed pair to the previous one.
            PS_GET_CONST_INTERNAL_IDS_FROM_DB[i] = PS_GET_CONST_INTERNAL_IDS_FROM_DB[i - 1] + " OR (" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?) ";
        }
        PS_GET_VAR_INTERNAL_IDS_FROM_DB = new String[PS_GET_CONST_INTERNAL_IDS_FROM_DB.length];
        PS_GET_VAR_INTERNAL_IDS_FROM_DB[0] = "SELECT LTRIM(RTRIM(" + VAR_INTERNAL_ID_COL_NAME + ")), LTRIM(RTRIM(" + EXTERNAL_ID_COL_NAME + ")) FROM " + TABLE_NAME + " WHERE " +
                "(" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?)";
        for (int i = 1; i < PS_GET_VAR_INTERNAL_IDS_FROM_DB.length; i++) {
            PS_GET_VAR_INTERNAL_IDS_FROM_DB[i] = PS_GET_VAR_INTERNAL_IDS_FROM_DB[i - 1] + " OR (" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?) ";
        }
        // Started when the class loads. As a daemon thread it does not keep the JVM alive.
        jobThread = new JobThread();
        jobThread.setDaemon(true);
        jobThread.start();
    }

    /** This method does nothing. */
    public static void configure(JDBCConnectionPool pool, IClusterCacheArea cacheArea) {
    }

    /**
     * Stops the daemon thread that deletes the nested ID mappings queued by
     * removeMultipleIDMappings().
     */
    public static void terminate() {
        // Entries still waiting in jobList are not processed once run() has returned. jobThread is
        // created only in the static initializer, so the thread does not start again after this.
        jobThread.active = false;
        jobThread.interrupt();
    }

    /**
     * Creates a hash value from the given external ID
     * @param externalID the original external ID
     * @return a long value representing the given ID
     */
    public static long getHashCodeAsLong(String externalID) {
        // Null is rejected. For any other string, the CRC32 of its UTF-8 bytes lies in
        // 0..4294967295, never negative, so it fits the BIGINT hash column.
        if (externalID == null) {
            throw new IllegalArgumentException();
        }
        CRC32 crc = new CRC32();
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            crc.update(externalID.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        return crc.getValue();
    }

    /**
     * Creates a hash value from the given external ID
     * @param externalID the original external ID
     * @return a string representing the given ID
     */
    public static String getHashCode(String externalID) {
        if (externalID == null) {
            throw new IllegalArgumentException();
        }
        CRC32 crc = new CRC32();
        try {
            crc.update(externalID.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // The same number as getHashCodeAsLong, as a decimal string. Example: 4294967295 becomes
        // "4294967295".
        return new Long(crc.getValue()).toString();
    }

    /**
     * Gets the internal ID of a given external ID from the ID mapping table.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID to use
     * @return the internal ID matching the given external ID
     * @throws IDMapperException if any error occurs
     */
    public static String getConstInternalID(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        // Taken before the try block, so a failure here leaves nothing to roll back or close.
        Connection connection = getConnection(pool);
        try {
            // Auto-commit is off so that all attempts and the final commit or rollback form one
            // transaction.
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    result = getConstInternalID(connection, externalID);
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the internal IDs of a list of external IDs from the ID mapping
     * table. The method divides the list into chunks of 100 elements before
     * it processes the elements.
     * @param pool the JDBCConnectionPool to use
     * @param externalIDs the external ID list to use
     * @return an array of internal IDs. Each array field matches the corresponding
     * field in the external ID array list. If an ID isn't found in the database,
     * the corresponding field in the result set contains <code>null</code>.
     * @throws IDMapperException if any error occurs
     */
    public static String[] getConstInternalIDs(JDBCConnectionPool pool, String[] externalIDs) throws IDMapperException {
        return getInternalIDs(pool, externalIDs, LOOKUP_BY_CONST_INT);
    }

    /**
     * Gets the internal IDs of a list of external IDs from the ID mapping
     * table. The method divides the list into chunks of 100 elements before
     * it processes the elements.
     * @param pool the JDBCConnectionPool to use
     * @param externalIDs the external ID list to use
     * @return an array of internal IDs. Each array field matches the corresponding
     * field in the external ID array list. If an ID isn't found in the database,
     * the corresponding field in the result set contains <code>null</code>.
     * @throws IDMapperException if any error occurs
     */
    public static String[] getVarInternalIDs(JDBCConnectionPool pool, String[] externalIDs) throws IDMapperException {
        return getInternalIDs(pool, externalIDs, LOOKUP_BY_VAR_INT);
    }

    /**
     * lookup selects the returned column: LOOKUP_BY_CONST_INT or LOOKUP_BY_VAR_INT. Any other
     * value makes getInternalIDsFromDB throw IDMapperException.
     */
    static String[] getInternalIDs(JDBCConnectionPool pool, String[] externalIDs, int lookup) throws IDMapperException {
        if (pool == null || externalIDs == null) {
            throw new IllegalArgumentException();
        }
        // An empty list returns at once without taking a connection.
        if (externalIDs.length == 0) {
            return new String[0];
        }
        String[] localResult = null;
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    localResult = getInternalIDs(connection, externalIDs, lookup);
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
        // Same length as externalIDs. Positions with no mapping hold null.
        return localResult;
    }

    /**
     * This method gets an internal const ID for a given external ID. If
     * none exists in the database, it creates new UUIDs and stores them
     * together with a hash value of the external ID as a new mapping.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID to use
     * @return an internal const ID map string. If the ID isn't found in the
     * database, this method creates a new entry in the ID mapping table.
     * @throws IDMapperException if any error occurs
     */
    public static synchronized String getCreateConstInternalID(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        // The lock on IDMapper.class stops two threads of this JVM from both missing the lookup
        // and inserting two mappings for the same ID. The same lock is held by every synchronized
        // static method of this class. It does not exclude other processes using the same table.
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    // Lookup and insert run in one transaction, so the returned ID is committed
                    // together with its new row.
                    String constInternalID = getConstInternalID(connection, externalID);
                    if (constInternalID != null) {
                        result = constInternalID;
                    } else {
                        result = createIDMapping(connection, externalID)[CREATE_CONST_INDEX];
                    }
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback errort - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the internal var ID of a given external ID from the ID mapping table.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID to use
     * @return the internal ID matching the given external ID
     * @throws IDMapperException if any error occurs
     */
    public static String getVarInternalID(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    result = getVarInternalID(connection, externalID);
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * This method gets an internal var ID for a given external ID. If
     * none exists in the database, it creates new UUIDs and stores them
     * together with a hash value of the external ID as a new mapping.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID to use
     * @return an internal var ID map string. If the ID isn't found in the
     * database, this method creates a new entry in the ID mapping table.
     * @throws IDMapperException if any error occurs
     */
    public static synchronized String getCreateVarInternalID(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    String varInternalID = getVarInternalID(connection, externalID);
                    if (varInternalID != null) {
                        result = varInternalID;
                    } else {
                        result = createIDMapping(connection, externalID)[CREATE_VAR_INDEX];
                    }
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the external ID of a given internal ID from the ID mapping table.
     * @param pool the JDBCConnectionPool to use
     * @param constInternalID the internal ID to use
     * @return the external ID matching the given internal ID or
     * <code>null</code> if no value was found
     * @throws IDMapperException if any error occurs
     */
    public static String getExternalIDFromConst(JDBCConnectionPool pool, String constInternalID) throws IDMapperException {
        if (pool == null || constInternalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    result = getExternalIDByConst(connection, constInternalID);
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the external ID of a given internal ID from the ID mapping table.
     * @param pool the JDBCConnectionPool to use
     * @param varInternalID the internal ID to use
     * @return the external ID matching the given internal ID or
     * <code>null</code> if no value was found
     * @throws IDMapperException if any error occurs
     */
    public static String getExternalIDFromVar(JDBCConnectionPool pool, String varInternalID) throws IDMapperException {
        if (pool == null || varInternalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            String result = null;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    result = getExternalIDByVar(connection, varInternalID);
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Removes a single external ID from the ID mapping table. If the
     * corresponding record can't be found, the method does nothing.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID to use
     * @return <code>true</code> if there was a corresponding record otherwise
     * <code>false</code>
     * @throws IDMapperException if any error occurs
     */
    public static synchronized boolean removeIDMapping(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        PreparedStatement ps = null;
        try {
            connection.setAutoCommit(false);
            boolean found = false;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            SQLException transientError;
            do {
                transientError = null;
                try {
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (SQLException e) {
                        }
                    }
                    ps = connection.prepareStatement(PS_REMOVE_ID_MAPPING);
                    ps.setLong(PS_REM_HSH_CI, getHashCodeAsLong(externalID));
                    ps.setString(PS_REM_EXT_CI, externalID);
                    // True if at least one row was deleted.
                    found = ps.executeUpdate() > 0;
                } catch (SQLException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return found;
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw new IDMapperException(ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Returns the mappings of the given external ID and of all external IDs
     * below it (those starting with the given ID followed by "/").
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID which causes all related external IDs
     * to be used.
     * @return a map of string values with external IDs mapped to the const internal IDs
     * @throws IDMapperException if an error occurs
     */
    public static Map getMultipleIDMappings(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        // The assignment also refreshes logDebugInfo, which the private helpers below check.
        if (logDebugInfo = s_log.beDebug()) {
            s_log.debugT("[" + pool.getId() + "] getMultipleIDMappings ( " + externalID + "*)");
        }
        Connection connection = getConnection(pool);
        try {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                connection.setAutoCommit(false);
                Map mappings = null;
                IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
                SQLException transientError;
                do {
                    transientError = null;
                    try {
                        if (ps != null) {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (SQLException e) {
                                }
                                rs = null;
                            }
                            try {
                                ps.close();
                            } catch (SQLException e) {
                            }
                            // On a repeated attempt, results from the failed attempt are discarded
                            // and a fresh map is built.
                            if (mappings != null) {
                                mappings.clear();
                            }
                        }
                        mappings = new HashMap();
                        ps = connection.prepareStatement(PS_GET_MULTIPLE_ID_MAPPINGS, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ps.setString(PS_GET_MUL_EXT_CI, externalID);
                        ps.setString(PS_GET_MUL_CINT_CI, escapeLike(externalID) + "/%");
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            // Keys are trimmed external IDs and values are trimmed const internal
                            // IDs. A duplicate key keeps the last row read.
                            mappings.put(rs.getString(1).trim(), rs.getString(2).trim());
                        }
                    } catch (SQLException e) {
                        transientError = e;
                    }
                } while (deadlockHandler.isTransientDeadlock(transientError));
                connection.commit();
                return mappings;
            } catch (SQLException ex) {
                // Wrapped so the outer catch rolls the transaction back.
                throw new IDMapperException(ex);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException e) {
                    s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
                }
            }
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Removes the mapping of the given external ID and all mappings below it.
     * The given external ID itself is removed immediately; the deletion of
     * the external IDs below it is queued as a job for the background thread.
     * @param pool the JDBCConnectionPool to use
     * @param externalID the external ID that should be used for the deletion.
     * @throws IDMapperException if an error occurs
     */
    public static void removeMultipleIDMappings(JDBCConnectionPool pool, String externalID) throws IDMapperException {
        if (pool == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        if (logDebugInfo = s_log.beDebug()) {
            s_log.debugT("[" + pool.getId() + "] removeMultipleIDMappings(id " + externalID + ")");
        }
        Connection connection = getConnection(pool);
        PreparedStatement ps = null;
        try {
            connection.setAutoCommit(false);
            int uc = 0;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            SQLException transientError;
            do {
                transientError = null;
                try {
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (SQLException e) {
                        }
                    }
                    // Only the exact mapping is deleted here. Its descendants are deleted by
                    // JobThread.
                    ps = connection.prepareStatement(PS_REMOVE_MULTIPLE_ID_MAPPINGS1);
                    ps.setLong(PS_REM_MUL1_HSH_CI, getHashCodeAsLong(externalID));
                    ps.setString(PS_REM_MUL1_EXT_CI, externalID);
                    uc = ps.executeUpdate();
                } catch (SQLException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            // The job is queued only after the exact delete has committed. The deep delete runs
            // later in its own transaction, so entries below externalID stay visible until the job
            // thread has processed it.
            connection.commit();
            synchronized (jobList) {
                jobList.add(new JobEntry(pool, externalID));
                jobList.notify();
            }
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw new IDMapperException(ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Renames a single external ID to another value. If the corresponding
     * record can't be found, the method does nothing.
     * @param pool the JDBCConnectionPool to use
     * @param fromExternalID the old external ID
     * @param toExternalID the new external ID
     * @return <code>true</code> if there was a corresponding record otherwise
     * <code>false</code>
     * @throws IDMapperException if any error occurs
     */
    public static synchronized boolean renameSingleExternalID(JDBCConnectionPool pool, String fromExternalID, String toExternalID) throws IDMapperException {
        if (pool == null || fromExternalID == null || toExternalID == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        try {
            connection.setAutoCommit(false);
            boolean result = false;
            IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
            IDMapperException transientError;
            do {
                transientError = null;
                try {
                    // Resolves the row by its const ID, then updates that row by primary key. If
                    // fromExternalID has no mapping, the result stays false.
                    String constIntID = getConstInternalID(connection, fromExternalID);
                    if (constIntID != null) {
                        result = internalRenameExternalID(connection, constIntID, toExternalID);
                    }
                } catch (IDMapperException e) {
                    transientError = e;
                }
            } while (deadlockHandler.isTransientDeadlock(transientError));
            connection.commit();
            return result;
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Renames multiple external IDs to another value. fromId itself and every external ID
     * below it (starting with fromId and "/") get this prefix replaced by toId. For example if you issue
     * <code>renameMultipleExternalIDs(p, "file", "newFile");</code> these
     * replacements happen:<br>
     * <pre>file => newFile
     * file/test1 => newFile/test1
     * </pre>
     *
     * @param pool the JDBCConnectionPool to use
     * @param fromExternalID the old external ID
     * @param toExternalID the new external ID
     * @throws IDMapperException if any error occurs
     */
    public static synchronized void renameMultipleExternalIDs(JDBCConnectionPool pool, String fromExternalID, String toExternalID) throws IDMapperException {
        renameMultipleExternalIDs(pool, fromExternalID, toExternalID, null);
    }

    /**
     * Renames multiple external IDs to another value. fromId itself and every external ID
     * below it (starting with fromId and "/") get this prefix replaced by toId. For example if you issue
     * <code>renameMultipleExternalIDs(p, "file", "newFile");</code> these
     * replacements happen:<br>
     * <pre>file => newFile
     * file/test1 => newFile/test1
     * </pre>
     *
     * @param pool the JDBCConnectionPool to use
     * @param fromExternalID the old external ID
     * @param toExternalID the new external ID
     * @param callback a callback function that is called, every time if a single id is renamed
     * @throws IDMapperException if any error occurs
     */
    public static synchronized void renameMultipleExternalIDs(JDBCConnectionPool pool, String fromExternalID, String toExternalID, IDMapperRenameCallback callback) throws IDMapperException {
        if (pool == null || fromExternalID == null || toExternalID == null) {
            throw new IllegalArgumentException();
        }
        if (logDebugInfo = s_log.beDebug()) {
            s_log.debugT("[" + pool.getId() + "] renameMultipleExternalIDs(from " + fromExternalID + ", to " + toExternalID + ")");
        }
        // The IDs below fromExternalID start with it and "/".
        String belowFrom = fromExternalID.endsWith("/") ? fromExternalID : fromExternalID + "/";
        Connection connection = getConnection(pool);
        try {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                connection.setAutoCommit(false);
                IDDeadlockHandler deadlockHandler = new IDDeadlockHandler(pool, connection);
                SQLException transientError;
                do {
                    transientError = null;
                    try {
                        if (ps != null) {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (SQLException e) {
                                }
                                rs = null;
                            }
                            try {
                                ps.close();
                            } catch (SQLException e) {
                            }
                        }
                        // Rows are changed through updateLong/updateString/updateRow, so the
                        // statement must be opened CONCUR_UPDATABLE.
                        ps = connection.prepareStatement(PS_RENAME_MULTIPLE_EXTERNAL_IDS, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                        ps.setString(PS_REN_MUL_EXT_CI, fromExternalID + "%");
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            String currentExternalID = rs.getString(RS_REN_MUL_EXT_CI).trim();
                            // The prefix test is repeated in Java on the trimmed value. Only the
                            // row of fromExternalID itself and the rows below it ("/" follows the
                            // prefix) are rewritten, not siblings such as "fileX" for "file".
                            if (currentExternalID.equals(fromExternalID) || currentExternalID.startsWith(belowFrom)) {
                                String newExtID;
                                // Example from the method comment: with from "file" and to
                                // "newFile", "file/test1" becomes "newFile/test1" and "file"
                                // becomes "newFile".
                                if (currentExternalID.length() > fromExternalID.length()) {
                                    newExtID = toExternalID + currentExternalID.substring(fromExternalID.length());
                                } else {
                                    newExtID = toExternalID;
                                }
                                // The hash is recomputed so hash-based lookups find the row under
                                // its new ID. The var internal ID gets a fresh UUID, while the
                                // const internal ID, the primary key, is kept.
                                rs.updateLong(RS_REN_MUL_HSH_CI, getHashCodeAsLong(newExtID));
                                rs.updateString(RS_REN_MUL_EXT_CI, newExtID);
                                rs.updateString(RS_REN_MUL_VINT_CI, new UUID().toString());
                                rs.updateRow();
                                if (callback != null) {
                                    // The callback runs before the commit, so it can see renames
                                    // that are later rolled back.
                                    callback.rename(currentExternalID, newExtID);
                                }
                            }
                        }
                    } catch (SQLException e) {
                        transientError = e;
                    }
                } while (deadlockHandler.isTransientDeadlock(transientError));
                connection.commit();
            } catch (SQLException ex) {
                throw new IDMapperException(ex);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException e) {
                    s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
                }
            }
        } catch (IDMapperException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex2));
            }
            throw ex;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Checks if there is a wcm_id_mapping table available in the given database.
     * If there isn't one, this method creates a new table.
     * @param pool the JDBCConnectionPool to use
     * @throws IDMapperException if any error occurs
     */
    public static synchronized void checkCreateTable(JDBCConnectionPool pool) throws IDMapperException {
        if (pool == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        Statement s = null;
        try {
            connection.setAutoCommit(false);
            // checkTable also returns false when the metadata lookup fails. In that case CREATE
            // TABLE is still attempted, and if the table exists, the resulting error is wrapped in
            // IDMapperException.
            if (!checkTable(connection, TABLE_NAME)) {
                // Builds, for example, "CREATE TABLE wcm_id_mapping (hash BIGINT ,external
                // NVARCHAR(4000),const_internal CHAR(255) NOT NULL,var_internal CHAR(255) NOT
                // NULL,PRIMARY KEY (const_internal))". The internal ID columns are fixed-length
                // CHAR, so stored values come back space-padded; this is why the SELECTs apply
                // LTRIM(RTRIM(...)).
                String sql = "CREATE TABLE " + TABLE_NAME + " (";
                sql += sqlLongCol(HASH_COL_NAME);
                sql += ",";
                sql += sqlLongStrCol(EXTERNAL_ID_COL_NAME, EXTERNAL_ID_LENGTH);
                sql += ",";
                sql += sqlStr255Col(CONST_INTERNAL_ID_COL_NAME, INTERNAL_ID_LENGTH);
                sql += ",";
                sql += sqlStr255Col(VAR_INTERNAL_ID_COL_NAME, INTERNAL_ID_LENGTH);
                sql += ",";
                sql += "PRIMARY KEY (" + CONST_INTERNAL_ID_COL_NAME + "))";
                s = connection.createStatement();
                s.execute(sql);
            }
            connection.commit();
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * This method attempts to drop the table associated with the IDMapper class.
     *
     * @param pool the connection pool to use
     * @throws IDMapperException if an error occurs
     */
    public static void deleteTable(JDBCConnectionPool pool) throws IDMapperException {
        if (pool == null) {
            throw new IllegalArgumentException();
        }
        Connection connection = getConnection(pool);
        Statement s = null;
        try {
            connection.setAutoCommit(false);
            String sql = "DROP TABLE " + TABLE_NAME;
            s = connection.createStatement();
            s.execute(sql);
            connection.commit();
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                s_log.errorT("rollback error - " + LoggingFormatter.extractCallstack(ex));
            }
            throw new IDMapperException(e);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
                connection.close();
            } catch (SQLException e) {
                s_log.errorT("error closing connection - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Creates a new ID mapping with new internal IDs for the given external ID.
     * @param connection the database connection to use
     * @param externalID the external ID to use
     * @return the new const internal ID (at CREATE_CONST_INDEX) and the new
     * var internal ID (at CREATE_VAR_INDEX) for the given external ID.
     * @throws IDMapperException if an error occurs
     */
    public static String[] createIDMapping(Connection connection, String externalID) throws IDMapperException {
        // Uses the caller's connection and never commits; the caller owns the transaction. No
        // check for an existing mapping is made, so each call inserts a new row with two new
        // UUIDs.
        if (connection == null || externalID == null) {
            throw new IllegalArgumentException();
        }
        if (logDebugInfo = s_log.beDebug()) {
            s_log.debugT("[" + getPoolID(connection) + "] createIDMapping(id " + externalID + ")");
        }
        String[] result = new String[2];
        result[CREATE_CONST_INDEX] = new UUID().toString();
        result[CREATE_VAR_INDEX] = new UUID().toString();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(PS_CREATE_ID_MAPPING);
            ps.setLong(PS_CRT_HSH_CI, getHashCodeAsLong(externalID));
            ps.setString(PS_CRT_EXT_CI, externalID);
            ps.setString(PS_CRT_CINT_CI, result[CREATE_CONST_INDEX]);
            ps.setString(PS_CRT_VINT_CI, result[CREATE_VAR_INDEX]);
            // A zero update count is reported as an error rather than returning IDs that were
            // never stored.
            if (ps.executeUpdate() <= 0) {
                throw new IDMapperException("can't create new ID mapping");
            } else {
                return result;
            }
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Returns a const internal ID for a given external ID.
     * @param connection the database connection to use
     * @param externalID the external ID to use
     * @return an internal ID map string
     * @throws IDMapperException if an error occurs
     */
    private static String getConstInternalID(Connection connection, String externalID) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] getConstInternalID(extid " + externalID + ", intidcol " + CONST_INTERNAL_ID_COL_NAME + ")");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(PS_GET_CONST_INTERNAL_ID);
            ps.setLong(PS_GETCONST_HSH_CI, getHashCodeAsLong(externalID));
            ps.setString(PS_GETCONST_EXT_CI, externalID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The row is compared again in Java, and the first exact match wins. If no row
                // matches, null is returned.
                if (rs.getString(RS_GETCONST_EXT_CI).equals(externalID)) {
                    return rs.getString(RS_GETCONST_CINT_CI);
                }
            }
            return null;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Returns a variable internal ID for a given external ID.
     * @param connection the database connection to use
     * @param externalID the external ID to use
     * @return an internal ID map string
     * @throws IDMapperException if an error occurs
     */
    private static String getVarInternalID(Connection connection, String externalID) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] getVarInternalID(extid " + externalID + ", intidcol " + VAR_INTERNAL_ID_COL_NAME + ")");
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(PS_GET_VAR_INTERNAL_ID);
            ps.setLong(PS_GETVAR_HSH_CI, getHashCodeAsLong(externalID));
            ps.setString(PS_GETVAR_EXT_CI, externalID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The row is compared again in Java, and the first exact match wins. If no row
                // matches, null is returned.
                if (rs.getString(RS_GETVAR_EXT_CI).equals(externalID)) {
                    return rs.getString(RS_GETVAR_VINT_CI);
                }
            }
            return null;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Returns an array of internal IDs for the given external ID array list.
     * Lists longer than 100 entries are looked up in chunks of 100.
     * @param connection the database connection to use
     * @param externalIDs the external ID list to use
     * @param lookup the internal ID column to look up: LOOKUP_BY_CONST_INT
     * or LOOKUP_BY_VAR_INT
     * @return an array of internal IDs. This array has the same length of the
     * external ID array list and the array fields match to each other. If no
     * internal ID for a given external ID was found, a null value is inserted
     * into the internal ID list.
     * @throws IDMapperException if an error occurs
     */
    private static String[] getInternalIDs(Connection connection, String[] externalIDs, int lookup) throws IDMapperException {
        if (logDebugInfo) {
            String internalIDColName;
            if (lookup == LOOKUP_BY_CONST_INT) {
                internalIDColName = CONST_INTERNAL_ID_COL_NAME;
            } else if (lookup == LOOKUP_BY_VAR_INT) {
                internalIDColName = VAR_INTERNAL_ID_COL_NAME;
            } else {
                internalIDColName = "???";
            }
            s_log.debugT("[" + getPoolID(connection) + "] getInternalIDs(..., intidcol " + internalIDColName + ")");
        }
        // Lists of more than MAX_IDS_PER_QUERY are split into chunks. Example: 250 IDs give chunks
        // of 100, 100 and 50, and the results are copied back at the same offsets.
        if (externalIDs.length == 0) {
            return new String[0];
        } else if (externalIDs.length > MAX_IDS_PER_QUERY) {
            String[] result = new String[externalIDs.length];
            // Reused for every full chunk of MAX_IDS_PER_QUERY entries.
            String[] externalTakeIDs = new String[MAX_IDS_PER_QUERY];
            for (int i = 0; i < externalIDs.length; i += MAX_IDS_PER_QUERY) {
                int takeCount = Math.min((externalIDs.length - i), MAX_IDS_PER_QUERY);
                // getInternalIDsFromDB sizes its query from the array length, so a shorter final
                // chunk needs an array of exactly takeCount entries. Full chunks reuse the buffer,
                // which works because each call returns a new result array.
                if (takeCount != MAX_IDS_PER_QUERY) {
                    externalTakeIDs = new String[takeCount];
                }
                for (int k = 0; k < takeCount; k++) {
                    externalTakeIDs[k] = externalIDs[i + k];
                }
                String[] internalIDs = getInternalIDsFromDB(connection, externalTakeIDs, lookup);
                for (int k = 0; k < takeCount; k++) {
                    result[i + k] = internalIDs[k];
                }
            }
            return result;
        } else {
            return getInternalIDsFromDB(connection, externalIDs, lookup);
        }
    }

    /**
     * Looks up the internal IDs for the given external IDs with a single query.
     *
     * @param connection the DB connection to use
     * @param extIDs the external IDs list to lookup
     * @param lookup the internal ID column to lookup
     * @return the internal IDs for the given external IDs list
     * @throws IDMapperException if an error occurs
     */
    private static String[] getInternalIDsFromDB(Connection connection, String[] extIDs, int lookup) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] getInternalIDsFromDB (...)");
        }
        if (extIDs.length == 0) {
            return new String[0];
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int i;
            String sql;
            if (lookup == LOOKUP_BY_CONST_INT) {
                // The precomputed statement with min(128, n) pairs is used. Only for more than 128
                // IDs does the loop below append pairs at run time. Example: 130 IDs take entry
                // 127 (128 pairs) plus 2 appended pairs, 260 parameters in all. Chunks from
                // getInternalIDs hold at most 100 IDs, so they never reach the loop.
                i = Math.min(PS_GET_CONST_INTERNAL_IDS_FROM_DB.length, extIDs.length);
                sql = PS_GET_CONST_INTERNAL_IDS_FROM_DB[i - 1];
                for (i = PS_GET_CONST_INTERNAL_IDS_FROM_DB.length; i < extIDs.length; i++) {
                    sql += " OR (" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?) ";
                }
            } else if (lookup == LOOKUP_BY_VAR_INT) {
                i = Math.min(PS_GET_VAR_INTERNAL_IDS_FROM_DB.length, extIDs.length);
                sql = PS_GET_VAR_INTERNAL_IDS_FROM_DB[i - 1];
                for (i = PS_GET_VAR_INTERNAL_IDS_FROM_DB.length; i < extIDs.length; i++) {
                    sql += " OR (" + HASH_COL_NAME + " = ? AND " + EXTERNAL_ID_COL_NAME + " = ?) ";
                }
            } else {
                throw new IDMapperException("unknown internal column name");
            }
            ps = connection.prepareStatement(sql);
            for (i = 0; i < extIDs.length; i++) {
                // Pair i uses parameter 2i+1 for the hash and 2i+2 for the external ID, matching
                // the pair order in the generated WHERE clause. Example: i = 3 binds parameters 7
                // and 8.
                int j = i << 1;
                ps.setLong(j + 1, getHashCodeAsLong(extIDs[i]));
                ps.setString(j + 2, extIDs[i]);
            }
            rs = ps.executeQuery();
            String[] result = new String[extIDs.length];
            int startndx = 0;
            // Each row fills every still-empty slot whose external ID is
            // equal. startndx skips the leading run of filled slots, so later rows do not rescan
            // them. Example: with slots 0 and 1 filled, the next row is compared from slot 2 on.
            // Rows that match no slot are ignored, and slots that no row matched stay null.
            while (rs.next()) {
                String s = rs.getString(RS_GETDB_EXT_CI);
                for (i = startndx; i < extIDs.length; i++) {
                    if (result[i] == null) {
                        if (s.equals(extIDs[i])) {
                            result[i] = rs.getString(RS_GETDB_INT_CI);
                            if (startndx == i) {
                                startndx++;
                            }
                        }
                    } else {
                        if (startndx == i) {
                            startndx++;
                        }
                    }
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the external ID of a given internal ID from the ID mapping table.
     * @param connection the database connection to use
     * @param internalID the internal ID to use
     * @return the external ID matching the given internal ID or
     * <code>null</code> if no value was found
     */
    private static String getExternalIDByConst(Connection connection, String internalID) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] getExternalIDByConst (intid " + internalID + ", intidcol " + CONST_INTERNAL_ID_COL_NAME + ")");
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(PS_GET_EXTERNAL_ID_BY_CONST);
            ps.setString(PS_GETEXTBYCONST_CINT_CI, internalID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The first row whose const ID equals the argument wins. If no row matches, null
                // is returned.
                if (rs.getString(RS_GETEXTBYCONST_CINT_CI).equals(internalID)) {
                    return rs.getString(RS_GETEXTBYCONST_EXT_CI);
                }
            }
            return null;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Gets the external ID of a given internal ID from the ID mapping table.
     * @param connection the database connection to use
     * @param internalID the internal ID to use
     * @return the external ID matching the given internal ID or
     * <code>null</code> if no value was found
     */
    private static String getExternalIDByVar(Connection connection, String internalID) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] getExternalIDByVar (intid " + internalID + ", intidcol " + VAR_INTERNAL_ID_COL_NAME + ")");
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(PS_GET_EXTERNAL_ID_BY_VAR);
            ps.setString(PS_GETEXTBYVAR_VINT_CI, internalID);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The first row whose var ID equals the argument wins. If no row matches, null is
                // returned.
                if (rs.getString(RS_GETEXTBYVAR_CINT_CI).equals(internalID)) {
                    return rs.getString(RS_GETEXTBYVAR_EXT_CI);
                }
            }
            return null;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    /**
     * Converts pool failures into IDMapperException, so callers declare only that exception.
     */
    private static Connection getConnection(JDBCConnectionPool pool) throws IDMapperException {
        try {
            return pool.getConnection();
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        }
    }

    /**
     * Gets a single long SQL column string.
     * @param name the column name
     */
    private static String sqlLongCol(String name) {
        return name + " BIGINT ";
    }

    /**
     * Gets a single long string SQL column string.
     * @param name the column name
     */
    private static String sqlLongStrCol(String name, int maxLength) {
        return name + " NVARCHAR(" + maxLength + ")";
    }

    /**
     * Gets a single BLOB SQL column string.
     *
     * @param name the column name
     * @return the SQL string
     */
    private static String sqlLongStrCol_MYSQL(String name) {
        return name + " BLOB";
    }

    /**
     * Gets a single fixed length character SQL column string.
     * @param name the column name
     */
    private static String sqlStr255Col(String name, int maxLength) {
        return name + " CHAR(" + maxLength + ") NOT NULL";
    }

    /**
     * Checks if a given table is available.
     */
    private static boolean checkTable(Connection con, String table) {
        try {
            // Null catalog and schema match any. The table counts as present if at least one
            // metadata row comes back, and any exception yields false.
            ResultSet rs = con.getMetaData().getTables(null, null, table, null);
            try {
                return rs.next();
            } finally {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renames the external ID of a given constant internal ID and assigns a
     * new variable internal ID. Returns <code>true</code> if there was an
     * entry whose external ID has been renamed, otherwise <code>false</code>.
     */
    private static boolean internalRenameExternalID(Connection connection, String constInternalID, String toExternalID) throws IDMapperException {
        if (logDebugInfo) {
            s_log.debugT("[" + getPoolID(connection) + "] internalRenameExternalID(constid " + constInternalID + ", toextid " + toExternalID + ")");
        }
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(PS_INTERNAL_RENAME_EXTERNAL_ID);
            ps.setLong(PS_REN_EXT_HSH_CI, getHashCodeAsLong(toExternalID));
            ps.setString(PS_REN_EXT_EXT_CI, toExternalID);
            // Each rename gives the row a new var internal ID. The const internal ID stays
            // unchanged.
            ps.setString(PS_REN_EXT_VINT_CI, new UUID().toString());
            ps.setString(PS_REN_EXT_CINT_CI, constInternalID);
            // True if at least one row was updated.
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new IDMapperException(ex);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                s_log.errorT("error closing result set - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    private static String escapeLike(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '!' || c == '%' || c == '_') {
                sb.append('!');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Used only in debug output. Connections that are not a JDBCConnectionWrapper are shown as
     * "?".
     */
    private static String getPoolID(Connection connection) {
        if (connection instanceof JDBCConnectionWrapper) {
            return ((JDBCConnectionWrapper) connection).getPool().getId();
        } else {
            return "?";
        }
    }

    /**
     * Kept below the 128 precomputed statements, so every chunk uses a stored query string. A full
     * chunk binds 200 parameters.
     */
    private static final int MAX_IDS_PER_QUERY = 100;
}
