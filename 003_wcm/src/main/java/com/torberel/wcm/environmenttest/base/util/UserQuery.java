package com.torberel.wcm.environmenttest.base.util;

/**
 * A question, which has to be answered by the framework user.
 */
public class UserQuery {

    /**
     * The type is fixed at construction and decides the class of value: Integer, Boolean, char[]
     * or String.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_PASSWORD = 3;

    private String key;
    private String name;
    private int type;
    private Object value;


    /* Constructor */

    /**
     * Creates a new UserQuery object.
     *
     * @param key a test specific key, that identifies the query.
     * @param name the display name of the question that will be asked to the user.
     * @param defaultValue the default value of the query. If it is <code>null</code> then the default value will be the type default.
     * @param type the type of the query. The value can be set bo the TYPE_-constants of this class.
     */
    public UserQuery( String key, String name, String defaultValue, int type ) {
        this.key = key;
        this.name = name;
        // type must be set before parseDefault, which switches on it.
        this.type = type;
        Object v = parseDefault(defaultValue);
        value = v;
    }


    /* public methods */

    /**
     * Sets the value as a string.
     * For password queries the value is reset to an empty password.
     *
     * @param val the value of the query.
     */
    public void setStringValue(String val) {
        // Text that is not a number gives 0 for TYPE_INTEGER. For TYPE_PASSWORD, val is ignored
        // and a new empty array replaces the old one.
        Object v = parseDefault(val);
        value = v;
    }

    /**
     * Gets the test specific key, that identifies the query.
     *
     * @return the test specific key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the type of the UserQuery.
     *
     * @return the type of the UserQuery.
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the display name of the question, which will be asked to the user.
     * @return the display name of the question, which will be asked to the user.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the question.
     * <br/><br/>
     * For the {@link #TYPE_PASSWORD TYPE_PASSWORD} type, the value is a <code>char[]</code>.
     *
     * @return the value of the question.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Gets the value of the question as a string.
     * <br/><br/>
     * For the {@link #TYPE_PASSWORD TYPE_PASSWORD} type, this method will return <code>null</code>.
     *
     * @return the value of the query.
     */
    public String getValueAsString() {
        switch(type) {
            case TYPE_BOOLEAN:
                if (Boolean.TRUE.equals(value))
                    return "true";
                else
                    return "false";
            case TYPE_INTEGER:
                // The cast holds because setValue and parseDefault only store an Integer for this
                // type.
                return ((Integer) value).toString();
            case TYPE_PASSWORD:
                return null;
            case TYPE_STRING:
                return (String) value;
            default:
                return null;
        }
    }

    /**
     * Sets the value of the UserQuery.
     *
     * @throws ClassCastException in case of a type error.
     *
     * @param value value of the query.
     */
    public void setValue(Object value) {
        checkType(value);
        // checkType runs first, so a rejected value leaves the old value, including an old
        // password, untouched.
        clearPassword();
        this.value = value;
    }


    /* private methods */

    private Object parseDefault(String str) {
        switch(type) {
            case TYPE_INTEGER:
                // Null or unparsable text, e.g. "12a", falls back to 0.
                if (str == null)
                    return new Integer(0);
                else
                    try {
                        return new Integer(str);
                    }
                    catch (NumberFormatException nfe) {
                        return new Integer(0);
                    }

            case TYPE_BOOLEAN:
                // Only "true" in any letter case gives TRUE. Null and any other text, e.g. "yes",
                // give FALSE.
                if ("true".equalsIgnoreCase(str))
                    return Boolean.TRUE;
                else
                    return Boolean.FALSE;

            case TYPE_PASSWORD:
                // The given default is ignored, so passwords always start empty.
                return new char[0];

            case TYPE_STRING:
                if (str == null)
                    return "";
                else
                    return str;

            // An unknown type stores null, and checkType then accepts any value.
            default:
                return null;
        }
    }

    private void checkType(Object value) {
        switch (type) {
            case TYPE_INTEGER:
                if (value instanceof Integer)
                    break;
                else
                    throw new ClassCastException();
            case TYPE_BOOLEAN:
                if (value instanceof Boolean)
                    break;
                else
                    throw new ClassCastException();
            case TYPE_PASSWORD:
                // Null is allowed here, so clearPassword must check for it.
                if ( (value == null) || (value instanceof char[])  )
                    break;
                else
                    throw new ClassCastException();
            case TYPE_STRING:
                if (value instanceof String)
                    break;
                else
                    throw new ClassCastException();
        }
    }

    private void clearPassword() {
        if(type == TYPE_PASSWORD) {
            // Zeroes the old array in place, so a caller still holding it from getValue sees only
            // zeros.
            char[] ch = (char[]) value;
            if( ch != null )
                for(int i=0; i<ch.length; i++)
                    ch[i] = 0;
        }
    }
}
