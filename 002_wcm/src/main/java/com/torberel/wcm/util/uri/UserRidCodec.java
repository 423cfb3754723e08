package com.torberel.wcm.util.uri;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.regex.Pattern;

/**
 * Handles the encoding and the decoding of RID's user-IDs. The purpose of these encoding
 * and decoding is to get rid of so-called escape-characters ( - "\\" ""/" "~" "?" - ) which would
 * be interpreted during access or create operations. Extensible way to correct RID's user-IDs in
 * an easy way! Just add new mapping to the static instance.
 *
 */
public class UserRidCodec {

    private static Location loc = Location.getLocation(UserRidCodec.class.getName());

   /**
     * Declaration for prefix which marks that a String was already encoded
     */
    private static final String ENCODED = "~~";
    /**
     * List of String which are interpreted as not allowed characters ( == escape-characters )
     * within RID's user-IDs. If you need to add a new allowed/not allowed sequence define your
     * new entry sequence at the end and the correspondent replacement character in the second array
     */
    private static final String[] escapeCharacter = new String[] { "~u1", "~u2", "~u3", "~u4"};
    /**
     * List of characters which are interpreted as not allowed characters ( == escape-characters )
     * within RID's user-IDs. If you need to add a new allowed/not allowed sequence define your
     * new entry sequence at the end and the correspondent replacement character in the second array
     *
     */
    private static final String[] notAllowedCharacter = new String[] { "~", "/", "?", "\\"};

    /**
     * Same characters as notAllowedCharacter, held as chars. The three arrays are parallel: entry
     * i of escapeCharacter decodes to entry i here and in notAllowedCharacter. They must keep
     * equal length and the same order.
     */
    private static final char[] notAllowedChars = new char[]{'~', '/', '?', '\\'};

    /**
     * Escape sequence which is not replaced by a regular expression in
     * {@link #replaceAll(String, String, String)} but literally, since its
     * replacement is a backslash.
     */
    private static final String NOT_PATTERN_ENABLE = "~u4";

    /**
     * Tests if a user-ID (==RID) contains escape-characters which have to be replaced.
     *
     * @param uri which is checked for escape-characters
     * @return <code>boolean</code> <code>true</code> if the user-ID (==RID) contains escape-
     * characters, <code>false</code> otherwise
     *
     */
    public static boolean encodingNecessary(String uri) {

        // Null and empty IDs never need encoding.
        if (uri==null || uri.length()<1) return false;

        // no need to encode
        // the entry is already encoded
        if (isEncoded(uri)) {
            // An ID that starts with ENCODED and already holds an escape sequence is returned
            // unchanged, so encoding it again does not add a second prefix.
            return false;
        }

        // entry contains at least one not allowed character
        for (int i = 0; i < notAllowedChars.length; i++) {
            if (uri.indexOf(notAllowedChars[i]) >= 0) {
                return true;
            }
        }

        // else: nothing to do
        return false;

    }

    /**
     * Checks if a user-ID (==RID) was already encoded.
     * If yes, then this name must not be encoded or decoded again
     *
     * @param uri which is checked if it's already encoded
     * @return <code>boolean</code> <code>true</code> if the user-ID is already encoded, <code>false</code> otherwise
     *
     */
    public static boolean isEncoded(String uri) {
        // not encoded:
        if (
                uri==null ||
                uri.length()<=ENCODED.length() ||
                !uri.startsWith(ENCODED))
            return false;

        for (int i=0; i < escapeCharacter.length; i++) {
            if (uri.indexOf(escapeCharacter[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces '~', '/', '?' and '\' by their escape sequences and prefixes ENCODED. Example:
     * "a/b" becomes "~~a~u2b". Null, empty or already encoded input, or input without these
     * characters, is returned as the same instance.
     */
    public static String Encode(String unquotedURI) {

        if (!encodingNecessary(unquotedURI)) {
            return unquotedURI;
        }

        return encodeInternal(unquotedURI);
    }

    /**
     * Inverse of Encode: strips ENCODED and turns each escape sequence back into its character, so
     * "~~a~u2b" becomes "a/b". Input that isEncoded rejects is returned unchanged.
     */
    public static String Decode(String quotedURI) {
        if (!isEncoded(quotedURI)) {
            return quotedURI;
        }

        // isEncoded has already required a length above ENCODED.length() and the prefix at the
        // start, so this substring cannot fail.
        String removedEncodedPrefix = removeEncodedPrefix(quotedURI);

        return decodeInternal(removedEncodedPrefix);
    }

    /**
     * Replaces all given defined escape-characters to allowed-characters.
     * The RID's user-ID which uses this <code>decode</code>-method must contain
     * sequences defined in <code>escapeCharacter</code> (protected by "~"))
     *
     * @return <code>String</code> The decoded RID's user-ID
     *
     */
    private static String decodeInternal(String quoted) {
        try {
            String unquoted = quoted;

            // The sequences are replaced in reverse array order, with one full pass per entry,
            // so that "~u1" is restored last and its tilde is not decoded again.
            for (int i=escapeCharacter.length-1; i>=0; i--) {
                unquoted = replaceAll(unquoted, escapeCharacter[i], notAllowedCharacter[i]);
            }

            return unquoted;
        }
        catch (Exception ex) {
            // On any failure the input is logged and returned as given instead of being thrown.
            loc.errorT(
                    "An error occured while decoding the string <" +
                    quoted +
                    ">. The string is returned untouched! - " +
                    LoggingFormatter.extractCallstack(ex));
            return quoted;
        }
    }

    /**
     * Replaces all occurrences of <code>oldChars</code> by <code>newChars</code>.
     * <code>NOT_PATTERN_ENABLE</code> is replaced literally, all other sequences
     * by a regular expression.
     *
     */
    private static String replaceAll(String replaceString, String oldChars, String newChars) {

        if (replaceString==null || replaceString.length()<1) return replaceString;

        // Every sequence except NOT_PATTERN_ENABLE goes through Pattern, and none of their
        // replacements contains a backslash.
        if (!oldChars.equals(NOT_PATTERN_ENABLE)) {
            return Pattern.compile(oldChars).matcher(replaceString).replaceAll(newChars);
        }

        // else replace not-allowed char by not-allowed char
        // and search carefully
        int replaceIndex;
        // Literal splice that always restarts at the first remaining match. It ends because the
        // backslash replacement never recreates "~u4". Example: "a~u4b~u4" becomes "a\b\".
        String replacedString = replaceString;

        while (replacedString.indexOf(oldChars)>=0) {
            replaceIndex = replacedString.indexOf(oldChars);

            replacedString =
                    replacedString.substring(0, replaceIndex) +
                    newChars +
                    replacedString.substring(replaceIndex + oldChars.length());
        }

        return replacedString;
    }

    /**
     *  Replaces all escape-characters in a RID's user-ID which were defined
     *  in <code>notAllowedCharacter</code>. The String was replaced with
     *  it's correspondent String in <code>escapeCharacter</code>.
     *  A status prefix (==<code>ENCODED</code>) was added.
     *  Example: the character "/" will be replaced with "~u2"
     *
     *  @return <code>String</code> The encoded String
     *
     */
    private static String encodeInternal(String unquoted) {
        try {
        if (unquoted==null || unquoted.length()<1) return unquoted;

        // This is only the initial capacity. Each escaped char grows to three, and StringBuffer
        // expands when that exceeds the space reserved here.
        StringBuffer sb = new StringBuffer(unquoted.length()*2);
        // Set once any character has been escaped. It decides whether ENCODED is prepended at the
        // end, so input with nothing to escape gets no prefix.
        boolean stringIsEncoded = false;


        // iterate char by char through unquoted
        for (int i = 0; i < unquoted.length(); i++) {
            boolean encodingNecessary = false;
            char walker = unquoted.charAt(i);

            // test if char is not allowed
            for (int n=0; n<notAllowedChars.length; n++) {
                // if not allowed replace it
                if (walker == notAllowedChars[n]) {
                    encodingNecessary = true;
                    stringIsEncoded = true;
                    break;
                }
            }

            // replace-operation
            if (encodingNecessary) {
                // An escaped char is written as its three-character sequence, e.g. '?' as "~u3".
                sb.append(codeChar(walker));
            }
            else {
                sb.append(walker);
            }
        }

        // entry was coded -> prefix (==ENCODED) is applied
        if (stringIsEncoded)
            sb.insert(0, ENCODED);

        return sb.toString();
        }
        catch (Exception ex) {
            // Same policy as decoding: log the error and return the input unchanged.
            loc.errorT(
                    "An error occured while encoding the string <" +
                    unquoted +
                    ">. The string is returned untouched! - " +
                    LoggingFormatter.extractCallstack(ex));
            return unquoted;
        }

    }

    /**
     * Remove the End-Mark <code>ENCODED</code> from the beginning of the passed <code>String</code>.
     *
     * @param quotedURI The <code>String</code> which may contain an End-Mark <code>ENCODED</code> at the beginning
     * @return <code>String</code> Returns a <code>String</code>, the End-Mark was removed from
     */
    private static String removeEncodedPrefix(String quotedURI) {
        // Only cuts the first ENCODED.length() characters; the caller must already have checked
        // that the prefix is present.
        return quotedURI.substring(ENCODED.length());
    }

    /**
     * Returns the escape sequence for a not-allowed char as a char array, and any other char
     * alone. encodeInternal calls it only for not-allowed chars.
     */
    private static char[] codeChar(char quote) {
        for (int i=0; i<notAllowedChars.length; i++) {
            if (quote == notAllowedChars[i]) {
                char[] escapeChars = new char[escapeCharacter[i].length()];
                for (int e=0; e<escapeCharacter[i].length(); e++)
                    escapeChars[e] = escapeCharacter[i].charAt(e);
                return escapeChars;
            }
        }
        return new char[]{quote};
    }

    private static char encodeCodedChar(String unquote) {
        for (int i=0; i<escapeCharacter.length; i++) {
            if (unquote == escapeCharacter[i]) {
                return notAllowedChars[i];
            }
        }

        loc.errorT("UserRidCodec - The sequence <" +
                unquote +
                "> could not be decoded - No decoding character defined");

        return 0x00;
    }
}
