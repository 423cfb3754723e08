package com.torberel.wcm.app.docapplet.util.uri;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decoding of percent-encoded URI parts for the DocApplet.
 */
public class URICodec
{
    /**
     * Decodes the %XX escapes of a URI part; the decoded bytes are read as UTF-8.
     * A '%' that is not followed by two hex digits is kept as it is, so already
     * decoded text can be passed in again.
     * @param str the encoded text, may be null
     * @return the decoded text, null for null
     */
    public static String Decode(String str)
    {
        if (str == null || str.indexOf('%') < 0)
            return str;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(str.length());
        StringBuffer ret = new StringBuffer(str.length());
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch == '%' && i + 2 < len && hex(str.charAt(i + 1)) >= 0 && hex(str.charAt(i + 2)) >= 0) {
                bytes.write((hex(str.charAt(i + 1)) << 4) | hex(str.charAt(i + 2)));
                i += 2;
            } else {
                flush(bytes, ret);
                ret.append(ch);
            }
        }
        flush(bytes, ret);
        return ret.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuffer ret)
    {
        if (bytes.size() > 0) {
            try {
                ret.append(bytes.toString("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                ret.append(bytes.toString());
            }
            bytes.reset();
        }
    }

    private static int hex(char ch)
    {
        return Character.digit(ch, 16);
    }
}
