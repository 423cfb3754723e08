package com.torberel.wcm.util.enums;

import java.io.Serializable;

/**
 * Equality, hashing and compare() use only m_code; description affects only toString(). Instances
 * of different subclasses with the same code are therefore equal.
 */
public abstract class AbstractEnum implements Serializable

{
    protected int m_code;
    protected String description;

    protected AbstractEnum(final int code)
    {
        m_code = code;
    }

    protected AbstractEnum(int code, String description)
    {
        this(code);
        this.description = description;
    }

    protected int getValue()
    { return m_code; }

    public int hashCode()
    { return m_code; }

    public boolean equals(Object code)
    {
        if (this == code)
        {
            return true;
        }
        // we can't restrict to final classes so
        // we have to track for inheritance
        else if(code instanceof AbstractEnum)
        {
            // Matches any AbstractEnum subclass by code, which keeps equals consistent with
            // hashCode returning m_code.
            return (m_code == ((AbstractEnum) code).getValue());
        }
        else
        {
            return false;
        }
    }

    /**
     * returns a String represenatation of the Object
     * @return the description String, or the default representation if no description is set
     */
    public String toString(){
    	return (null == description)?super.toString():description;
    }

    public int compare(AbstractEnum to)
    {
        if (m_code < to.getValue())
        {
            return -1;
        }
        else if (m_code > to.getValue())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    // map into old enum system
    protected AbstractEnum map2Old_Internal()
    {
        // The anonymous subclass copy has the same code, so it equals this instance.
        return new AbstractEnum(m_code, description) {};
    }

}
