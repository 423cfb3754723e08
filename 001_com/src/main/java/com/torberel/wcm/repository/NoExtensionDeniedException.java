package com.torberel.wcm.repository;

import com.sap.netweaver.bc.rf.common.namespace.ResourceNameInvalidException;
import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/**
 * indicates that the actual filename of a newly created or renamed resource misses the extension and
 * the write access configuration of this file extension is restricted to 'no extension'. This exeption
 * bundles the resource whose location is used for the localized message.
 */
public class NoExtensionDeniedException extends InvalidNameException {

    // generated id
    private static final long serialVersionUID = 6486709848192645553L;
    //trace
    private static Location log = Location.getLocation(NoExtensionDeniedException.class);

    /**
     * Bundle key of the message text; it receives the location as its argument.
     */
    private static final String no_extension_forbidden = "no_extension_forbidden";

    /**
     *
     * @param msg the exception message name is incorrect
     * @param ni containing provided information
     */
    public NoExtensionDeniedException(String msg, NameInfo ni, IResource res) {
        super(msg, ni);
        this.res = res;
    }

    /**
     * @param newEx the name resource exception
     * @param ni containing provided information
     */
    public NoExtensionDeniedException(ResourceNameInvalidException newEx, NameInfo ni, IResource res) {
        super(newEx, ni);
        this.res = res;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.repository.ResourceException#getLocalizedMessage()
     */
    public String getLocalizedMessage() {
        // Without a locale no bundle lookup is possible, so a fixed, unlocalized text is returned.
        if (getLocale() == null) {
            return "NoExtensionDeniedException";
        }
        String pathResource = null;
        try {
            // The first RID segment is the location named in the message; a null res makes this
            // throw NullPointerException.
            pathResource = res.getRID().getFirstSegment();
        }catch(ResourceException re){
            log.errorT("com.torberel.wcm.repository.NoExtensionDeniedException.getLocalizedMessage()", "Failed to get the RID of the resource "+LoggingFormatter.extractCallstack(re));   
            // If the RID cannot be read, the localized word under key "current" is used, so a
            // message is still produced.
            pathResource = getBundle().getString("current", getLocale());
        }
        return getBundle().getString(no_extension_forbidden, getLocale(), pathResource);
    }
}
