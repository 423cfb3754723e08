/*
 * Base for tests: holds an id, plain and localized names and a table of string parameters, and
 * gives default no-op init and finish plus null success and runtime-exception messages for
 * subclasses to override. Subclasses read parameters either raw or with %query% references filled
 * from the environment's user input. Equality and hash code depend only on the id. An optional
 * single listener receives the runtime query events that subclasses fire.
 */
package com.torberel.wcm.environmenttest.base.test;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.event.IRuntimeQueryObject;
import com.torberel.wcm.environmenttest.base.test.event.RuntimeQueryEvent;
import com.torberel.wcm.environmenttest.base.test.event.RuntimeQueryListener;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.QueryList;

import java.util.Hashtable;

/**
 * A convenient base class for test implementations.
 */
public abstract class AbstractTest extends Assert implements IMutableTest, IRuntimeQueryObject {

    /**
     * Parameter values keyed by name; setParameter overwrites an earlier value for the same key,
     * and a null key or value makes Hashtable.put throw NullPointerException.
     */
    private Hashtable parameters;

    /**
     * At most one listener is held; while it is null, runtime query events are dropped.
     */
    private RuntimeQueryListener queryListener;

    private String locname, name, id;

    protected AbstractTest(String id) {
        this.id = id;
        parameters = new Hashtable();
        queryListener = null;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    protected boolean hasParameter(String key) {
        return parameters.containsKey(key);
    }

    // The parameter's value may refer to an user query. These references
    // will be resolved here.
    protected String getParameter(ITestEnvironment env, String key) {
        // Example: "dir=%home%/x 50%%" yields "dir=", then env.getUserInput("home"), then "/x
        // 50%"; a lone "%" with no closing partner is copied as is.
        String ret = (String) parameters.get(key);
        if(ret == null) return null;
        StringBuffer b = new StringBuffer();
        int idx;
        while((idx = ret.indexOf('%')) >= 0) {
            b.append(ret.substring(0, idx));
            int endIdx = ret.indexOf('%',idx+1);
            // No closing '%': keep the rest literally and end the loop.
            if(endIdx < 0) {
                b.append(ret.substring(idx));
                ret = "";
            }
            else {
                // An empty reference "%%" is an escaped percent sign.
                if(endIdx == idx+1) {
                    b.append('%');
                    ret = ret.substring(endIdx+1);
                }
                else {
                    String qkey = ret.substring(idx+1,endIdx);
                    String val = env.getUserInput(qkey);
                    // A null answer is appended by StringBuffer as the text "null".
                    b.append(val);
                    ret = ret.substring(endIdx+1);
                }
            }
        }
        b.append(ret);
        return b.toString();
    }

    protected String getParameter(String key) {
        return (String) parameters.get(key);
    }

    public void init(ITestEnvironment env) {
    }

    public void finish(ITestEnvironment env) {
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        // Falls back to the plain name when no localized name was set.
        return locname != null ? locname : getName();
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocalizedName(String name) {
        this.locname = name;
    }

    public int hashCode() {
        return (getId()==null) ? 0 : getId().hashCode();
    }

    /**
     * Any ITest with the same id is equal, including two with null ids; other objects fall back to
     * identity through Object.equals, which matches the id-based hash code.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof ITest)) {
            return super.equals(obj);
        }
        if(getId() == null && ((ITest)obj).getId() == null) return true;
        if(getId() != null && ((ITest)obj).getId() != null) {
            return getId().equals(((ITest)obj).getId());
        }
        return false;
    }

    public String getSuccessMessage() {
        return null;
    }

    public String getLocalizedSuccessMessage() {
        return getSuccessMessage();
    }

    public QueryEnumeration getUserQueries() {
        return QueryEnumeration.EMPTY_ENUMERATION;
    }

    /**
     * Does nothing when no listener is set; the event names this test as its source.
     */
    protected void fireRuntimeQueryEvent(QueryList ql) {
        if (queryListener != null) {
            RuntimeQueryEvent e = new RuntimeQueryEvent(this, ql);
            queryListener.runtimeQuery(e);
        }
    }

    public void setRuntimeQueryListener(RuntimeQueryListener l) {
        queryListener = l;
    }

    public String getLocalizedRuntimeExceptionMessage() {
        return null;
    }

    public String getRuntimeExceptionMessage() {
        return null;
    }
}
