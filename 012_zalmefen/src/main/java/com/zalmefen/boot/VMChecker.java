package com.zalmefen.boot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class which checks, if the current VM is supported by this
 * engine.
 *
 */
public class VMChecker {
    /**
     * Return codes of isVMSupported and getCurrentState; any VM that no list entry matches gets
     * STATUS_SUPPORTED.
     */
    public static final int STATUS_SUPPORTED = 1;
    public static final int STATUS_NOT_SUPPORTED = 2;
    
    /**
     * Dumps information about the current VM to the given PrintStream.
     * The information is write in a single line in the following order:
     * OS name, VM vendor, VM version, VM type.
     * @param out PrintStream to dump the information to
     */
    public static void dumpVM(PrintStream out) {
        Properties props = System.getProperties();
        VMInfo vmi = new VMInfo(props);
        vmi.dumpVM(out);
    }

    /**
     * Reads a list of VM descriptions from a reader. Each line
     * of the file represents one VM-description, which is a combination
     * of OS name, VM vendor, VM version and VM type. The format of each 
     * line shows the following example:
     * Windows*; Sun Microsystems Inc.; 1.3.1_03; Java HotSpot(TM) Client VM
     *
     * Property names of the each string are separated by a ";" sign.
     *
     * Lines starting with a '#' sign, empty lines and lines without exactly
     * four fields are ignored. If any of the fields (properties) contains the
     * "*" symbol, this symbol stands for a wildcard, which matches any sequence
     * of characters; a "?" matches exactly one character.
     *
     * @param br Reader, from which the VM descriptions will be read
     *
     * @return String array containing the read VM decription strings
     */
    public static String[] readFilter(BufferedReader br) throws IOException {
        ArrayList al = new ArrayList();
        String line = null;
        int count = 0;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // The line is trimmed first, so indented comment lines and lines holding only
            // whitespace are skipped as well.
            if (! line.startsWith("#") && ! line.equals("")) {
                StringTokenizer tokenizer = new StringTokenizer(line, PROP_SEPARATOR);
                // StringTokenizer merges adjacent separators, so an empty field is not counted:
                // "a;;b;c;d" yields four tokens and is accepted.
                if (tokenizer.countTokens() == 4) {
                    al.add(line);
                }
            }
        }
        // count stays 0, so toArray allocates a new array sized to the accepted lines; input with
        // no valid line yields an empty array.
        return (String[] )al.toArray(new String[count]);
    }

    /**
     * Checks if the current VM is supported, given a list of VMs which are not supported
     * @param compatibilityList An array of strings describing VMs which are
     *   not supported. 
     *
     * @param p Properties defining the VM the check will be performed for. This list of properties
     *   typically comes from the System.getProperties() method.
     *
     * @return STATUS_NOT_SUPPORTED if the VM matches an entry of the compatibilityList, 
     *         STATUS_SUPPORTED otherwise.
     *
     * @exception IOException if an I/O error occured
     */
    public static int isVMSupported(String[] compatibilityList, Properties p) 
            throws IOException {
        // Stays supported unless an entry matches, so an empty list supports every VM.
        int result = STATUS_SUPPORTED;
        VMInfo vmi = new VMInfo(p);
        String line = null;
        int counter = 0;
        while (counter < compatibilityList.length) {
            // The index is advanced here, before the field-count check, so skipping a malformed
            // entry with continue cannot loop forever.
            line = compatibilityList[counter ++].trim();
            StringTokenizer tokenizer = new StringTokenizer(line, PROP_SEPARATOR);
            // Entries are checked again because the array may come from a caller rather than from
            // readFilter.
            if (tokenizer.countTokens() != 4) {
                continue;
            }
            // Fields are trimmed so spaces around the ';' separators take no part in matching.
            String notSupportedOs = tokenizer.nextToken().trim();
            String notSupportedVendor = tokenizer.nextToken().trim();
            String notSupportedVersion = tokenizer.nextToken().trim();
            String notSupportedType = tokenizer.nextToken().trim();
            // An entry matches only when all four fields match; the first matching entry decides
            // and ends the scan.
            if (vmi.matchOS(notSupportedOs) && 
                vmi.matchVendor(notSupportedVendor) &&
                vmi.matchVersion(notSupportedVersion) &&
                vmi.matchType(notSupportedType)) 
            {
                result = STATUS_NOT_SUPPORTED;
                break;
            }
        }
        return result;
    }

    /**
     * Checks whether the current VM is supported by the list provided
     * @param compatibilityList InputStream from which the compatibility list should be read
     * @param logState boolean flag, if logging should be performed (if true, a dump of the current 
     *   VM will be written to out, followed by an error line if the current VM is not supported)
     * @param out PrintStream used for logging (if logState is true)
     * @return STATUS_SUPPORTED if the current VM is supported, STATUS_NOT_SUPPORTED otherwise
     */
    public static int getCurrentState(InputStream compatibilityList, boolean logState, PrintStream out) throws IOException {
        int result;
        BufferedReader in = new BufferedReader(new InputStreamReader(compatibilityList));
        String[] filter = readFilter(in);
        result = isVMSupported(filter, System.getProperties());
        if (logState) {
            dumpVM(out);
            // The result is computed before logging, so logging never changes it; the VM line is
            // printed for both outcomes.
            if (result == STATUS_NOT_SUPPORTED) {
                out.println("Error: Current VM type is not supported according to the specified compatibility list !");
            }
        }
        return result;
    }

    static final String PROP_SEPARATOR = ";";
    static final char WILD_CHAR = '*';

    // stores basic VM information (OS name, VM vendor, version and VM type)
    private static class VMInfo {
        final String PROP_OS = "os.name";
        final String PROP_VENDOR = "java.vm.vendor";
        final String PROP_VERSION = "java.vm.version";
        final String PROP_TYPE = "java.vm.name";

        private String vmType = null, vmVendor= null, vmVersion = null, osName = null;   
    
        /**
         * All four properties must be present; a missing one leaves its field null, and the match
         * methods then throw NullPointerException on toUpperCase.
         */
        public VMInfo(Properties props) {
            osName = props.getProperty(PROP_OS);
            vmType = props.getProperty(PROP_TYPE);
            vmVendor = props.getProperty(PROP_VENDOR);
            vmVersion = props.getProperty(PROP_VERSION);
        }

        public void dumpVM(PrintStream out) {
            out.println("[OS: "+ osName +"] "+ 
                          "[VM vendor: "+ vmVendor +"] "+
                          "[VM version: "+ vmVersion +"] "+
                          "[VM type: "+ vmType +"]");
        }

        public boolean matchOS(String notSupportedOs) {
            // Both sides are upper-cased, so matching ignores case: "windows*" matches "Windows
            // XP".
            return isMatch(osName.toUpperCase(), notSupportedOs.toUpperCase());
        }

        public boolean matchVendor(String notSupportedVendor) {
            return isMatch(vmVendor.toUpperCase(), notSupportedVendor.toUpperCase());
        }

        public boolean matchVersion(String notSupportedVersion) {
            return isMatch(vmVersion.toUpperCase(), notSupportedVersion.toUpperCase());
        }

        public boolean matchType(String notSupportedType) {
            return isMatch(vmType.toUpperCase(), notSupportedType.toUpperCase());
        }

        /**
         * Matches checkString against a pattern where '*' stands for any run of characters,
         * including none, and '?' for exactly one; every other character must be equal. Example:
         * "1.3.1_0?" matches "1.3.1_03", "1.3*" matches "1.3", but "1.3?" does not.
         */
        private final boolean isMatch(String checkString, String pattern) {
            int patternPos = 0;
            for (int i = 0; i < checkString.length(); i ++) {
                if (patternPos < pattern.length()) {
                    char patternChar = pattern.charAt(patternPos);
                    char thisChar = checkString.charAt(i);
                    switch (patternChar) {
                        case WILD_CHAR: { // a '*' symbol matches any sequence of characters
                            // A '*' that ends the pattern matches the whole remaining text.
                            if (patternPos >= pattern.length() - 1) {
                                return true; // end of pattern
                            } else { // try to find the next matching point
                                // Tries every suffix from the current position, the first with
                                // zero characters taken by '*'; each further '*' repeats this
                                // search, so the cost grows with the number of stars.
                                for (int j = i; j < checkString.length(); j ++) {
                                    if (isMatch(checkString.substring(j), 
                                                pattern.substring(patternPos + 1))) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }
                        // Consumes one character of checkString without comparing it.
                        case '?': {  // matches exactly one arbitrary character
                            patternPos ++;
                            break;
                        }
                        default: { // no special character -- must match exactly
                            if (thisChar != patternChar) {
                                return false;
                            }
                            patternPos ++;
                            break;
                        }
                    }
                } else {
                    // The pattern is used up while checkString still has characters, so there is
                    // no match.
                    return false;
                }    
            } 
            // if there are unmatched characters in the pattern, check
            // if the unchecked part of the pattern contains only wildcard
            // special characters
            int j = patternPos;
            // Only '*' may remain, since each can match nothing; an empty checkString therefore
            // matches only an empty pattern or one made of stars.
            while (j < pattern.length()) {
                if (pattern.charAt(j) != '*') {
                    break;
                }    
                j ++;
            }
            patternPos = j;
            return(patternPos == pattern.length());
        } // isMatch
    } // class VMInfo 
}
