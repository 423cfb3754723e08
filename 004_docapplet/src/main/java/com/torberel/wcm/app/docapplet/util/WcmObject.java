package com.torberel.wcm.app.docapplet.util;

/**
 * Order type constants. MANUAL is defined relative to NONE, so it is 1.
 */
public class WcmObject
{
    /** Unspecified order
    */
    public static final int ORDER_TYPE_NONE       = 0x0;
    /** The order is set by the user who manually manipulated the order of the objects in the folder
    */
    public static final int ORDER_TYPE_MANUAL               = WcmObject.ORDER_TYPE_NONE   + 1; 

}
