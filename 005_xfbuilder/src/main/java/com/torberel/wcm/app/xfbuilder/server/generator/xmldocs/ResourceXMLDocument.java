/*
 * Collects language resource entries and renders them as TEXT elements under ROOT/RESOURCES. Each
 * entry has a key, text, type, length and skip flag, and is stored under the part of its key after
 * the first underscore. Documents can be chained through setParent: buildDocument writes this
 * document's entries, then each ancestor's in turn, leaving out any ancestor entry whose key
 * matches one already written from the first underscore on. A reference document set with
 * setReference can replace the key of an entry as it is added. isChangedByParent runs the same
 * walk and reports whether any ancestor contributed an entry.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XMLDocument;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ResourceXMLDocument extends XMLDocument {

    /**
     * Field in which flag (text) is saved.
     */
    public static final String TYPE_TXT = "XTXT";
    /**
     * Field in which flag (button) is saved.
     */
    public static final String TYPE_BTN = "XBUT";

    /**
     * Field in which flag (field label) is saved.
     */
    public static final String TYPE_LBL = "XFLD";
    /**
     * Field in which flag (message) is saved.
     */
    public static final String TYPE_MSG = "XMSG";

    /**
     * Used as the length by the addResource overloads that take no length argument.
     */
    private static final String LENGTH_DEFAULT = "0";
    private static final String TYPE_DEFAULT = ResourceXMLDocument.TYPE_LBL;


    /**
     * Created on the first addResource call, so null means no entries; getResourceKey and
     * addResources both return early in that case. Being a TreeMap, it iterates in the string
     * order of the map keys, which sets the order of the TEXT elements.
     */
    private Map m_Resources = null;

    private String m_convversion = "1.1";

    private String m_uid = null;
    private String m_uiddesc = null;

    private String m_project = null;

    private String m_responsible = "XML Forms";
    private String m_package = "EP-KM-CM";
    private String m_domain = "KM";
    private String m_orglang = "EN";
    private String m_desc = null;

    /**
     * Followed by buildDocument and isChangedByParent until null is reached, so the chain must end
     * in null.
     */
    private ResourceXMLDocument m_parent = null;
    /**
     * Read only by addResource and cleared by destroy.
     */
    private ResourceXMLDocument m_ref = null;

    private int m_mode;


    /**
     * Creates a new instance of ResourceXMLDocument class.
     */
    public ResourceXMLDocument() {
        super();
        super.setDocumentAuthor("XML Forms Builder");
        super.setDocumentDescription("Resource XML");
        super.setEncoding("UTF-8");
        this.m_parent = null;
    }

    /**
     * Retrieve the project id.
     *
     * @return    project id.
     */
    public String getProject() {
        return this.m_project;
    }

    /**
     * Sets the project id.
     *
     * @param     value,  project id
     *
     */
    public void setProject(String value) {
        this.m_project = value;
    }

    public String getConvVersion() {
        return this.m_convversion;
    }

    public void setConvVersion(String value) {
        this.m_convversion = value;
    }

    public String getUID() {
        return this.m_uid;
    }

    public void setUID(String value) {
        this.m_uid = value;
    }

    public String getUIDDescription() {
        return this.m_uiddesc;
    }

    public void setUIDDescription(String value) {
        this.m_uiddesc = value;
    }

    public String getResponsible() {
        return this.m_responsible;
    }

    public void setResponsible(String value) {
        this.m_responsible = value;
    }

    public String getPackage() {
        return this.m_package;
    }

    public void setPackage(String value) {
        this.m_package = value;
    }

    public void setParent(ResourceXMLDocument parent) {
        this.m_parent = parent;
    }

    public String getDomain() {
        return this.m_domain;
    }

    public void setDomain(String value) {
        this.m_domain = value;
    }

    public String getOriglang() {
        return this.m_orglang;
    }

    public void setOriglang(String value) {
        this.m_orglang = value;
    }

    public String getDescription() {
        return this.m_desc;
    }

    public void setDescription(String value) {
        this.m_desc = value;
    }

    /**
     * Adds a new entry in a resource list.
     *
     * @param     key,  entry ID
     * @param     value, entry name
     *
     * @return    status flag
     *
     */
    public boolean addResource(String key, String value, boolean skip) {
        // Uses the field-label type and a length of "0".
        return addResource(key, value, ResourceXMLDocument.TYPE_DEFAULT, ResourceXMLDocument.LENGTH_DEFAULT, skip);
    }

    /**
     * Adds a new entry in a resource list.
     *
     * @param     key,  entry ID
     * @param     value, entry name
     * @param     type, flag name
     *
     * @return    status flag
     *
     */
    public boolean addResource(String key, String value, String type, boolean skip) {
        return addResource(key, value, type, ResourceXMLDocument.LENGTH_DEFAULT, skip);
    }

    /**
     * Adds a new entry in a resource list.
     *
     * @param     key,  entry ID
     * @param     value, entry name
     * @param     type, flag name
     * @param     length, max length for field
     *
     * @return    status flag
     *
     */
    public boolean addResource(String key, String value, String type, String length, boolean skip) {
        // A null key throws at indexOf. Example: "abc_title" gives the map key "title". If the
        // reference holds "title" under "xyz_title", that key is stored instead. If "title"
        // already exists, only its key and skip flag are replaced, so value, type and length stay
        // as first added. In that case the result is true only when the key changed; a new entry
        // always returns true.
        String mapKey = null;

        if (this.m_Resources == null) this.m_Resources = new TreeMap();
        mapKey = key;

        // the map key is the part after the first underscore
        int pos = mapKey.indexOf('_');
        if (pos >= 0) {
            mapKey = mapKey.substring(pos + 1);
        }
        if (this.m_ref != null) {
            String rkey = this.m_ref.getResourceKey(mapKey);
            if (rkey != null) {
                key = rkey;
            }
        }

        if (this.m_Resources.containsKey(mapKey)) {
            LangResource l2 = (LangResource)this.m_Resources.get(mapKey);
            boolean ret = !l2.m_key.equals(key);
            l2.m_key = key;
            l2.m_skipTranslation = skip;
            return ret;
        } else {
            LangResource l = new LangResource(key, value, type, length, skip);
            this.m_Resources.put(mapKey, l);
            return true;
        }

    }

    /**
     * Sets the reference document whose resource keys are reused.
     *
     * @param     ref, reference to resource xml document.
     *
     */
    public void setReference(ResourceXMLDocument ref) {
        this.m_ref = ref;
    }

    /**
     * Checks whether the parent documents add resource entries not already
     * contained in this document.
     *
     * @return    flag
     *
     */
    public boolean isChangedByParent() {
        // Builds the same tree as buildDocument and discards it. Entries with an empty key or a
        // null value are never counted, so they cannot make the result true.
        IXMLNode xmlRoot = super.buildDocument("ROOT");
        xmlRoot.addAttribute("CONV_VERSION", this.m_convversion);
        xmlRoot = xmlRoot.addChild(IXMLNode.ELEMENT, null, "RESOURCES");

        Set added = new HashSet();

        ResourceXMLDocument doc = this;
        this.addResources(doc, added, xmlRoot);
        doc = doc.m_parent;

        // The count taken after this document's own entries. Any growth after that comes from
        // ancestors whose entries differ from every entry written before them.
        int s = added.size();

        while (doc != null) {
            this.addResources(doc, added, xmlRoot);
            doc = doc.m_parent;
        }
        boolean ret = (added.size() > s);

        added.clear();

        return ret;
    }

    public IXMLNode buildDocument() {
        IXMLNode xmlRoot = super.buildDocument("ROOT");
        xmlRoot.addAttribute("CONV_VERSION", this.m_convversion);
        xmlRoot = xmlRoot.addChild(IXMLNode.ELEMENT, null, "RESOURCES");

        // The HashSet relies on LangResource equality, so the nearest document wins. For example,
        // if this document holds "abc_title" and its parent holds "def_title", both reduce to
        // "_title" and the parent's entry is skipped.
        Set added = new HashSet();

        ResourceXMLDocument doc = this;
        this.addResources(doc, added, xmlRoot);

        doc = doc.m_parent;
        while (doc != null) {
            this.addResources(doc, added, xmlRoot);

            doc = doc.m_parent;
        }
        added.clear();

        return xmlRoot;
    }

    /**
     * Only the reference is dropped; the parent link and the stored entries are kept.
     */
    public void destroy() {
        super.destroy();
        this.m_ref = null;
    }

    private void addResources(ResourceXMLDocument doc, Set added, IXMLNode root) {
        IXMLNode node = null;
        if (doc.m_Resources == null) return;
        Iterator it = doc.m_Resources.values().iterator();
        LangResource lr = null;
        while (it.hasNext()) {
            lr = (LangResource)it.next();
            // Entries with an empty key or a null value are left out, as are entries equal to one
            // already written. Type and length are never written to the output.
            if (!added.contains(lr) && !XMLDocument.isEmpty(lr.key()) && lr.value() != null) {
                node = root.addChild(IXMLNode.ELEMENT, null, "TEXT", lr.value());
                node.addAttribute("AKEY", lr.key());
                // SKIPTRANSLATION is written only when the flag is true; there is no FALSE form.
                if (lr.skipTranslation()) {
                    node.addAttribute("SKIPTRANSLATION", "TRUE");
                }

                added.add(lr);
            }
        }
    }

    /**
     * Expects the map key, that is the part after the first underscore, and returns the full key
     * stored under it, or null if this document has no such entry.
     */
    public String getResourceKey(String id) {
        if (this.m_Resources == null) return null;
        LangResource res = (LangResource)this.m_Resources.get(id);
        if (res != null) return res.m_key;
        return null;
    }


    /**
     * Equality, hash and ordering look only at the key, never at value, type, length or flag.
     */
    private static class LangResource implements Comparable {
        private String m_key;
        private String m_value;
        private String m_type;
        private String m_length;
        private boolean m_skipTranslation;

        protected LangResource(String key, String value, String type, String length, boolean skip) {
            this.m_key = key;
            this.m_value = value;
            this.m_type = type;
            this.m_length = length;
            this.m_skipTranslation = skip;
        }

        protected String key() {
            return this.m_key;
        }

        protected String value() {
            return this.m_value;
        }

        protected String type() {
            return this.m_type;
        }

        protected String length() {
            return this.m_length;
        }

        protected boolean skipTranslation() {
            return this.m_skipTranslation;
        }

        // keys containing an underscore are compared by the part starting at the first underscore
        public int hashCode() {
            // The substring keeps the underscore: "a_x" and "bb_x" both hash as "_x", while a
            // plain "x" hashes as itself.
            if (this.m_key == null) return 0;
            int idx = this.m_key.indexOf('_');
            if (idx < 0) return this.m_key.hashCode();
            String k = this.m_key.substring(idx);
            return k.hashCode();
        }

        public boolean equals(Object obj) {
            // A key with an underscore never equals one without: "x" and "a_x" differ because "x"
            // is compared against "_x". Objects that are not LangResource fall back to identity.
            // Two null keys count as equal.
            if (!(obj instanceof LangResource)) return super.equals(obj);
            LangResource l = (LangResource)obj;
            if (this.m_key == null && l.m_key == null) return true;
            if (this.m_key == null || l.m_key == null) return false;
            int idx1 = this.m_key.indexOf('_');
            int idx2 = l.m_key.indexOf('_');
            if (idx1 < 0 && idx2 < 0) return this.m_key.equals(l.m_key);
            if (idx1 < 0 || idx2 < 0) return false;
            String k1 = this.m_key.substring(idx1);
            String k2 = l.m_key.substring(idx2);
            return k1.equals(k2);
        }

        /**
         * Order matches equals. Null keys sort first, and keys with an underscore sort before
         * plain keys. Two underscore keys compare by their tails, so "z_a" precedes "a_b" because
         * "_a" < "_b". A non-LangResource argument throws ClassCastException.
         */
        public int compareTo(Object obj) {
            if (!(obj instanceof LangResource)) throw new ClassCastException();
            LangResource l = (LangResource)obj;
            if (this.m_key == null) {
                if (l.m_key == null) return 0;
                return -1;
            } else if (l.m_key == null) return 1;

            int idx1 = this.m_key.indexOf('_');
            int idx2 = l.m_key.indexOf('_');
            if (idx1 < 0 && idx2 < 0) return this.m_key.compareTo(l.m_key);
            if (idx1 >= 0 && idx2 >= 0) {
                String k1 = this.m_key.substring(idx1);
                String k2 = l.m_key.substring(idx2);
                return k1.compareTo(k2);
            }
            if (idx1 >= 0) return -1;
            return 1;
        }

        public String toString() {
            // Prints null parts as empty, for example "key=" when the value is null.
            return (this.m_key == null ? "" : this.m_key) + "=" + (this.m_value == null ? "" : this.m_value);
        }
    }
}
