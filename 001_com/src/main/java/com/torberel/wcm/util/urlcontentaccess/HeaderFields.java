/*
 * Maps header names to values, lower-casing keys with Locale.ENGLISH on write and read, so
 * setHeaderField("Content-Type", v) makes getHeaderField("content-type") return v.
 */
package com.torberel.wcm.util.urlcontentaccess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class HeaderFields
        extends HashMap {

    public HeaderFields() {
    }

    public HeaderFields(HashMap headerFields) {
        // A map whose class name matches the mmparser HeaderFields is copied whole with keys
        // unchanged; any other map adds only String-to-String entries, with lower-cased keys.
        if (headerFields.getClass().getName().equals("com.torberel.wcm.util.mmparser.HeaderFields")) {
            putAll(headerFields);
        }
        else {
            Iterator iterator = headerFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                    // Keys differing only in case collapse, so the entry iterated last wins.
                    put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
                }
            }
        }
    }

    public Iterator getIterator() {
        return keySet().iterator();
    }

    public void setHeaderField(String key, String value) {
        put(key.toLowerCase(Locale.ENGLISH), value);
    }

    public String getHeaderField(String key) {
        return (String) get(key.toLowerCase(Locale.ENGLISH));

    }

}
