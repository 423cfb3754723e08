/*
 * Upgrades a loaded form tree to the conventions of the item version now in use, given the version
 * the form was saved with. importForm applies each step only when its version condition holds:
 * forms older than 6.3.1 opened by 6.3.1 or later have their table dimension property forced,
 * forms with no recorded version get their property references normalised, and every form has
 * image path aliases rewritten. The recursive helpers reach the whole item tree through
 * childIterator(0). getVersion parses version strings into the nested Version value type, which
 * compares them part by part.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.util.Iterator;

public class FormModelImporter
{
    /**
     * Constants for the different compatibility changes.
     * They are simple string constants. Add more if needed!
     */
    
    // for 6.3.1
    private static final String PROP_TABLEDIM = "tableDim";
    private static final String PROP_TABLEDIM_CONTROLS = "controls";


    // check the locations of all resources
    private static final String PROP_URL = "url";
    private static final String PROP_HREF = "href";
    private static final String PROP_BGIMAGE = "background-image";
    private static final String PROP_BUTTONIMAGE = "buttonimage";
    private static final String PROP_STARTIN = "startin";
    private static final String PROP_PROPERTYREF = "propertyRef";
    private static final String PROP_VAL_PRJIMAGEPATH = "%projectimagepath%";
    private static final String PROP_VAL_IMAGEPATH = "%imagepath%"; 
    private static final String PROP_VAL_PRJROOT = "%projectroot%";
    private static final String PROP_VAL_XMLFORMSROOT = "%xmlformsroot%";

    
    /**
     * Value for a missing or unparsable version; its -1 parts make any parsed version compare as
     * newer.
     */
    private static Version unknownVersion = new Version(-1,-1,-1);
    
    private Version oldFormItems;
    private Version newFormItems;

    
    public FormModelImporter(Version oldFormItems
                , Version newFormItems ) {
        
        this.oldFormItems = oldFormItems;
        this.newFormItems = newFormItems;
    }

    public void importForm(FormItem  form)
    {
       
        // For example, an old 6.2.5 with a new 6.3.1 passes both tests, so tableDim is set to
        // controls, while an old 6.3.1 does not.
        Version v6_3_1 = new Version(6,3,1);
        if ( (newFormItems.equals(v6_3_1) || newFormItems.isNewer(v6_3_1))
            && oldFormItems.isOlder(v6_3_1)) {
            // Attention: this may lead to loss of information
            form.setProperty( PROP_TABLEDIM, PROP_TABLEDIM_CONTROLS, true );
        }
        
        // Property references are rewritten only when the saved form had no usable version and the
        // running version is known.
        if ( newFormItems.isNewer(unknownVersion)
            && oldFormItems.equals(unknownVersion) ) {
            importResourceProperties(form);
        }
        // Alias replacement runs on every import, whatever the versions.
        replaceAliases(form);
            
    }
    
    /**
     * A propertyRef such as x/Properties/title, with no colon after the prefix, becomes
     * /Properties/default:title. Anything before the prefix is dropped. References that already
     * contain a colon after the prefix, or have nothing after it, are left alone. Children are
     * processed recursively.
     */
    private void importResourceProperties (FormItem  item) {
        
        if ( item.hasProperty(PROP_PROPERTYREF) ) {
            String pref = item.getProperty(PROP_PROPERTYREF).getStringValue();
            if ( pref!=null ) {
                int idx = pref.indexOf("Properties/");
                if ( idx >= 0 ) {
                    String prop = pref.substring(idx+"Properties/".length());
                    idx = prop.indexOf(':');
                    if ( !"".equals(prop) && idx < 0 ) {
                        prop = "default:"+prop;
                        item.setProperty(PROP_PROPERTYREF,
                            "/Properties/"+prop,true);
                    }
                }
            }
        }
        Iterator it = item.childIterator(0);
        while ( it.hasNext() ) {
            FormItem ch = (FormItem) it.next();
            importResourceProperties(ch);
        }
    }
    
    /**
     * Checks a fixed set of resource-location properties on the item, then recurses into all
     * children.
     */
    private void replaceAliases (FormItem item ) {
        
        if ( item.hasProperty(PROP_URL) ) {
            replaceAliases(item,PROP_URL);
        }
        if ( item.hasProperty(PROP_HREF) ) {
            replaceAliases(item,PROP_HREF);
        }
        if ( item.hasProperty(PROP_BGIMAGE) ) {
            replaceAliases(item,PROP_BGIMAGE);
        }
        if ( item.hasProperty(PROP_BUTTONIMAGE) ) {
            replaceAliases(item,PROP_BUTTONIMAGE);
        }
        if ( item.hasProperty(PROP_STARTIN) ) {
            replaceAliases(item,PROP_STARTIN);
        }
        Iterator it = item.childIterator(0);
        while ( it.hasNext() ) {
            FormItem ch = (FormItem) it.next();
            replaceAliases(ch);
        }
    }
    
    /**
     * Only a leading alias is replaced: %imagepath%/a.gif becomes %xmlformsroot%/a.gif, and
     * %projectimagepath%/a.gif becomes %projectroot%/a.gif. Other values stay unchanged.
     */
    private void replaceAliases(FormItem item, String propKey) {
        
        String pval = item.getProperty(propKey).getStringValue();
        if ( pval.startsWith(PROP_VAL_IMAGEPATH) ) {
            pval = PROP_VAL_XMLFORMSROOT +
                pval.substring(PROP_VAL_IMAGEPATH.length());
            item.setProperty(propKey,pval,true);
        } else if ( pval.startsWith(PROP_VAL_PRJIMAGEPATH) ) {
            pval = PROP_VAL_PRJROOT +
                pval.substring(PROP_VAL_PRJIMAGEPATH.length());
            item.setProperty(propKey,pval,true);
        }
        
    }
    
    
    public static Version getVersion (String vs){
        
        if ( vs == null )
            return unknownVersion;
        
        try {
            int idx = vs.indexOf('.');
            if ( idx > 0 ) {
                String maj = vs.substring(0,idx);
                int imaj = Integer.parseInt(maj);
                vs = vs.substring(idx+1);
                idx = vs.indexOf('.');
                if ( idx > 0 ) {
                    String min = vs.substring(0,idx);
                    int imin = Integer.parseInt(min);
                    vs = vs.substring(idx+1);
                    if ( !"".equals(vs) ) {
                        String mic = vs;
                        int imic = Integer.parseInt(mic);
                        return new Version(imaj,imin,imic);
                    } else {
                        return new Version(imaj,imin,0);
                    }
                } else {
                    return new Version(imaj,"".equals(vs) ? 0 : Integer.parseInt(vs),0);
                }
            }
        } catch ( NumberFormatException e ) {
            return unknownVersion;
        }
        
        return unknownVersion;
        
    }
    
    public static class Version implements Comparable {
        
        private int major;
        private int minor;
        private int micro;
        
        Version(int major, int minor, int micro) {
            this.major = major;
            this.minor = minor;
            this.micro = micro;
        }
        
        public int getMajor() {
            return major;
        }
        
        public int getMinor() {
            return minor;
        }
        
        public int getMicro() {
            return micro;
        }
        
        /**
         * Versions are equal when all three parts match; any other object falls back to identity.
         */
        public boolean equals (Object o) {
            if ( o instanceof Version )
                return equals((Version) o);
            else
                return super.equals(o);
        }
        
        public boolean equals (Version v) {
            return this == v
                || ( major == v.major && minor == v.minor
                    && micro == v.micro);
        }
        
        /**
         * ORing the parts keeps the hash consistent with equals, since equal versions give equal
         * results; 6.3.1 hashes to 7.
         */
        public int hashCode() {
            return major|minor|micro;
        }
        
        /**
         * Trailing zero parts are left out: 6.3.0 prints as V 6.3, and 6.0.1 prints as V 6 because
         * a zero minor hides the micro as well. A major of 0 or less prints as unknown.
         */
        public String toString() {
            
            if (major > 0 ) {
                if ( minor > 0 ) {
                    if ( micro > 0 ) {
                        return "V "+major+"."+minor+"."+micro;
                    } else {
                        return "V "+major+"."+minor;
                    }
                } else {
                    return "V "+ major;
                }
            } else {
                return "UNKNOWN Version";
            }
        }
        
        /**
         * A non-Version argument returns a large negative number, so this version sorts before it.
         */
        public int compareTo (Object o ) {
            if ( !(o instanceof Version ) ) {
                return -1000000;
            }
            
            Version v = (Version) o;
            int dmaj = major - v.major;
            int dmin = minor - v.minor;
            int dmic = micro - v.micro;
            
            // The first differing part decides: 6.3.1 against 6.2.5 gives 3 - 2 = 1.
            return dmaj != 0 ? dmaj : ( dmin != 0 ? dmin : dmic );
        }
        
        /**
         * The first differing part decides: 6.3.1 is newer than 6.2.9 because the minor part is
         * compared before the micro part.
         */
        public boolean isNewer(Version v){
            return major > v.major
                || ( major == v.major && minor > v.minor )
                || ( major == v.major && minor == v.minor && micro > v.micro );
        }
        
        /**
         * Mirror of isNewer. Equal versions are neither newer nor older, which is why importForm
         * tests equals separately.
         */
        public boolean isOlder(Version v){
            return major < v.major
                || ( major == v.major && minor < v.minor )
                || ( major == v.major && minor == v.minor && micro < v.micro );
        }
    }
}
