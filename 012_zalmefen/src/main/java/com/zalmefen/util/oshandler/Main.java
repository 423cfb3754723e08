package com.zalmefen.util.oshandler;

import java.util.Locale;

/**
 * Checks the operating system the server is started on.
 */
public class Main
{
    /** Operating systems the server runs on, matched against the start of "os.name". */
    private static final String[] KNOWN_OS = {
        "windows", "linux", "sunos", "solaris", "hp-ux", "aix", "os/400", "z/os", "mac os"
    };

    /**
     * Prints the operating system and tells whether it is a known one. An unknown system gets a
     * warning only; the start goes on.
     * @return true for a known operating system
     */
    public static boolean checkOS ()
    {
        String os = System.getProperty ("os.name", "");
        String name = os.toLowerCase (Locale.ENGLISH);
        System.out.println ("Operating system: " + os + " " + System.getProperty ("os.version", "")
            + " (" + System.getProperty ("os.arch", "") + ")");
        for (int i = 0; i < KNOWN_OS.length; i++)
        {
            if (name.startsWith (KNOWN_OS[i]))
                return true;
        }
        System.out.println ("Warning: the operating system \"" + os + "\" is not known to the server.");
        return false;
    }
}
