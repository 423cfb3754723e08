/*
 * Holds only an event type code and converts to and from ResourceEvent templates through that
 * code. Its isLike matches any ISerializedResourceEvent of the same type, with ALL on either side
 * matching everything. Its other accessors return null, zero or false.
 */
package com.torberel.wcm.repository.manager;

import com.torberel.wcm.util.events.IEvent;
import com.torberel.wcm.util.uri.RID;

import java.util.Locale;

public final class SerializedResourceEventTemplate implements ISerializedResourceEvent {

    private int type;

    public SerializedResourceEventTemplate(int type) {
        this.type = type;
    }
    
    public static SerializedResourceEventTemplate createFromResourceEventTemplate(ResourceEvent re) {
        return new SerializedResourceEventTemplate(re.getType());
    }
    
    /**
     * Builds a new instance on each call, so each result takes a fresh unique id.
     */
    public ResourceEvent asResourceEventTemplate() {
        return new ResourceEvent(type, null);
    }
    
    public boolean isLike(IEvent template) {
        if (template == null) { return true; }
        // Unlike ResourceEvent.isLike, which needs the exact class, any implementation of the
        // interface passes this check.
        if (!(template instanceof ISerializedResourceEvent)) { return false; } 
        if (type == ResourceEvent.ALL) { return true; }
        if (template.getType() == ResourceEvent.ALL) { return true; }
        return (template.getType() == type);
    }

    public String getDescription() {
        return null;
    }

    public String getDescription(Locale locale) {
        return null;
    }


    public Object getParameter() {
        return null;
    }

    public int getType() {
        return type;
    }

    //
    // ISerializedResourceEvent implementation
    //
    
    public RID getRID() {
        return null;
    }
    
    public long getSendTime() {
        return 0;
    }
    
    public String getSubClassName() {
        return null;
    }
    
    public long getAutoID() {
        return 0;
    }
    
    public boolean getCollectionFlag() {
        return false;
    }
    
}
