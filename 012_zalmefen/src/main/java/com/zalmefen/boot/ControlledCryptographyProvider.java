/*
 * A security provider whose lookups follow a provider chosen per thread by name. useProvider
 * records that name in a thread-local and moves one shared instance of this class to the top of
 * the global provider list. Each read method then asks the installed provider of that name. Writes
 * are ignored and return null, so nothing can be stored through this provider. A thread that never
 * chose a name gets null, false or zero, or the base class's own views for the enumeration and set
 * methods.
 */
package com.zalmefen.boot;

import java.security.Security;

public class ControlledCryptographyProvider extends java.security.Provider {
     

    public static final String NAME = "Controlled Provider";
   
    /**
     * Holds the provider name chosen by the current thread, null until useProvider sets it; each
     * thread sees only its own value.
     */
    protected final static ThreadLocal current = new ThreadLocal();

    /**
     * The one instance that useProvider installs, so that removing by NAME and inserting again
     * always act on the same entry.
     */
    protected final static ControlledCryptographyProvider provider;

    static {
        provider = new ControlledCryptographyProvider();
    }



    public ControlledCryptographyProvider() {
        // Registers under NAME with version 6.2 and a fixed description; the delegation below does
        // not depend on these values.
        super(NAME,
              6.2,
              "Controlled provider by SAP-AG.\n" +
              "It may change the order of providers for special threads.");
    }
    /**
     * @param name provider name
     */
    final static public String useProvider(String name) {
        // Returns the name this thread used before the call, so a caller can restore it later by
        // passing that value back. Example: with nothing chosen, useProvider("A") stores "A",
        // reinstalls the provider and returns null; a second useProvider("A") changes nothing and
        // returns "A".
        String result = (String)current.get();

        // Acts only when the requested name differs from the stored one, null included: stored "A"
        // with a null request clears the choice, while null with null does nothing.
        if (   result == null && name != null
            || result != null && !result.equals(name) ) {
            current.set(name);

            // insertProviderAt adds nothing if a provider with this name is already installed, so
            // it is removed first to make sure it ends up at position 1.
            Security.removeProvider(NAME);
            Security.insertProviderAt(provider, 1);
        }

        return result;
    }

    final static public String getProvider() {
        return (String)current.get();
    }

    /* ******************************************************************* */
    /*                    Map - Object Implementation                                      */
    /* ******************************************************************* */

    public Object get(Object key) {
        String name = (String)current.get();

        if (name != null) {
            // Hands the lookup to the installed provider registered under the thread's chosen
            // name.
            return Security.getProvider(name).get(key);
        } else {
            return null;
        }
    }

    public String getProperty(java.lang.String key) {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).getProperty(key);
        } else {
            return null;
        }
    }

    public String getProperty(java.lang.String key, java.lang.String _default) {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).getProperty(key, _default);
        } else {
            // With no provider chosen, the given default value is returned.
            return _default;
        }
    }

    /* ******************************************************************* */
    /*                    Hashtable - Object Implementation                                      */
    /* ******************************************************************* */

    public java.lang.Object put(java.lang.Object key, java.lang.Object value) {
        // Storing is ignored, so entries never reach this provider's own table and all reads come
        // from the chosen provider.
        return null;
    }

    public java.lang.Object setProperty(java.lang.String key, java.lang.String value) {
        return null;
    }

    public void clear() {
    }

    public void load(java.io.InputStream inStream) {
    }

    /* ******************************************************************* */
    /*                    Dictionary - Object Implementation                                      */
    /* ******************************************************************* */
    public java.util.Set entrySet() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).entrySet();
        } else {
            // Without a chosen name, the base class's own entry set is returned rather than an
            // empty one.
            return super.entrySet();
        }
    }

    public java.util.Set keySet() {
    String name = (String)current.get();

    if (name != null) {
        return Security.getProvider(name).keySet();
    } else {
            return super.keySet();
    }
    }

    public java.util.Enumeration elements() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).elements();
        } else {
            return super.elements();
        }
    }

    public java.util.Enumeration keys() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).keys();
        } else {
            return super.keys();
        }
    }

    public java.util.Enumeration propertyNames() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).propertyNames();
        } else {
            return super.propertyNames();
        }
    }

    public java.util.Collection values() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).values();
        } else {
            return super.values();
        }
    }

    public boolean contains(java.lang.Object value) {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).contains(value);
        } else {
            // Without a chosen name, every containment check reports false.
            return false;
        }
    }

    public boolean containsKey(java.lang.Object key) {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).containsKey(key);
        } else {
            return false;
        }
    }

    public boolean containsValue(java.lang.Object value) {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).containsValue(value);
        } else {
            return false;
        }
    }

    public int size() {
        String name = (String)current.get();

        if (name != null) {
            return Security.getProvider(name).size();
        } else {
            // Without a chosen name, the provider reports zero entries.
            return 0;
        }
    }

    public void putAll(java.util.Map t) {
    }

    public Object remove(Object key) {
        return null;
    }
}
