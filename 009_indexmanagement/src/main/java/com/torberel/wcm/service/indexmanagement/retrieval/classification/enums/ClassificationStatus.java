package com.torberel.wcm.service.indexmanagement.retrieval.classification.enums;

import com.torberel.wcm.util.enums.AbstractEnum;

/**
 * Objects of this class are used as enumeration objects.
 */
public final class ClassificationStatus extends AbstractEnum
{
    // enum value
    //
    public static final ClassificationStatus CLASSIFIED            = new ClassificationStatus(1);
    public static final ClassificationStatus TO_CLASSIFY           = new ClassificationStatus(2);
    public static final ClassificationStatus NEVER_TO_CLASSIFY     = new ClassificationStatus(3);
    public static final ClassificationStatus TEMP_NOT_TO_CLASSIFY  = new ClassificationStatus(4);

    /**
     * Constructor.
     * Private and therefore not available to user of this class.
     *
     * @param code int - Code of the enum value to be constructed.
     */
    private ClassificationStatus(int code)
    {
        // The code is the only state. The four constants are the only instances, since the
        // constructor is private and the class is final.
        super(code);
    }

    /**
     * Maps each of the four values to fixed English text. The else branch gives an empty string,
     * never null, so callers can print the result without a null check.
     */
    public String toString()
    {
        // Starts as null but every branch assigns it, so the method never returns null.
        String string = null;

        if(this.equals(CLASSIFIED)) {
            string = "classified";
        } else if (this.equals(TO_CLASSIFY)) {
            string = "to classifiy";
        } else if (this.equals(NEVER_TO_CLASSIFY)) {
            string = "never to classify";
        } else if (this.equals(TEMP_NOT_TO_CLASSIFY)) {
            string = "temporarily not to classify";
        } else {
            string = new String();
        }

        return string;
    }
}
