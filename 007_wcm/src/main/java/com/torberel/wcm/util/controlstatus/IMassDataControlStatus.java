package com.torberel.wcm.util.controlstatus;

import java.util.List;

//Extension: Management of mass data
public interface IMassDataControlStatus {

    public int getEntrySize();

    public List getMassFields();

    /**
     * Each entry's fields come as one FieldSet. getEntrySize gives the entry count.
     */
    public FieldSet getFieldSet(int entryPos);

}
