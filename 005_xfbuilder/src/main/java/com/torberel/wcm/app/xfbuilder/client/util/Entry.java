/*
 * Immutable record of one change of type ATTRIBUTE, PROPERTY or OPTION, holding the old and new
 * name, the old and new value, and an optional parent. The shorter constructors delegate to the
 * full one, passing null for the fields they omit.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

    class Entry
    {
        public final static int ATTRIBUTE     = 0;
        public final static int PROPERTY      = 1;
        public final static int OPTION        = 2;

        /**
         * One of ATTRIBUTE, PROPERTY or OPTION; the constructor stores any int as given.
         */
        private int             type;

        private String          oldVal;

        private String          newVal;

        private String          oldName;

        private String          newName;

        private String          parent;

        public Entry (int type, String oldName, String newName)
        {
            this (type, oldName, newName, null, null, null);
        }

        public Entry (int type, String oldName, String newName, String oldVal, String newVal)
        {
            this (type, oldName, newName, oldVal, newVal, null);
        }

        public Entry (
            int type,
            String oldName,
            String newName,
            String oldVal,
            String newVal,
            String parent)
        {
            this.type= type;
            // Null names and values become empty strings, so their getters never return null,
            // while parent keeps null. For example, new Entry(PROPERTY, "a", "b") has old and new
            // values "" and parent null.
            if (oldName == null)
                this.oldName= "";
            else
                this.oldName= oldName;
            if (newName == null)
                this.newName= "";
            else
                this.newName= newName;
            if (oldVal == null)
                this.oldVal= "";
            else
                this.oldVal= oldVal;
            if (newVal == null)
                this.newVal= "";
            else
                this.newVal= newVal;
            this.parent= parent;
        }

        public int getType ()
        {
            return type;
        }

        public String getOldVal ()
        {
            return oldVal;
        }

        public String getNewVal ()
        {
            return newVal;
        }

        public String getOldName ()
        {
            return oldName;
        }

        public String getNewName ()
        {
            return newName;
        }

        public String getParent ()
        {
            return parent;
        }
    }
