/*
 * Checks names against a whitelist of printable ASCII characters, 0x20 to 0x7e, minus the quote,
 * angle bracket, wildcard, slash, pipe, ampersand and colon characters set in the static block.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import java.util.BitSet;

public class CheckName
{
    private static BitSet allowed;
    private static BitSet formAllowed;
    static
    {
        allowed= new BitSet ();
        formAllowed= new BitSet ();
        // Both sets start with the same range and lose the same characters, so the two checks
        // differ only in checkName's rule about spaces.
        for (int i= 0x20; i < 0x7f; i++)
        {
            allowed.set (i);
            formAllowed.set (i);
        }
        BitSet forbid= new BitSet ();
        // characters not allowed in names
        forbid.set (0x27); // '
        forbid.set (0x22); // "
        forbid.set (0x3c); // <
        forbid.set (0x3e); // >
        forbid.set (0x3f); // ?
        forbid.set (0x2a); // *
        forbid.set (0x5c); // backslash \
        forbid.set (0x2f); // /
        forbid.set (0x7c); // |

        forbid.set (0x26); // &
        forbid.set (0x3a); // :

        allowed.andNot (forbid);
        formAllowed.andNot (forbid);
    }

    public CheckName ()
    {
    }

    public static boolean checkName (String name)
    {
        if (name.length () == 0)
        {
            return false;
        }
        // Spaces inside a name pass but not at either end: "my form" is accepted and " form"
        // rejected. Any character outside the set, such as a tab or a non-ASCII letter, also
        // fails.
        if (name.startsWith (" ") || name.endsWith (" "))
        {
            return false;
        }
        else
        {
            char[] ch= name.toCharArray ();
            for (int i= 0; i < ch.length; i++)
            {
                if (!allowed.get (ch[i]))
                {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Same test without the space rule, so " form" passes here; a null name throws
     * NullPointerException in both methods.
     */
    public static boolean checkFormName (String name)
    {
        if (name.length () == 0)
        {
            return false;
        }
        char[] ch= name.toCharArray ();
        for (int i= 0; i < ch.length; i++)
        {
            if (!formAllowed.get (ch[i]))
            {
                return false;
            }
        }
        return true;
    }

}
