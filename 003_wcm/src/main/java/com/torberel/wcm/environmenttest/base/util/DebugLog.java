/*
 * Prints debug lines to standard output, prefixed by the caller's class name or toString, while
 * the static flag is on.
 */
package com.torberel.wcm.environmenttest.base.util;

import java.io.PrintStream;

public class DebugLog {

    private static boolean enabled = true;


    /* public methods */
    
    public static PrintStream getStream() {
        // Returns null when disabled, so callers must check before writing.
        return enabled ? System.out : null;
    }

    public static void print( Class caller, String msg ) {
        if( enabled )
            System.out.println("(CL)"+(caller!=null?caller.getName():"null")+": "+msg);
    }

    public static void print( Object caller, String msg ) {
        if( enabled )
            System.out.println((caller!=null?caller.toString():"null")+": "+msg);
    }

}
