/*
 * Keeps a process-wide registry of named JDBC connection pools, keyed by id. The first getInstance
 * call prepares the pool configuration in initConfig. The constructor then reads every
 * configurable under /cm/utilities/connection_pools and builds one JDBCConnectionPool for each
 * valid entry. Credentials come either from the entry itself or, when mapuser is set, from
 * user-management mapping data gathered through the nested BackendConnection. Callers look pools
 * up by id, add pools with createPool, or release them, all through synchronized methods on the
 * single instance; the map holding the pools is a static field that each new instance replaces.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.ILockable;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class JDBCConnectionPoolManager {
    /**
     * The four driver class names listed here are the only ones createPool accepts; any other name
     * makes it throw.
     */
    private static final String DRIVER_DATADIRECT_BRANDED_MSSQL = "com.sap.portals.jdbc.sqlserver.SQLServerDriver";
    private static final String DRIVER_DATADIRECT_BRANDED_ORACLE = "com.sap.portals.jdbc.oracle.OracleDriver";
    private static final String DRIVER_DATADIRECT_MSSQL = "com.merant.datadirect.jdbc.sqlserver.SQLServerDriver";
    private static final String DRIVER_DATADIRECT_ORACLE = "com.merant.datadirect.jdbc.oracle.OracleDriver";
    /**
     * The logging location is built from this class, looked up by name and cached in
     * jdbcConnectionPoolManagerClass. That field has no initializer of its own, so the value
     * stored here during static initialization is kept.
     */
    private static Location log = Location.getLocation((JDBCConnectionPoolManager.jdbcConnectionPoolManagerClass == null) ? (JDBCConnectionPoolManager.jdbcConnectionPoolManagerClass = classForName("com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPoolManager")) : JDBCConnectionPoolManager.jdbcConnectionPoolManagerClass);
    /**
     * Property keys of a pool configurable; initFromConfig reads the same names as literal
     * strings, so a renamed key must be changed in both places.
     */
    private static final String CONFIG_DB_DRIVER = "driver";
    private static final String CONFIG_DB_USER = "user";
    private static final String CONFIG_DB_PASS = "pass";
    private static final String CONFIG_DB_URL = "url";
    private static final String CONFIG_MIN = "min";
    private static final String CONFIG_MAX = "max";
    private static final String CONFIG_TIMEOUT = "timeout";
    private static final String CONFIG_AUTO_COMMIT = "default-autocommit";
    private static final String CONFIG_ISOLATIONLEVEL = "default-isolationlevel";
    private static final String CONFIG_CACHE_CSTM = "enable-stm-caching";
    private static final String CONFIG_DRIVER_DEFAULT_ISO = "driver_default";
    private static final String CONFIG_MAPUSER = "mapuser";
    private static final String CONFIG_SYSTEM = "system_id";
    /**
     * Accepted values of default-isolationlevel; initFromConfig maps each one to a JDBC isolation
     * constant.
     */
    private static final String TIL_NONE = "none";
    private static final String TIL_READ_COMMITED = "read_commited";
    private static final String TIL_READ_UNCOMMITED = "read_uncommited";
    private static final String TIL_REPEATABLE_READ = "repeatable_read";
    private static final String TIL_SERIALIZABLE = "serializable";
    /**
     * Fallbacks that initFromConfig applies when min, max, timeout, default-autocommit or
     * enable-stm-caching is absent or empty.
     */
    private static final int DEFAULT_MIN = 10;
    private static final int DEFAULT_MAX = 50;
    private static final int DEFAULT_TIMEOUT = 15;
    private static final boolean DEFAULT_AUTO_COMMIT = true;
    private static final int DEFAULT_ISOLATIONLEVEL = 0;
    private static final boolean DEFAULT_CACHE_CSTM = false;

    /**
     * Private so that instances come only from getInstance, which has already run initConfig.
     * Assigning poolMap here discards any pools held by an earlier instance's map.
     */
    private JDBCConnectionPoolManager()
    {
        poolMap = new HashMap();
        initFromConfig();
    }

    /**
     * Returns the pool manager, creating it on first use.
     *
     * @return a <code>JDBCConnectionPoolManager</code> value
     */
    public static synchronized JDBCConnectionPoolManager getInstance()
    {
        // On the first call, or the first call after resetInstance, the configuration is prepared
        // and then read. If initConfig throws, instance stays null and the next call tries again.
        if(instance == null)
        {
            // This must run before the constructor, because it rewrites the default pool
            // configurables that initFromConfig reads next.
            initConfig();
            instance = new JDBCConnectionPoolManager();
        }
        return instance;
    }

    /**
     * Method getPool
     *
     * @param id @return Instance of logical pool by it's id
     */
    public synchronized JDBCConnectionPool getPool(String id)
    {
        // Returns null for an unknown id; the pool object is returned as is.
        return (JDBCConnectionPool)poolMap.get(id);
    }

    /**
     * Delete all the pools and free their resources
     */
    public synchronized void releaseAll()
    {
        // Pools are released but stay in the map, so getPool and getPoolIds still return them
        // afterwards.
        for(Iterator it = poolMap.values().iterator(); it.hasNext();)
        {
            JDBCConnectionPool p = (JDBCConnectionPool)it.next();
            p.release();
        }
    }

    /**
     * Reset the instance of the pool manager
     */
    public synchronized void resetInstance()
    {
        // Holding the class lock as well keeps a concurrent getInstance from seeing a half-reset
        // state. The lock order is this instance first, then the class.
        synchronized(JDBCConnectionPoolManager.class)
        {
            // release all pools
            releaseAll();
            // The next getInstance builds a new manager, which reruns initConfig and replaces
            // poolMap with a fresh map.
            instance = null;
        }
    }

    /**
     * Creates a new database connection pool.
     *
     * @param id the name of the pool
     * @param dbDriver the JDBC driver (full class name)
     * @param dbUrl the database JDBC connection URL
     * @param dbUser the database connection user
     * @param dbPass the database connection password
     * @param initConns the number of initial connections
     * @param maxConns the number of maximal connections
     * @param timeOut connection pool timeout
     * @param defaultTransactionIsolation isolation level
     * @param defaultAutoCommit false for no auto commit
     * @param cacheCallableStatements cashing callable statements
     * @return the new connection pool
     * @exception WcmException if the driver is not supported or the pool already exists
     */
    public synchronized JDBCConnectionPool createPool(String id, String dbDriver, String dbUrl, String dbUser, String dbPass, int initConns, int maxConns, int timeOut, int defaultTransactionIsolation, boolean defaultAutoCommit, boolean cacheCallableStatements)
        throws WcmException
    {
        // A null dbDriver throws NullPointerException here before any other check. The name must
        // match one of the four constants exactly.
        if(!dbDriver.equals(DRIVER_DATADIRECT_BRANDED_MSSQL) && !dbDriver.equals(DRIVER_DATADIRECT_BRANDED_ORACLE) && !dbDriver.equals(DRIVER_DATADIRECT_MSSQL) && !dbDriver.equals(DRIVER_DATADIRECT_ORACLE))
            throw new WcmException((new StringBuffer()).append("Unsupported JDBC driver: ").append(dbDriver).toString());
        if(poolMap.containsKey(id))
        {
            // Ids are unique: a second createPool with the same id fails and leaves the existing
            // pool untouched.
            throw new WcmException((new StringBuffer()).append("Pool already exists: ").append(id).toString());
        } else
        {
            // The pool is built before it is stored, so if its constructor throws, the map is left
            // unchanged.
            JDBCConnectionPool newPool = new JDBCConnectionPool(id, dbDriver, dbUrl, dbUser, dbPass, initConns, maxConns, timeOut, defaultTransactionIsolation, defaultAutoCommit, cacheCallableStatements);
            poolMap.put(id, newPool);
            return newPool;
        }
    }

    /**
     * Method getPoolIds
     *
     * @return the ids of the configured pools
     */
    public synchronized String[] getPoolIds()
    {
        // Copies the keys into a new array, so later changes to the map do not affect the result.
        // The order follows HashMap iteration and is not fixed.
        Set ks = poolMap.keySet();
        String rv[] = new String[ks.size()];
        ks.toArray(rv);
        return rv;
    }

    /**
     * Builds pools from configuration in three steps for each configurable: resolve credentials,
     * parse the numeric and boolean settings, then construct the pool. A failure in one pool's
     * construction is logged and skipped, but an exception elsewhere ends the whole loop at the
     * outer catch.
     */
    private void initFromConfig()
    {
        try
        {
            IConfigurable configurables[] = ConfigurationProxy.getInstance().getPluginConfigurables("/cm/utilities/connection_pools");
            for(int i = 0; i < configurables.length; i++)
            {
                // The configurable's id becomes the pool id that getPool looks up.
                String poolid = configurables[i].getId().getValueAsString();
                Properties poolProps = ConfigurationProxy.getConfigurableProperties(configurables[i]);
                // A null or empty property set skips all the work below and falls through to the
                // "Missing configuration" log at the end of the loop body.
                if(poolProps != null && poolProps.size() > 0)
                {
                    String driver = poolProps.getProperty("driver");
                    String user = poolProps.getProperty("user");
                    String pass = poolProps.getProperty("pass");
                    String url = poolProps.getProperty("url");
                    String min = poolProps.getProperty("min");
                    String max = poolProps.getProperty("max");
                    String timeout = poolProps.getProperty("timeout");
                    String autocommit = poolProps.getProperty("default-autocommit");
                    String isolation = poolProps.getProperty("default-isolationlevel");
                    String cachecstm = poolProps.getProperty("enable-stm-caching");
                    String mapuser = poolProps.getProperty("mapuser");
                    String system_id = poolProps.getProperty("system_id");
                    // The driver is only checked for being non-empty here, because this path
                    // builds pools directly rather than through createPool.
                    if(driver == null || driver.length() < 1)
                    {
                        log.errorT("initFromConfig(236)", (new StringBuffer()).append("Missing configuration parameter driver for pool id: ").append(poolid).toString());
                    } else
                    {
                        // When mapuser is set, the user and pass values from the configurable are
                        // replaced by the mapped credentials of that service user for system_id.
                        if(mapuser != null && mapuser.length() > 0)
                        {
                            if(system_id == null || system_id.length() < 1)
                            {
                                log.errorT("initFromConfig(242)", (new StringBuffer()).append("Missing configuration parameter system_id for pool id: ").append(poolid).toString());
                                // Without a system_id the mapping cannot be resolved, so this pool
                                // is skipped.
                                continue;
                            }
                            String userpass[] = new String[2];
                            // A false result means the lookup failed and has already been logged.
                            // A true result can still carry a null user or password, which the
                            // checks below then report as missing.
                            if(!getUserAndPassword(mapuser, system_id, userpass, poolid))
                                continue;
                            user = userpass[0];
                            pass = userpass[1];
                        }
                        if(user == null || user.length() < 1)
                        {
                            log.errorT("initFromConfig(254)", (new StringBuffer()).append("Missing configuration parameter user for pool id: ").append(poolid).toString());
                        } else
                        if(pass == null || pass.length() < 1)
                        {
                            log.errorT("initFromConfig(259)", (new StringBuffer()).append("Missing configuration parameter pass for pool id: ").append(poolid).toString());
                        } else
                        if(url == null || url.length() < 1)
                        {
                            log.errorT("initFromConfig(264)", (new StringBuffer()).append("Missing configuration parameter url for pool id: ").append(poolid).toString());
                        } else
                        {
                            // Each default is set once and then set again in the empty branch, so
                            // the result is the same either way. A non-numeric min, max or timeout
                            // makes Integer.parseInt throw out of the loop to the outer catch, so
                            // any configurables after it are not processed.
                            int imin = DEFAULT_MIN;
                            if(min == null || min.length() < 1)
                            {
                                imin = DEFAULT_MIN;
                            } else
                            {
                                imin = Integer.parseInt(min);
                            }
                            int imax = DEFAULT_MAX;
                            if(max == null || max.length() < 1)
                            {
                                imax = DEFAULT_MAX;
                            } else
                            {
                                imax = Integer.parseInt(max);
                            }
                            int itimeout = DEFAULT_TIMEOUT;
                            if(timeout == null || timeout.length() < 1)
                            {
                                itimeout = DEFAULT_TIMEOUT;
                            } else
                            {
                                itimeout = Integer.parseInt(timeout);
                            }
                            boolean ac = true;
                            if(autocommit == null || autocommit.length() < 1)
                            {
                                ac = true;
                            } else
                            {
                                // Boolean parsing yields true only for "true" in any letter case;
                                // any other non-empty text, such as "yes", gives false.
                                ac = (new Boolean(autocommit)).booleanValue();
                            }
                            // The numbers are the java.sql.Connection isolation constants: none 0,
                            // read_uncommited 1, read_commited 2, repeatable_read 4, serializable
                            // 8. Empty or driver_default gives -1, which is passed on to the pool
                            // unchanged. Any unrecognised value falls back to 0, so a misspelling
                            // such as "read_committed" yields none.
                            int til = -1;
                            if(isolation == null || isolation.length() < 1 || isolation.equals("driver_default"))
                                til = -1;
                            else
                            if(isolation.equals("none"))
                                til = 0;
                            else
                            if(isolation.equals("read_commited"))
                                til = 2;
                            else
                            if(isolation.equals("read_uncommited"))
                                til = 1;
                            else
                            if(isolation.equals("repeatable_read"))
                                til = 4;
                            else
                            if(isolation.equals("serializable"))
                                til = 8;
                            else
                                til = 0;
                            // Statement caching is on only when the value parses as true, for
                            // example "TRUE"; otherwise it stays false.
                            boolean cstm = false;
                            if(cachecstm == null || cachecstm.length() < 1)
                                cstm = false;
                            else
                                cstm = (new Boolean(cachecstm)).booleanValue();
                            try
                            {
                                // Constructor failures are caught per pool, so the remaining
                                // configurables are still processed.
                                JDBCConnectionPool newPool = new JDBCConnectionPool(poolid, driver, url, user, pass, imin, imax, itimeout, til, ac, cstm);
                                poolMap.put(poolid, newPool);
                                log.infoT("initFromConfig(328)", (new StringBuffer()).append("JDBCConnectionPool created: ").append(poolid).toString());
                            }
                            catch(Exception ex)
                            {
                                log.errorT("initFromConfig(333)", (new StringBuffer()).append("Exception createing JDBCConnectionPool ").append(poolid).append(" :").append(ex.getMessage()).append(" - ").append(LoggingFormatter.extractCallstack(ex)).toString());
                            }
                        }
                    }
                    // Reached after every non-empty configurable, whether or not its pool was
                    // created, so the log line below runs only when the properties were null or
                    // empty.
                    continue;
                }
                log.errorT("initFromConfig(337)", (new StringBuffer()).append("Missing configuration for poolID: ").append(poolid).toString());
            }

        }
        catch(Exception ex)
        {
            // Exceptions from the configuration lookup or number parsing end here. Pools already
            // put in the map are kept.
            log.errorT("initFromConfig(342)", (new StringBuffer()).append("configuration error - ").append(LoggingFormatter.extractCallstack(ex)).toString());
        }
    }

    /**
     * Splits on any of the separator characters, trims each token and drops empty ones. For
     * example, "a, b,,c" with "," gives [a, b, c]. A null input gives an empty list.
     */
    private static List parseValueList(String values, String separator)
    {
        List list = new ArrayList();
        if(values == null)
            return list;
        for(StringTokenizer st = new StringTokenizer(values, separator); st.hasMoreTokens();)
            list.add(st.nextToken().trim());
        return list;
    }

    /**
     * Fills userpass[0] with the user and userpass[1] with the password. The user-management chain
     * is: service user, then mapping info, then enrich, which fills the BackendConnection. Each
     * missing link is logged and returns false. Null user or password values are only logged, so
     * the caller must still check them.
     */
    private boolean getUserAndPassword(String mapuser, String system_id, String userpass[], String poolid)
    {
        try
        {
            com.torberel.portal.security.usermanagement.IUser user = getServiceUser(mapuser);
            if(user == null)
            {
                log.errorT("getUserAndPassword(429)", (new StringBuffer()).append("user ").append(mapuser).append(" does not exist in user management - pool ").append(poolid).toString());
                return false;
            }
            com.torberel.portal.security.usermanagement.ILogonDataBroker databroker = user.getMappingInfo();
            if(databroker == null)
            {
                log.errorT("getUserAndPassword(435)", (new StringBuffer()).append("no mapping info for user ").append(mapuser).append(" in user management - pool ").append(poolid).toString());
                return false;
            }
            // The connection carries system_id, which it reports as its remote application, so the
            // broker can pick the mapping for that system.
            BackendConnection con = new BackendConnection(this, system_id);
            if(!databroker.enrich(con))
            {
                log.errorT("getUserAndPassword(441)", (new StringBuffer()).append("no mapping data for user ").append(mapuser).append(" in user management - pool ").append(poolid).toString());
                return false;
            }
            if((userpass[0] = con.getUser()) == null)
                log.errorT("getUserAndPassword(446)", (new StringBuffer()).append("no mapping data (user) for user ").append(mapuser).append(" in user management - pool ").append(poolid).toString());
            if((userpass[1] = con.getPassword()) == null)
                log.errorT("getUserAndPassword(449)", (new StringBuffer()).append("no mapping data (password) for user ").append(mapuser).append(" in user management - pool ").append(poolid).toString());
            return true;
        }
        catch(Exception e)
        {
            log.errorT("getUserAndPassword(455)", (new StringBuffer()).append("failed to retrieve mapping data for user ").append(mapuser).append(" - pool ").append(poolid).append(" - ").append(LoggingFormatter.extractCallstack(e)).toString());
        }
        // Reached only through the catch block; every successful path returns earlier.
        return false;
    }

    // user management
    private com.torberel.portal.security.usermanagement.IUser getServiceUserInternal()
        throws com.torberel.portal.security.usermanagement.UserManagementException
    {
        // Reads serviceUserID, which getServiceUser sets just before calling this inside the
        // privileged block. A missing factory gives null rather than an exception.
        com.torberel.portal.security.usermanagement.IServiceUserFactory userFactory = WPUMFactory.getServiceUserFactory();
        return userFactory != null ? userFactory.getServiceUser(serviceUserID) : null;
    }

    private com.torberel.portal.security.usermanagement.IUser getServiceUser(String id)
        throws com.torberel.portal.security.usermanagement.UserManagementException
    {
        Object serviceUser = null;
        // The anonymous action cannot take arguments, so the id is handed over through this
        // instance field and cleared again afterwards.
        serviceUserID = id;
        try
        {
            // doPrivileged runs the lookup with this class's own permissions rather than those of
            // its callers.
            serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run()
                    throws com.torberel.portal.security.usermanagement.UserManagementException
                {
                    return getServiceUserInternal();
                }

            });
        }
        catch(PrivilegedActionException ex)
        {
            // The wrapped exception can only be the UserManagementException declared by run; only
            // its message is carried over.
            throw new com.torberel.portal.security.usermanagement.UserManagementException(ex.getMessage());
        }
        serviceUserID = null;
        return (com.torberel.portal.security.usermanagement.IUser)serviceUser;
    }
    /**
     * Runs once before the first pool read. It locks the connection_pools plugin, checks the
     * db_type/default configurable, and on first start copies the Oracle pool templates over the
     * default pool ids. It then deletes the templates and always unlocks. Any failure is logged as
     * fatal and rethrown as a RuntimeException, which stops getInstance from creating the manager.
     */
    private static void initConfig()
    {
        final String CFG_NAME = "local";
        final String CFG_DBTYPE_CONFIGURABLE = "/cm/utilities/connection_pools/db_type/default";
        final String CFG_TYPE_PARAM = "type";
        final String CFG_INIT_PARAM = "initialized";
        final String MSSQL = "mssql";
        final String ORACLE = "oracle";
        final String CFG_POOL = "/cm/utilities/connection_pools";
        final String CFG_POOL_DEFAULT_1 = "dbcon_rep";
        final String CFG_POOL_DEFAULT_2 = "dbcon_acl";
        final String CFG_POOL_DEFAULT_3 = "dbcon_wcmdb_cm";
        final String CFG_POOL_MSSQL_1 = "dbcon_rep_mssql";
        final String CFG_POOL_MSSQL_2 = "dbcon_acl_mssql";
        final String CFG_POOL_MSSQL_3 = "dbcon_wcmdb_cm_mssql";
        final String CFG_POOL_ORACLE_1 = "dbcon_rep_ora";
        final String CFG_POOL_ORACLE_2 = "dbcon_acl_ora";
        final String CFG_POOL_ORACLE_3 = "dbcon_wcmdb_cm_ora";
        IConfigClientContext context = null;
        IConfigManager cfg = null;
        IConfigPlugin plugin = null;
        try {
            // The configuration is accessed as the configuration service user in the "local"
            // context; the same context is needed later to unlock.
            context = IConfigClientContext.createContext(getConfigServiceUser(), CFG_NAME);
            cfg = ((IConfigurationService)Configuration.getInstance()).getConfigManager(context);
            plugin = cfg.getAndLockConfigPlugin(CFG_POOL, 3600000L, 1000L);
            if (plugin == null) {
                throw new RuntimeException(
                        "Failed to init. connection pool configuration: missing plugin " + CFG_POOL);
            }
            // Templates may be absent. Each null is skipped below, so a missing template leaves
            // the matching default pool as it was.
            IConfigurable oraPool1 = cfg.getConfigurable(CFG_POOL + "/" + CFG_POOL_ORACLE_1);
            IConfigurable oraPool2 = cfg.getConfigurable(CFG_POOL + "/" + CFG_POOL_ORACLE_2);
            IConfigurable oraPool3 = cfg.getConfigurable(CFG_POOL + "/" + CFG_POOL_ORACLE_3);
            IConfigurable defaultType = cfg.getConfigurable(CFG_DBTYPE_CONFIGURABLE);
            if (defaultType == null) {
                throw new RuntimeException(
                        "Failed to init. connection pool configuration: missing configurable " + CFG_DBTYPE_CONFIGURABLE);
            }
            String valueType = defaultType.getPropertyValue(CFG_TYPE_PARAM);
            String valueInit = defaultType.getPropertyValue(CFG_INIT_PARAM);
            // Both parameters are required, and type must be exactly "oracle" or "mssql"; every
            // other case throws and is turned into the RuntimeException in the catch block.
            if (valueInit == null) {
                throw new RuntimeException(
                        "Failed to init. connection pool configuration: missing parameter: " + CFG_INIT_PARAM);
            }
            if (valueType == null) {
                throw new RuntimeException(
                        "Failed to init. connection pool configuration: missing parameter: " + CFG_TYPE_PARAM);
            }
            if (!valueType.equals(ORACLE) && !valueType.equals(MSSQL)) {
                throw new RuntimeException(
                        "Failed to init. connection pool configuration: invalid parameter value: " + valueType);
            }
            // on first start, copy the Oracle templates over the default pools when the type is oracle
            if (valueInit.equals("false")) {
                // Only the Oracle templates are copied. For mssql the default pools are kept as
                // configured, and the _mssql templates are not touched here.
                if (valueType.equals(ORACLE)) {
                    if (oraPool1 != null) {
                        plugin.replaceConfigurable(oraPool1.doClone(CFG_POOL_DEFAULT_1));
                    }
                    if (oraPool2 != null) {
                        plugin.replaceConfigurable(oraPool2.doClone(CFG_POOL_DEFAULT_2));
                    }
                    if (oraPool3 != null) {
                        plugin.replaceConfigurable(oraPool3.doClone(CFG_POOL_DEFAULT_3));
                    }
                }
                // Marking initialized as "true" and committing stops later starts from copying
                // again. Any value other than "false" skips the whole block.
                defaultType.setPropertyValue(CFG_INIT_PARAM, "true");
                defaultType.commit();
            }

            // Templates are removed on every start, whether or not they were copied, so after one
            // run they are gone and the null checks above skip them.
            if (oraPool1 != null) {
                plugin.removeConfigurable(oraPool1.doClone(CFG_POOL_ORACLE_1));
            }
            if (oraPool2 != null) {
                plugin.removeConfigurable(oraPool2.doClone(CFG_POOL_ORACLE_2));
            }
            if (oraPool3 != null) {
                plugin.removeConfigurable(oraPool3.doClone(CFG_POOL_ORACLE_3));
            }
        }
        catch (Exception ex) {
            log.fatalT("initConfig(565)", LoggingFormatter.extractCallstack(ex));
            throw new RuntimeException(
                    "Failed to init. connection pool configuration: " + ex.getMessage());
        }
        finally {
            // Unlocking happens even when initialization failed, so the plugin is not left locked.
            // A LockConfigException raised while unlocking is ignored.
            if (plugin != null) {
                try {
                    ((ILockable)plugin).unlock(context);
                }
                catch (LockConfigException e) {
                }
            }
        }
    }
    /**
     * Fetches the configuration service user under doPrivileged, using this class's permissions. A
     * checked exception from run reaches the caller wrapped in PrivilegedActionException, which
     * initConfig's catch block handles.
     */
    private static com.torberel.portal.security.usermanagement.IUser getConfigServiceUser()
        throws Exception
    {
        Object serviceUser = null;
        serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction() {

            public Object run()
                throws Exception
            {
                ConfigurationProxy configProxy = ConfigurationProxy.getInstance();
                return configProxy.getConfigServiceUser();
            }

        });
        return (com.torberel.portal.security.usermanagement.IUser)serviceUser;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used in a
     * static field initializer.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

/**
 * Singleton reference, set by getInstance and cleared by resetInstance.
 */
private static JDBCConnectionPoolManager instance = null;
    /**
     * Static but assigned by each constructor, so it always belongs to the most recently created
     * manager.
     */
    private static HashMap poolMap = null;
    /**
     * Holds an id only for the duration of getServiceUser.
     */
    private String serviceUserID;
    static Class jdbcConnectionPoolManagerClass;

    /**
     * Takes part in credential mapping: the logon data broker's enrich receives it, reads
     * getRemoteApplication and getRequiredData, and hands the mapped values back through
     * setLogonData. It opens no connection; connect and logoff do nothing.
     */
    public static class BackendConnection extends com.torberel.portal.security.usermanagement.AbstractBackendConnection
    {

        public BackendConnection(JDBCConnectionPoolManager manager, String systemId)
        {
            super();
            this.manager = manager;
            m_systemId = null;
            m_logonUser = null;
            m_logonPassword = null;
            m_systemId = systemId;
        }

        public String getRemoteApplication()
        {
            return m_systemId;
        }

        /**
         * Describes two fields: "user", shown as text with the prompt User, and "mappedpassword",
         * shown as a password with the prompt Password. The keys are the prefixes before the dot,
         * and setLogonData reads the same keys back.
         */
        public com.sap.security.toolkit.login.Credentials getRequiredData()
        {
            Properties credentials = new Properties();
            credentials.put((new StringBuffer()).append("user.").append("Type").toString(), "text");
            credentials.put((new StringBuffer()).append("user.").append("Prompt").toString(), "User");
            credentials.put((new StringBuffer()).append("mappedpassword.").append("Type").toString(), "password");
            credentials.put((new StringBuffer()).append("mappedpassword.").append("Prompt").toString(), "Password");
            return new com.sap.security.toolkit.login.Credentials("", credentials, "");
        }

        /**
         * Takes the values from the map under "user" and "mappedpassword"; a missing key leaves
         * the field null.
         */
        public void setLogonData(HashMap env)
        {
            m_logonUser = (String)env.get("user");
            m_logonPassword = (String)env.get("mappedpassword");
        }

        public void connect()
            throws com.torberel.portal.security.usermanagement.UserManagementException
        {
        }

        public void logoff()
        {
        }

        /**
         * Returns null until setLogonData has stored a value; getUserAndPassword logs that case.
         */
        public String getUser()
        {
            return m_logonUser;
        }

        public String getPassword()
        {
            return m_logonPassword;
        }

        private static final String USER_KEY = "user";
        private static final String PASSWORD_KEY = "mappedpassword";
        private static final String TYPE_KEY = "Type";
        private static final String PROMPT_KEY = "Prompt";
        private static final String TEXT_TYPE = "text";
        private static final String PASSWORD_TYPE = "password";
        private static final String USER_TEXT = "User";
        private static final String PASSWORD_TEXT = "Password";
        private final JDBCConnectionPoolManager manager;
        private String m_systemId;
        private String m_logonUser;
        private String m_logonPassword;
    }

}
