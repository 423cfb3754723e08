/*
 * Wraps the reflection steps of loading a class, finding a public constructor or method, and
 * invoking it, so that each step reports failure as a WcmException carrying the log name and the
 * message. Callers chain loadClass, then loadConstructor or loadMethod, then newObject or
 * callMethod, passing each result to the next call. Every method taking a log name uses this
 * class's own when it is null. getSubProperties separately extracts the entries under one dotted
 * key prefix.
 */
package com.torberel.wcm.util.factories;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility class with static methods to mask the Java reflection API.
 */
public class ReflectionUtils {
    //specific AppConfig constants for objects   
    public static final String CONFIG_CLASSNAME_TAG = "class";

    private static final String LOGNAME = "ReflectionUtils";
    private static final String DEFAULT_INSTANCE_METHOD_NAME = "getInstance";
    
    private static Location g_Log = Location.getLocation(ReflectionUtils.class);

    public static String getDefaultGetInstanceMethodName() {
        return DEFAULT_INSTANCE_METHOD_NAME;
    }       
       
    public static Class loadClass(String logName, String classname) throws WcmException {
        Class classObject = null;
        if (logName == null) logName = LOGNAME;
        if (classname == null) {
            throw new WcmException(logName + ": classname <null> not allowed");
        }
        try  {
            // The class is resolved through CrtClassLoaderRegistry. A missing class becomes a
            // short "not found" WcmException without a cause, while any other failure keeps its
            // cause.
            classObject = CrtClassLoaderRegistry.forName(classname);
            // The info message is only built when info logging is enabled, which avoids the string
            // concatenation otherwise.
            if (g_Log.beInfo()) {
                g_Log.infoT("loadClass(115)", logName + ": loaded class " + classname);            
            }                                
        }
        catch (ClassNotFoundException e) {
            throw new WcmException(logName + ": class " + classname + " not found");
        }
        catch (Exception e) {
            throw new WcmException(logName + ": exception loading class " + classname + ":" + e.getMessage(), e);
        }
        return classObject;
    }
    
    /**
     * @param logName String
     * @param classObject Class
     * @param parms Class[]
     * @return Constructor
     * @throws WcmException
     */
    public static Constructor loadConstructor(String logName, Class classObject, Class[] parms) throws WcmException {
        Constructor constructor = null;
        if (logName == null) logName = LOGNAME;
        if (classObject == null) {
            throw new WcmException(logName + ": class <null> not allowed");
        }
        try {
            // getConstructor matches only public constructors whose parameter types equal parms
            // exactly and in order, so a constructor declared with a supertype or a primitive in
            // place of a wrapper is not found.
            constructor = classObject.getConstructor(parms);                    
        }
        catch (Exception e) {
            throw new WcmException(logName + ": execption loading constructor for " + classObject.getName() + ": " + e.getMessage(), e);
        }
        return constructor;
    }
    
    public static Method loadMethod(String logName, Class classObject, String methodName, Class[] parms) throws WcmException {
        Method method = null;
        if (logName == null) logName = LOGNAME;
        if (classObject == null) {
            throw new WcmException(logName + ": class <null> not allowed");
        }
        if (methodName == null) {
            throw new WcmException(logName + ": method <null> not allowed");
        }
        try {
            // getMethod searches public methods, including inherited ones, with exactly these
            // parameter types.
            method = classObject.getMethod(methodName, parms);                     
        }
        catch (Exception e) {
            throw new WcmException(logName + ": execption loading method " + methodName + " for " + classObject.getName() + ": " + e.getMessage(), e);
        }
        return method;
    }
    
    /**
     * @param logName String
     * @param obj Object
     * @param method Method
     * @param args Object[]
     * @return Object
     * @throws WcmException
     */
    public static Object callMethod(String logName, Object obj, Method method, Object[] args) throws WcmException {
        Object rc = null;
        if (logName == null) logName = LOGNAME;
        if (method == null) {
            throw new WcmException(logName + ": method <null> not allowed");
        }
        try {
            // obj may be null only for a static method, which is how callStaticMethod uses this.
            // An exception thrown inside the invoked method arrives as InvocationTargetException
            // and is wrapped again, so the real error sits one cause deeper.
            rc = method.invoke(obj, args);                    
        }
        catch (Exception e) {
            throw new WcmException(logName + ": exception calling " + method.getName() + " for " + method.getDeclaringClass().getName() + ": " + e.getMessage(), e);
        }
        return rc;
    }
    
    /**
     * @param logName String
     * @param method Method
     * @param args Object[]
     * @return Object
     * @throws WcmException
     */
    public static Object callStaticMethod(String logName, Method method, Object[] args) throws WcmException {
        return callMethod(logName, null, method, args);                    
    }
    
    /**
     * @param logName String
     * @param constructor Constructor
     * @param args Object[]
     * @return Object
     * @throws WcmException
     */
    public static Object newObject(String logName, Constructor constructor, Object[] args) throws WcmException {
        Object instance = null;
        if (logName == null) logName = LOGNAME;
        if (constructor == null) {
            throw new WcmException(logName + ": constructor <null> not allowed");
        }
        try {
            // args must match the constructor's parameters in count and type; an exception from
            // the constructor body is wrapped as in callMethod.
            instance = constructor.newInstance(args);                 
        }
        catch (Exception e) {
            throw new WcmException(logName + ": unable to create a new instance with " +
                  constructor.getDeclaringClass().getName() + ": " + e.getMessage(), e);
        }
        return instance;
    }    
    
    /**
     * @param props Properties
     * @param subset String
     * @return Properties
     */
    public static Properties getSubProperties(Properties props, String subset) {
        Properties newprops = new Properties();
        // A null source yields an empty result rather than null.
        if (props == null) {
            return newprops;
        }
        if (subset == null) {
            subset = "";
        }

        // Including the dot keeps sibling keys apart: with subset a, key a.class becomes class,
        // but ab.x is skipped.
        String subsetprefix = subset + ".";      
        int subsetpreflen = subsetprefix.length();
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements())
        {
            String propname = (String) enumeration.nextElement();
            if (propname.startsWith(subsetprefix)) {             
                // propertyNames also lists keys present only in defaults, for which get returns
                // null, so getProperty reads the inherited value; values found by get keep their
                // original type.
                newprops.put(propname.substring(subsetpreflen), props.get(propname) != null ? props.get(propname) : props.getProperty(propname));
                continue;
            }
            if (propname.equals(subset)) {
                // A key equal to subset with no dot is stored under the empty key, so a=v becomes
                // an entry with key "" and value v.
                newprops.put("", props.get(propname) != null ? props.get(propname) : props.getProperty(propname));
            }
        }
        return newprops;
    }
}
