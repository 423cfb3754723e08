/*
 * Holds HTTP or MIME header fields under lower-cased names, so setHeaderField and getHeaderField
 * match names regardless of case.
 */
package com.torberel.wcm.util.mmparser;

import java.util.HashMap;
import java.util.Iterator;

public class HeaderFields extends HashMap {

    public Iterator getIterator() {
        return this.keySet().iterator();
    }
    
    public void setHeaderField (String name, String value) {
        this.put(name.toLowerCase(), value);
    }
    
    public String getHeaderField(String name) {
        return (String)this.get(name.toLowerCase());
    }
}
