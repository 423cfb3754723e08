/*
 * Holds one entry's fields keyed by FieldIdentifier, together with an ID and a selection flag that
 * starts false. Fields are found by identifier value, since FieldIdentifier compares by its string
 * ID.
 */
package com.torberel.wcm.util.controlstatus;

import com.torberel.wcm.util.uuid.UUID;

import java.util.HashMap;

public class FieldSet {
    /**
     *  A set of fields, representing an entry def.
     */
    private HashMap fields = new HashMap();
    private boolean selected = false;
    private String ID = null;

    /**
     * Generates a UUID string as the ID when none is given.
     */
    public FieldSet() {
        ID = new UUID().toString();
    }

    public FieldSet(String ID) {
        this.ID = ID;
    }

    public String getID() {
        return ID;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int size() {
        return fields.size();
    }

    /**
     * Replaces any field stored under an equal identifier and returns it, or returns null if there
     * was none.
     */
    public IField putField(FieldIdentifier ID, IField field) {
        return (IField) fields.put(ID, field);
    }

    public IField getField(FieldIdentifier ID) {
        return (IField) fields.get(ID);
    }
}
