/*
 * Rewrites the angle brackets of chosen tags in a text buffer into marker strings, and rewrites
 * the markers back to brackets. A constructor loads the whole input into a StringBuilder, either
 * from a String or by draining an InputStream. encode finds each tag by regex and swaps its '<'
 * for startStr and its '>' for endStr; decode reverses the swap over the whole buffer. Any custom
 * markers must be set before encode and still be in place for decode.
 */
package com.torberel.wcm.util.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to bypass filter for some HTML tags. This 
 * class transforms <tt>&lt;</tt> and <tt>&gt;</tt> of the given tags
 * into marker strings and back.
 * 
 */
public class HTMLConverter
{

    /** position and kind of a tag bracket */
    private class HTMLBracket
        implements Comparable<HTMLBracket>
    {
        public static final int OPEN = 1;
        public static final int CLOSE = 2;

        private int type;
        private int position;

        public HTMLBracket(int type, int position)
        {
            this.type = type;
            this.position = position;
        }

        /**
         * Orders brackets by position; positions are non-negative buffer indexes, so the
         * subtraction cannot overflow.
         */
        public int compareTo(HTMLBracket o)
        {
            return this.position - o.position;
        }
    }

    private StringBuilder sb;
    private String[] tags;
    private String endStr;
    private String startStr;
    /**
     * Set to true by encode on the first match and never reset, so it stays true after decode.
     */
    private boolean isEncoded;

    private static String DEFAULT_START_STRING = "<!--sap";
    private static String DEFAULT_END_STRING = "sap-->";

    public HTMLConverter(String input, String[] tags)
    {
        sb = new StringBuilder(input);
        this.tags = tags;
        startStr = DEFAULT_START_STRING;
        endStr = DEFAULT_END_STRING;
    }

    public HTMLConverter(InputStream input, String[] tags)
        throws IOException
    {
        this.tags = tags;
        startStr = DEFAULT_START_STRING;
        endStr = DEFAULT_END_STRING;
        sb = new StringBuilder();

        // default size of buffer
        int lenght = 65536;
        int read = 0;
        byte[] buffer = new byte[lenght];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads until read returns -1 and gathers every byte; the stream is not closed here.
        while ((read = input.read(buffer,0,lenght)) >=0) {
        	bytes.write(buffer,0,read);
        }
        // toString decodes the bytes with the platform default charset.
        sb.append(bytes.toString());
    }

    public HTMLConverter(InputStream input, String tags)
            throws IOException
        {
            // Splits on commas without trimming, so "a, b" yields the tag " b", and the leading
            // space becomes part of its pattern.
            this.tags = tags.split(",");
            startStr = DEFAULT_START_STRING;
            endStr = DEFAULT_END_STRING;
            sb = new StringBuilder();

            // default size of buffer
            int lenght = 65536;
            int read = 0;
            byte[] buffer = new byte[lenght];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((read = input.read(buffer,0,lenght)) >=0) {
            	bytes.write(buffer,0,read);
            }
            sb.append(bytes.toString());
        }

    public String getEndStr()
    {
        return endStr;
    }

    public void setEndStr(String endStr)
    {
        this.endStr = endStr;
    }

    public String getStartStr()
    {
        return startStr;
    }

    public void setStartStr(String startStr)
    {
        this.startStr = startStr;
    }

    /**
     * change suspect <tt>&lt;</tt> and <tt>&gt;</tt> via regular expression
     */
    public void encode() throws IOException
    {
        List<HTMLBracket> bs = new ArrayList<HTMLBracket>();
        // Each tag is spliced into the regex as is. The regex matches '<', an optional '/', the
        // tag text and the shortest run of non-line-break characters up to the first '>', so a tag
        // split across lines is not matched.
        for (String tag : tags)
        {
            // extract all tag starts and ends
            Pattern p = Pattern.compile("<(/?" + tag + ".*?/?)>");
            Matcher m = p.matcher(sb);
            while (m.find())
            {
                isEncoded = true;
                // Records the '<' at m.start() and the '>' at m.end()-1 so both can be replaced by
                // markers.
                bs.add(new HTMLBracket(HTMLBracket.OPEN
                        , m.start()));
                bs.add(new HTMLBracket(HTMLBracket.CLOSE
                        , m.end()-1));
            }
        }
        HTMLBracket[] bsa = bs.toArray(new HTMLBracket[0]);
        // Example: for "<script>x</script>" with the tag "script", the brackets are at 0, 7, 9 and
        // 17, and the buffer becomes "<!--sapscriptsap-->x<!--sap/scriptsap-->".
        Arrays.sort(bsa);
        // replace from the end so earlier positions stay valid
        for (int i = bsa.length-1; i >=0; i--) {
            if (bsa[i].type == HTMLBracket.CLOSE) {
                sb.replace(bsa[i].position, bsa[i].position+1, endStr);
            }
            else {
                sb.replace(bsa[i].position, bsa[i].position+1, startStr);
            }
        }
    }
    
    public long getInputStramLength() {
    	// Counts the chars in the current buffer, not the bytes that getInputStream will produce.
    	return sb.length();
    	}
    
    
    /**
     * Stops at the first configured tag that matches; unlike encode, it leaves the buffer and
     * isEncoded untouched.
     */
    public boolean containScriptTags() throws IOException {
    	List<HTMLBracket> bs = new ArrayList<HTMLBracket>();
        for (String tag : tags)
        {
            // extract all tag starts and ends
            Pattern p = Pattern.compile("<(/?" + tag + ".*?/?)>");
            Matcher m = p.matcher(sb);
            boolean logs = m.find();
            if (logs) return true;
        }
        return false;
    }

    public void decode() throws IOException
    {
        // startStr and endStr are compiled as regular expressions, so any regex metacharacters in
        // custom markers act as pattern syntax. Start markers are replaced before end markers,
        // whether or not encode ran.
        Pattern p = Pattern.compile(startStr);
        Matcher m = p.matcher(sb);
        String result = m.replaceAll("<");
       
        p = Pattern.compile(endStr);
        m = p.matcher(result);
        result = m.replaceAll(">");
        sb = new StringBuilder(result);
    }

    public InputStream getInputStream()
    {
        // getBytes uses the platform default charset, as the stream constructors do when decoding.
        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    public boolean isEncoded()
    {
        return isEncoded;
    }


}
