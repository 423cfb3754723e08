/*
 * Carries the outcome of a virus scan as a ResourceException. The constructor turns the return
 * code into a message looked up in a resource bundle named after this class, with built-in English
 * fallbacks. The scanner's error description and infection text are kept separately, and their
 * getters substitute fixed text when they are blank.
 */
package com.torberel.wcm.repository;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A class that represents exception occurring during a virusscan
 */
public class VirusContentException extends ResourceException {

    /**
     * Return code of the scan; it selects the message key in getBundleText(int).
     */
    private int rc;
    private String desc;
    private String inf;

    private VirusContentException() {
        this.desc=getBundleText("noerror", "No error");
        rc=0;
    }

    /**
     * The superclass message comes from rc alone, so errordesc and s never appear in getMessage;
     * for example rc -2 yields the "virus" text.
     */
    public VirusContentException(int rc, String errordesc, String s) {
        super(getBundleText(rc));
        this.desc=errordesc;
        this.inf=s;
        this.rc=rc;
    }

    public int getReturncode() {
        return rc;
    }

    public String getErrorDesc() {
        // Blank means null or only whitespace, so "  " also gets the placeholder.
        if (desc==null || desc.trim().equals("")) return "no error description available";
        return desc;
    }

    public String getInfection() {
        if (inf==null || inf.trim().equals("")) return "no virus information available";
        return inf;
    }

    public String getMessage() {
        return super.getMessage();
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * returns a text from the resource bundle
     * @param key bundle lookup
     * @param defaultText text to use if key is not found
     * @return the text
     */
    private static String getBundleText(String key, String defaultText) {
        String result = null;
        try {
            // getBundle throws MissingResourceException when no bundle exists for this class name,
            // and getString throws it when the key is absent, so both cases use the default.
            result = ResourceBundle.getBundle(VirusContentException.class.getName()).getString(key);

        }
        catch (MissingResourceException e) {
            result = defaultText;
        }

        return result != null? result : defaultText;
    }

    /**
     * returns a text from the resource bundle
     * using a corresponding key for the rc
     * @param rc rc
     * @return the text
     */
    private static String getBundleText(int rc) {
        String key, defaultText;
        // Only -6, -3 and -2 get their own keys; every other code, including 0 or positive values,
        // gets the generic "scan" text.
        if (rc==-6) {
            key="blocked";
            defaultText="Operation failed. Scanned content violates a policy (set in the virus scan engine) - please contact your system administrator";
        }
        else if (rc==-3) {
            key="macro";
            defaultText="Operation failed. Active Content found during scan - please contact your system administrator";
        }
        else if (rc==-2) {
            key="virus";
            defaultText="Operation failed. Virus found - please contact your system administrator";
        }
        else {
            key="scan";
            defaultText="Operation failed. Error scanning document - please contact your system administrator";
        }

        String result = null;
        try {
            result = ResourceBundle.getBundle(VirusContentException.class.getName()).getString(key);

        }
        catch (MissingResourceException e) {
            result = defaultText;
        }
        return result != null? result : defaultText;
    }

    public String toString()
    {
      String s = getClass().getName();
      // The text comes from the error description, not the bundle message, so it reads as the
      // class name, ": " and the scanner's description.
      String message = getErrorDesc();
      if (message == null)
        message = getLocalizedMessage();
      return message != null ? s + ": " + message : s;
    }

}
