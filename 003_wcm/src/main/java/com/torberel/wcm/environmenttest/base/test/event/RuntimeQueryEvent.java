package com.torberel.wcm.environmenttest.base.test.event;

import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.QueryList;

import java.util.EventObject;

/**
 * An event with a list of UserQuery objects.
 */
public class RuntimeQueryEvent extends EventObject {

	private QueryList ql;


    /* Constructor */
    /**
     * Creates a new RuntimeQueryEvent object.
     *
     * @param source The object, which has caused the event.
     * @param userQueries A list of UserQuery objects.
     */
    public RuntimeQueryEvent( Object source, QueryList userQueries ) {
        super(source);
        // Stores the caller's list, not a copy, so values a listener fills into the queries are
        // seen by the event's source.
        ql = userQueries;
    }
	
	
	/* public methods */

    /**
     * Returns a part of the event, which is the list of UserQueries.
     *
     * @return an enumeration with the UserQuery objects of this event.
     */
    public QueryEnumeration getQueries() {
        // A null list given to the constructor makes this throw NullPointerException.
        return ql.getQueries();
    }

}
