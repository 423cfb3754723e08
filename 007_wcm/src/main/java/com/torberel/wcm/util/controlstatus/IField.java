/*
 * Contract for a single field: its identifier, read-only flag, current value, meta information by
 * MetaInfo type, and status information.
 */
package com.torberel.wcm.util.controlstatus;

public interface IField {
    public FieldIdentifier getIdentifier();

    public boolean isReadOnly();

    public String getCurrentValue();

    public String getMetaInfo(MetaInfo type);

    public void setCurrentValue(String value);

    public StatusInformation getStatusInformation();

}
