/*
 * Holds and enforces naming rules for resources and collections: reserved characters, maximum name
 * and path length, denied file extensions, and whether names without an extension are refused. A
 * list of forbidden characters shared by all instances is built once, from three fixed characters
 * plus the first character of each non-empty line of a UTF-16 file found near the class location.
 * The constructor merges that list into each instance's reserved-character arrays. The copy
 * constructor layers more characters and extensions onto an existing instance, and checkName and
 * checkExtension test one name, throwing on the first broken rule.
 */
package com.torberel.wcm.repository;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.crt.CrtClassLoaderRegistry;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NameInfo {
    private static Location log = Location.getLocation(NameInfo.class);

    /**
     * Name of the optional UTF-16 file, looked up one directory above the path from getClassPath,
     * whose lines each contribute one extra forbidden character.
     */
    static final String FORBIDDEN_CHARS_FILE = "forbidden_chars.txt";
    /**
     * Shared by every instance and filled once by initStatic; stays null until the first
     * constructor call.
     */
    static List forbiddenChars = null;

    /**
     * Not final because addReservedResourceNameChars replaces it with a merged array.
     */
    private char[] resCharsArray;
    private final char[] collCharsArray;
    private final int maxNameLength;
    private final int maxPathLength;

    /**
     * Null means no extension is denied; checkExtension skips the extension test in that case.
     */
    private String[] deniedExtensions = null;
    private boolean noExtension = false;


    public NameInfo(char[] resNameChars, char[] collNameChars,
                    int maxNameLength, int maxPathLength) {
        // Locking on the class object lets only one thread build the shared list; later calls see
        // it non-null and return at once.
        synchronized (NameInfo.class) { initStatic(); } // read the file only once in lifetime
        this.maxPathLength = maxPathLength;
        this.maxNameLength = maxNameLength;

        // init forbidden chars
        Set resChars = new HashSet();
        resChars.addAll(forbiddenChars);
        for (int i = 0; i < resNameChars.length; i++) {
            resChars.add(new Character(resNameChars[i]));
        }

        Set collChars = new HashSet();
        collChars.addAll(forbiddenChars);
        for (int i = 0; i < collNameChars.length; i++) {
            collChars.add(new Character(collNameChars[i]));
        }

        resCharsArray = new char[resChars.size()];
        int pos = 0;
        Iterator i = resChars.iterator();
        while (i.hasNext()) {
            resCharsArray[pos++] = ((Character) i.next()).charValue();
        }

        collCharsArray = new char[collChars.size()];
        pos = 0;
        Iterator i2 = collChars.iterator();
        while (i2.hasNext()) {
            collCharsArray[pos++] = ((Character) i2.next()).charValue();
        }
    }


    /**
     * Copy constructor, adds more reserved resource characters , denied extentions and NoExtension flag
     */
    public NameInfo(NameInfo obj, char[] resNameChars, String[] deniedExtensions, boolean noExtension) {
        // The source's arrays already hold the shared forbidden characters; passing them back
        // through the main constructor re-merges them, and the sets remove the duplicates.
        this(obj.resCharsArray, obj.collCharsArray, obj.maxNameLength, obj.maxPathLength);

        this.addReservedResourceNameChars(resNameChars);
        // The source's extensions are merged first and the new ones second; if both are null, the
        // result is an empty array rather than null.
        this.addDeniedExtensions(obj.deniedExtensions);
        this.addDeniedExtensions(deniedExtensions);
        // Once either side refuses extensionless names, the new instance refuses them too.
        this.noExtension = obj.noExtension || noExtension;

        if (log.beDebug())
            log.debugT("com.torberel.wcm.repository.NameInfo.NameInfo(NameInfo obj, char[] resNameChars, String[] deniedExtensions, boolean noExtension)",
                    "Created a new NameInfo object - " + this + "\n" + LoggingFormatter.extractCallstack(new Exception()));
    }


    private final void initStatic() {

        // Returns at once after the first successful call, so the file is read at most once per
        // class loader.
        if (forbiddenChars != null) return;

        forbiddenChars = new ArrayList();
        forbiddenChars.add(new Character('/'));
        forbiddenChars.add(new Character('\\'));
        forbiddenChars.add(new Character('?'));

        String classPath = getClassPath();
        // Without a usable class location, only the three fixed characters remain forbidden.
        if (classPath == null) return;
        // Parent of the path from getClassPath; for a class directory /x/classes this gives /x, so
        // the file is expected at /x/forbidden_chars.txt.
        String path = new File(classPath).getParent();

        log.debugT("initStatic(123)", "path=" + path);
        File file = new File(path, FORBIDDEN_CHARS_FILE);
        if (file != null && file.exists()) {
            BufferedReader reader;

            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16"));

                String str = null;
                String crlf = System.getProperty("line.separator");

                while ((str = reader.readLine()) != null) {

                    str = str.trim(); // trim all spaces !
                    if (str.length() > 0 && crlf.indexOf(str) == -1) {
                        // Only the first character of each trimmed, non-empty line is used; for
                        // example, a line "  #  " adds '#'.
                        forbiddenChars.add(new Character(str.charAt(0)));
                        log.debugT("initStatic(137)", "Added forbidden char: " + str.charAt(0));
                    }
                }

                reader.close();

            } catch (IOException ex) {
                log.errorT("initStatic(143)", "Error parsing file forbidden_chars.txt: " + LoggingFormatter.extractCallstack(ex));
            }
        } else {
            log.debugT("initStatic(126)", "Unable to locate the file: " + file.getPath());
        }
    }

    private String getClassPath() {

        final String JAR_FILE_PREFIX = "jar:file:";
        final String FILE_PREFIX = "file:";

        try {
            // For example, "com/torberel/wcm/repository/NameInfo.class".
            String name = getClass().getName().replace('.', '/') + ".class";
            // Asks the registered class loader for this class's own resource URL to find where the
            // class was loaded from.
            String clsPath = CrtClassLoaderRegistry.getClassLoader().getResource(name).toString();

            if (clsPath.startsWith(JAR_FILE_PREFIX)) {
                // jar
                return new File(clsPath.substring(JAR_FILE_PREFIX.length(), clsPath.length() - name.length() - 2)).getParent().toString();

            } else if (clsPath.startsWith(FILE_PREFIX)) {
                //file
                return new File(clsPath.substring(FILE_PREFIX.length(), clsPath.length() - name.length())).toString();

            } else { //unknown type
                return null;
            }

        } catch (Exception ex) {
            // Any failure, such as the resource not being found, is logged at debug level and
            // treated like an unknown location.
            log.debugT("getClassPath(170)", LoggingFormatter.extractCallstack(ex));
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("Max name length - ").append(maxNameLength).append(", ").
                append("Max path length - ").append(maxPathLength).append("Forbidden chars - ").append(", [");
        for (int i = 0; i < resCharsArray.length; i++) {
            sb.append(resCharsArray[i]);
        }
        sb.append("], Reserved collection name chars - [");
        for (int i = 0; i < collCharsArray.length; i++) {
            sb.append(collCharsArray[i]);
        }
        sb.append("]");

        if (deniedExtensions != null && deniedExtensions.length > 0) {
            sb.append(", Denied extensions - [");
            for (int i = 0; i < deniedExtensions.length; i++) {
                sb.append(deniedExtensions[i]);
                if (i < deniedExtensions.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }

        return sb.toString();
    }


    /**
     * Returns the internal array itself, so changes made by the caller also change this instance's
     * rules.
     */
    public char[] getReservedResourceNameChars() {
        return resCharsArray;
    }


    public char[] getReservedCollectionNameChars() {
        return collCharsArray;
    }

    public int getMaxNameLength() {
        return maxNameLength;
    }

    public int getMaxPathLength() {
        return maxPathLength;
    }


    /**
     * The checks run in a fixed order: empty, leading or trailing space, "." or "..", length,
     * reserved characters, placeholder sequences. Only the first failure is reported. For example,
     * " a/b" fails on the space before '/' is ever checked.
     */
    public void checkName(final String name) throws InvalidNameException {
        if (name.length() == 0)
            throw new InvalidNameException("Invalid name (empty)", this);

        if (name.charAt(0) == ' ' || name.charAt(name.length() - 1) == ' ')
            throw new InvalidNameException("Invalid name: Trailing or leading spaces are not allowed.", this);

        if (name.equals(".")) {
            throw new InvalidNameException("Invalid name: \".\"", this);
        } else if (name.equals("..")) {
            throw new InvalidNameException("Invalid name: \"..\"", this);
        }

        // A maxNameLength of zero or less disables the length check.
        if (maxNameLength > 0 && name.length() > maxNameLength) {
            throw new InvalidNameException("name too long", this);
        }

        // Only the reserved resource characters are tested here; the collection characters are not
        // consulted by either checkName.
        for (int i = 0, n = resCharsArray.length; i < n; ++i) {
            if (name.indexOf(resCharsArray[i]) >= 0) {
                throw new InvalidNameException("Invalid character in resource name: " + resCharsArray[i], this);
            }
        }

        // Names containing the opening of a placeholder such as "<user." are refused in all cases.
        final String PLACEHOLDER_CONTEXT = "<context.";
        final String PLACEHOLDER_USER = "<user.";
        final String PLACEHOLDER_CONST = "<const.";
        final String PLACEHOLDER_RESOURCE = "<resource.";
        final String PLACEHOLDER_URLGEN = "<urlgen.";

        if (name.indexOf(PLACEHOLDER_CONTEXT) != -1)
            throw new InvalidNameException("The character sequence is forbiddden in resource names: " + PLACEHOLDER_CONTEXT, this);
        if (name.indexOf(PLACEHOLDER_USER) != -1)
            throw new InvalidNameException("The character sequence is forbiddden in resource names: " + PLACEHOLDER_USER, this);
        if (name.indexOf(PLACEHOLDER_CONST) != -1)
            throw new InvalidNameException("The character sequence is forbiddden in resource names: " + PLACEHOLDER_CONST, this);
        if (name.indexOf(PLACEHOLDER_RESOURCE) != -1)
            throw new InvalidNameException("The character sequence is forbiddden in resource names: " + PLACEHOLDER_RESOURCE, this);
        if (name.indexOf(PLACEHOLDER_URLGEN) != -1)
            throw new InvalidNameException("The character sequence is forbiddden in resource names: " + PLACEHOLDER_URLGEN, this);
    }

    /**
     * Applies the same checks in the same order as checkName(String), but each exception also
     * carries a reason code, the resource and the offending text. A reserved character instead
     * raises InvalidCharacterException carrying the whole reserved array.
     */
    public void checkName(final String name, IResource res) throws InvalidNameException {
        if (name.length() == 0)
            throw new InvalidNameException("Invalid name (empty)", this, InvalidNameException.EMPTY_NAME, res, "");

        if (name.charAt(0) == ' ' || name.charAt(name.length() - 1) == ' ')
            throw new InvalidNameException("Invalid name: Trailing or leading spaces are not allowed.", this, InvalidNameException.TRAILING_LEADING_SPACES, res, "");

        if (name.equals(".")) {
            throw new InvalidNameException("Invalid name: \".\"", this, InvalidNameException.INVALID_NAME, res, ".");
        } else if (name.equals("..")) {
            throw new InvalidNameException("Invalid name: \"..\"", this, InvalidNameException.INVALID_NAME, res, "..");
        }

        if (maxNameLength > 0 && name.length() > maxNameLength) {
            throw new InvalidNameException("name too long", this, InvalidNameException.TOO_LONG_NAME, res, "");
        }

        for (int i = 0, n = resCharsArray.length; i < n; ++i) {
            if (name.indexOf(resCharsArray[i]) >= 0) {
                throw new InvalidCharacterException("Invalid character in resource name: " + resCharsArray[i], this, res, resCharsArray);
            }
        }

        final String PLACEHOLDER_CONTEXT = "<context.";
        final String PLACEHOLDER_USER = "<user.";
        final String PLACEHOLDER_CONST = "<const.";
        final String PLACEHOLDER_RESOURCE = "<resource.";
        final String PLACEHOLDER_URLGEN = "<urlgen.";

        if (name.indexOf(PLACEHOLDER_CONTEXT) != -1)
            throw new InvalidNameException("The character sequence is forbidden in resource names: " + PLACEHOLDER_CONTEXT, this, InvalidNameException.CHARACTER_SEQUENCE_FORBIDDEN, res, PLACEHOLDER_CONTEXT);
        if (name.indexOf(PLACEHOLDER_USER) != -1)
            throw new InvalidNameException("The character sequence is forbidden in resource names: " + PLACEHOLDER_USER, this, InvalidNameException.CHARACTER_SEQUENCE_FORBIDDEN, res, PLACEHOLDER_USER);
        if (name.indexOf(PLACEHOLDER_CONST) != -1)
            throw new InvalidNameException("The character sequence is forbidden in resource names: " + PLACEHOLDER_CONST, this, InvalidNameException.CHARACTER_SEQUENCE_FORBIDDEN, res, PLACEHOLDER_CONST);
        if (name.indexOf(PLACEHOLDER_RESOURCE) != -1)
            throw new InvalidNameException("The character sequence is forbidden in resource names: " + PLACEHOLDER_RESOURCE, this, InvalidNameException.CHARACTER_SEQUENCE_FORBIDDEN, res, PLACEHOLDER_RESOURCE);
        if (name.indexOf(PLACEHOLDER_URLGEN) != -1)
            throw new InvalidNameException("The character sequence is forbidden in resource names: " + PLACEHOLDER_URLGEN, this, InvalidNameException.CHARACTER_SEQUENCE_FORBIDDEN, res, PLACEHOLDER_URLGEN);
    }

    /**
     * Takes the extension from the text after the last dot, rejects extensionless names when
     * noExtension is set, and rejects extensions found in deniedExtensions, ignoring case. An
     * empty name is allowed only when a resource is given.
     */
    public void checkExtension(String name, IResource resource) throws WcmException {
        if (name == null || (name.equals("") && resource == null))
            throw new IllegalArgumentException("The name and the resource can't be null or empty string at the same time!");

        boolean beDebug = log.beDebug();
        if (beDebug) {
            log.debugT("FileExtensionNameChecker.checkExtension(). resource - " + resource + ", noext" + noExtension +
                    ", disallowed - " + (deniedExtensions == null ? null : Arrays.asList(deniedExtensions)));
            LoggingFormatter.extractCallstack(new Exception());
        }

        String extension = null;

        int dotIndex = name.lastIndexOf('.');
        // A dot in the last position yields no extension, so "notes." counts as extensionless;
        // "archive.tar.gz" yields "gz", and ".profile" yields "profile".
        if (dotIndex > -1 && dotIndex < name.length() - 1) {
            extension = name.substring(dotIndex + 1, name.length());

        } else if (noExtension) {
            throw new NoExtensionDeniedException("You can't create resource with no extensions in this repository",
                    this, resource);
        }
        if (beDebug) log.debugT("name - " + name + ", extension - " + extension);

        // With no extension and noExtension unset, the method returns without error.
        if (extension != null && deniedExtensions != null) {
            for (int i = 0; i < deniedExtensions.length; i++) {
                if (deniedExtensions[i].equalsIgnoreCase(extension)) {

                    // The message lists every denied extension joined by ", ", and the last
                    // argument is true only when exactly one extension is denied.
                    StringBuffer buf = new StringBuffer(50);
                    for (int j = 0; j < deniedExtensions.length; j++) {
                        buf.append(deniedExtensions[j]);
                        if (j < deniedExtensions.length - 1)
                            buf.append(", ");
                    }

                    throw new ExtensionDeniedException("Resources with this extension are denied for this repository manager",
                            this, resource, buf.toString(), deniedExtensions.length == 1);
                }
            }
        }
    }


    /**
     * Merges the given characters with the current reserved resource characters into a new array
     * and stores it; duplicates are removed, and the order follows set iteration.
     */
    private char[] addReservedResourceNameChars(char[] resNameChars) {

        // init forbidden chars
        Set resChars = new HashSet();
        for (int i = 0; i < resNameChars.length; i++) {
            resChars.add(new Character(resNameChars[i]));
        }
        if (resCharsArray != null) {
            for (int i = 0; i < resCharsArray.length; i++) {
                resChars.add(new Character(resCharsArray[i]));
            }
        }

        resCharsArray = new char[resChars.size()];
        int pos = 0;
        Iterator i = resChars.iterator();
        while (i.hasNext()) {
            resCharsArray[pos++] = ((Character) i.next()).charValue();
        }
        return resCharsArray;
    }

    /**
     * Merges both arrays into a set, so an exact duplicate is kept once, but "DOC" and "doc" both
     * stay because the set compares case-sensitively.
     */
    private void addDeniedExtensions(String[] denied) {

        Set extensions = new HashSet();

        if (denied != null) {
            for (int i = 0; i < denied.length; i++) {
                extensions.add(denied[i]);
            }
        }

        if (deniedExtensions != null) {
            for (int i = 0; i < deniedExtensions.length; i++) {
                extensions.add(deniedExtensions[i]);
            }
        }

        deniedExtensions = new String[extensions.size()];
        int pos = 0;
        Iterator i = extensions.iterator();
        while (i.hasNext()) {
            String ext = (String) i.next();
            deniedExtensions[pos++] = ext;
        }
    }

    public String[] getDeniedExtensions() {
        return deniedExtensions;
    }

    /**
     * Replaces the whole list instead of merging, unlike addDeniedExtensions; passing null turns
     * the extension test off.
     */
    public void setDeniedExtensions(String[] deniedExtensions) {
        this.deniedExtensions = deniedExtensions;
    }

    public boolean isNoExtension() {
        return noExtension;
    }

    public void setNoExtension(boolean noExtenstion) {
        this.noExtension = noExtenstion;
    }
}
