package com.torberel.wcm.util.factories;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.string.StrUtil;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Base object for factories which create objects based
 * on the Portal configuration framework.
 *
 * Note: we use the term 'object' to refer to any object maintaining
 * state, which is not a session (in the servlet container sense),
 * or an application.
 */
public abstract class AbstractObjectFactory {   
    /**
     * Replaced by the constructor whenever a non-null log name is passed.
     */
    protected String   m_LogName = AbstractObjectFactory.class.getName();
    protected String   m_ID = "";
    protected Properties m_Properties = null;
    /**
     * Stays null until a loadObjectMap call, so the accessors below throw NullPointerException
     * before then.
     */
    protected HashMap  m_ObjectMap = null;
    
    //specific AppConfig constants
    protected static final String CONFIG_OBJECTLIST_TAG = "list";
    protected static final String CONFIG_OBJECTLIST_SEPARATOR = ",";
    protected static final String CONFIG_SINGLETON_TAG = "singleton";
    protected static final String CONFIG_SINGLETON_DEFAULT = "false";
    
    //instantiation constants
    protected static final int SINGLETON = 0;
    protected static final int MULTI = 1;
    
    private static Location g_Log = Location.getLocation(AbstractObjectFactory.class);
    
    //for ReflectionUtils.newObject Log messages
    static String LOGNAME = "AbstractObjectFactory";
    /**
     * Shared by all subclasses and keyed by id alone; guarded by synchronizing on the map itself.
     */
    private static HashMap g_Instances = new HashMap();
    
    // caution - the constructor for a derived class should be declared
    // with this signature: { String.class }
    private static Class[] g_FactoryConstructorParameterTypes = new Class[]{String.class};
    
    // each object should be constructed with this signature: { String.class, Properties.class }
    private static Class[] g_ObjectConstructorParameterTypes = new Class[]{String.class, Properties.class};

    /**
     * @param id String, also used as log name
     * @throws WcmException
     */
    public AbstractObjectFactory(String id) throws WcmException {
        // newFactory looks up a (String) constructor, so subclasses built through
        // getFactoryInstance must declare one and make it public.
        this(id, id);
    }

    /**
     * @param logName String
     * @param id String
     * @throws WcmException
     */
    protected AbstractObjectFactory(String logName, String id) throws WcmException {
        // Null arguments keep the defaults: this class's name for logging and an empty id.
        if (logName != null) {
            m_LogName = logName;
        }
        if (id != null) {
            m_ID = id;
        }
    }
    
    /**
     * @return all of the created object instances
     */
    public Collection getAllObjectInstances() throws WcmException {
        // Singleton entries return their shared instance and create it on first use; other entries
        // construct a new object on every call, so this may create objects and throw WcmException.
        LinkedList l = new LinkedList();
        Collection col = m_ObjectMap.values();
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            ObjectClassEntry entry = (ObjectClassEntry) iter.next();
            l.add(entry.getObjectInstance());
        }
        return l;
    }
    
    /**
     * Derived classes may override to create their own constructor signature
     *
     * @param id String
     * @return Class[]
     */
    protected Class[] getObjectConstructorParameterTypes(String id)
    {
        // Overriding this also requires overriding getObjectConstructorParameters so that argument
        // count and types still match.
        return AbstractObjectFactory.g_ObjectConstructorParameterTypes;
    }   
    
    /**
     * Derived classes may override to create their own constructor signature
     *
     * @param id String
     * @param props Properties
     * @return Object[]
     * @throws WcmException
     */
    protected Object[] getObjectConstructorParameters(String id, Properties props) throws WcmException
    {
        return new Object[]{id, props};
    }   
    
    /**
     * @param id String
     * @return Object Instance of object, as correct class for factory
     * @throws WcmException
     */
    protected Object getObjectInstance(String id) throws WcmException{
        // An unknown id gives null rather than an exception.
        ObjectClassEntry entry = (ObjectClassEntry) m_ObjectMap.get(id);
        if (entry == null) {
            return null;
        }
        return entry.getObjectInstance();
    }
    
    protected HashMap loadObjectMap(String subset, String separator, Properties props) throws WcmException
    {
        // Each id selects the properties prefixed with "id." and strips that prefix. For example,
        // "a.class=X" and "a.singleton=true" with subset "a,b" give entry a the properties class=X
        // and singleton=true.
        String[] ids = StrUtil.extractStringComponentsToArray(subset, separator, true);
        int len = ids.length;
        Properties[] allprops = new Properties[len];
        for (int i = 0; i < len; i++)
        {
            allprops[i] =  ReflectionUtils.getSubProperties(props, ids[i]);  
        }
        return loadObjectMap(ids, allprops);              
    }

    /**
     * Each ObjectClassEntry is associated to the details extracted from an AppConfig.
     * @throws WcmException
     */
    protected HashMap loadObjectMap(IConfigurable[] configurables) throws WcmException {      
        int len = configurables.length;
        Properties[] allprops = new Properties[len];  
        String[] ids = new String[len];
                
        for (int i = 0; i < len; i++)
        {
            ids[i] =  configurables[i].getIdValue();
            allprops[i] = ConfigurationProxy.getConfigurableProperties(configurables[i]);  
        }       
        return loadObjectMap(ids, allprops);       
    }
    
    /**
     * Returns the correct ObjectListEntry, or derivation of, objects.
     */
    protected ObjectClassEntry newObjectListEntry(String id, Constructor constructor, Properties props, boolean isSingleton)
    {
        return new ObjectClassEntry(id, this, constructor, props, isSingleton);  
    }

    /**
     * @param ids String[]
     * @param allprops Properties[]
     * @return HashMap
     * @throws WcmException
     */
    private HashMap loadObjectMap(String[] ids, Properties[] allprops) throws WcmException {
        // Each call replaces the previous map rather than merging into it.
        m_ObjectMap = new HashMap();
        int len = allprops.length;
        for (int i = 0; i < len; i++) {
            String classname = allprops[i].getProperty(ReflectionUtils.CONFIG_CLASSNAME_TAG);
            // An id without a class property, or whose class or constructor cannot be loaded, is
            // logged and left out, so the map can hold fewer entries than there are ids.
            if (classname == null) {               
                g_Log.warningT("loadObjectMap(399)", m_LogName + ": " + "caught exception while loading " + ids[i] + "."
                      + ReflectionUtils.CONFIG_CLASSNAME_TAG);
            }
            else {
                try {
                    Class classobject = CrtClassLoaderRegistry.forName(classname);
                    Constructor constructor = ReflectionUtils.loadConstructor(ids[i], classobject, getObjectConstructorParameterTypes(ids[i]));
                    // Only the value "true", in any letter case, makes an entry a singleton; a
                    // missing value counts as false.
                    boolean fIsSingleton = allprops[i].getProperty(CONFIG_SINGLETON_TAG, CONFIG_SINGLETON_DEFAULT).equalsIgnoreCase("true");
                    ObjectClassEntry objectentry = newObjectListEntry(ids[i], constructor, allprops[i], fIsSingleton);
                    // A repeated id replaces the entry stored for it earlier.
                    m_ObjectMap.put(ids[i], objectentry);
                }
                catch (Exception e) {                 
                    g_Log.warningT("loadObjectMap(410)", "onInitialize: caught exception creating entry for " + ids[i] + " class " + classname + ": " + e.getMessage());
                }
            }
        }     
        return m_ObjectMap;
    }
    
    protected static AbstractObjectFactory getFactoryInstance(
          String id,
          Class classObject,
          int factoryInstantiationType) throws WcmException 
    {
        // A null id fails, whereas a null class quietly yields null.
        if (id == null) {
            throw new WcmException(LOGNAME + ": " + "<null> id not valid");
        }
        
        if (classObject == null) {
            return null;
        }
        AbstractObjectFactory instance = null;
        
        switch (factoryInstantiationType) {
        case SINGLETON:
                // synchronized both checking the map for an instance and creating the new factory
                synchronized (g_Instances) {
                        // A later call with the same id returns the first factory, even when it
                        // names another class.
                        instance = (AbstractObjectFactory) g_Instances.get(id);
                        if (instance == null) {
                        instance = newFactory(id, classObject);
                        g_Instances.put(id, instance);
                    }
                       }
                   break;
        // Every MULTI call builds a fresh factory that is never recorded in g_Instances.
        case MULTI:
            instance = newFactory(id, classObject);
            break;            
        default:
            throw new WcmException(LOGNAME + ": instance type " + factoryInstantiationType + " not valid for " + id);
        }       
        return instance;
    }
    
    /**
     * @param id String
     * @param classObject Class
     * @return AbstractObjectFactory
     * @throws WcmException
     */
    private static AbstractObjectFactory newFactory(String id, Class classObject) throws WcmException
    {
        // getConstructor sees only public constructors, so the factory class needs a public
        // (String) constructor.
        Constructor factoryConstructor = ReflectionUtils.loadConstructor(LOGNAME, classObject, AbstractObjectFactory.g_FactoryConstructorParameterTypes);       
        Object[] args = new Object[]{id};                
        return (AbstractObjectFactory) ReflectionUtils.newObject(LOGNAME, factoryConstructor, args);       
    }
    
    /**
     *
     * This internal class is an entry object for a factory map.
     * The class reflection classes, appconfig information, and object singleton creation control is
     * held among other lesser data.
     */
    public class ObjectClassEntry {
        protected String m_ID;
        protected AbstractObjectFactory m_Factory;
        protected Constructor m_Constructor;
        protected Properties m_Properties;
        protected boolean m_IsSingleton;
        protected Object m_Instance; 
                       
        /**
         * Entries are built through newObjectListEntry so that subclasses can supply their own
         * entry type.
         */
        protected ObjectClassEntry(String id, AbstractObjectFactory factory, Constructor constructor, Properties props, boolean fIsSingleton)
        {
            m_Factory = factory;
            m_ID = id;
            m_Constructor = constructor;
            m_Properties = props;
            m_IsSingleton = fIsSingleton;
            m_Instance = null;
        }
       
        public Object getObjectInstance() throws WcmException
        {
            if (m_IsSingleton)  // non-singletons skip the synchronization
            {                 
                // The lock is per entry, so creating one singleton does not block the others. If
                // newObject throws, m_Instance stays null and the next call tries again.
                synchronized(this)
                {
                    if (m_Instance == null)
                    {
                        m_Instance = newObject();
                    }
                }    
                return m_Instance;
            }
            else
            {
                return newObject();
            }
        }        
        
        /**
         * Entries compare equal by id alone, regardless of factory or class.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ObjectClassEntry)) {
                return false;
            }
            ObjectClassEntry other = (ObjectClassEntry)obj;
            return m_ID.equals(other.m_ID);
        }
        
        private Object newObject() throws WcmException
        {
            // Arguments come from the owning factory, so a subclass's constructor signature and
            // arguments take effect here.
            return ReflectionUtils.newObject(AbstractObjectFactory.LOGNAME, m_Constructor, m_Factory.getObjectConstructorParameters(m_ID, m_Properties));
        }        
    }
}
