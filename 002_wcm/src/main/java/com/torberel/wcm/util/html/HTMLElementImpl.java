/*
 * Holds one parsed HTML tag as a char buffer plus offsets, and lets callers read and edit its name
 * and attributes in place. parse resets all state and reads the tag name and each attribute from
 * HTMLInput, recording starts and lengths as in.getLength() values. It then copies the input into
 * m_buffer, so those offsets index into it. Names and values become Strings only on demand and are
 * cached. Every edit goes through replace, which moves the buffer tail and shifts the stored
 * offsets, keeping the buffer and the six parallel attribute arrays in step.
 */
package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.Writer;

class HTMLElementImpl implements IHTMLElementStart {

    private static final Location log = Location.getLocation(HTMLElementImpl.class);
    private static final int ATTR_INC = 10;
    private static final int ATTR_START = 10;
    /**
     * Growth step for the buffer: 1280 chars.
     */
    private static final int BUFFER_INC = 128 * ATTR_START;

    private char[] m_buffer;
    private int m_length;
    private String m_name;
    /**
     * A name start of 0 means no name was parsed, and getName then returns an empty string.
     */
    private int m_nameStart;
    private int m_nameLength;
    private int m_attrCount;
    /**
     * Six parallel arrays indexed by attribute position, meaningful only below m_attrCount.
     */
    private int[] m_attrNStart;
    private int[] m_attrNLength;
    /**
     * A value start of 0 marks an attribute written without '='. replace shifts only offsets
     * greater than pos, so this marker survives edits.
     */
    private int[] m_attrVStart;
    private int[] m_attrVLength;
    private String[] m_attrName;
    private String[] m_attrValue;
    private boolean m_isEmpty;
    /**
     * Set when parse begins on input of exactly two chars whose second char is '/'; end tags skip
     * attribute parsing.
     */
    private boolean m_isEndTag;

    public HTMLElementImpl() {
        m_buffer = new char[16384];
        m_attrNStart = new int[ATTR_START];
        m_attrNLength = new int[ATTR_START];
        m_attrVStart = new int[ATTR_START];
        m_attrVLength = new int[ATTR_START];
        m_attrName = new String[ATTR_START];
        m_attrValue = new String[ATTR_START];
    }

    public void parse(HTMLInput in)
        throws HTMLException, IOException {
        // reset sets m_length to 0, so the ensureWriteable call below never copies stale text.
        reset();
        int len = in.getLength();
        if (len == 2 && in.charAt(1) == '/') {
            m_isEndTag = true;
        }
        // The name starts where the input currently ends, for example at 2 for an end tag.
        m_nameStart = len;
        if (!in.readNonWSUntil('>','/')) {
            throw new HTMLException("cannot parse tag name: " + in.location());
        }
        m_nameLength = in.getLength()-m_nameStart;
        in.readWS();
        if (!m_isEndTag) {
            int c;
            // handle attributes
            doattrs:
            while (true) {
                // Loops until '>' ends the tag or "/>" marks it empty; a '/' followed by any other
                // char is consumed and scanning goes on.
                c = in.next();
                if (c == -1) {
                    throw new HTMLException("element unexpected end of input: " + in.location());
                }
                else if (Character.isWhitespace((char)c)) {
                    in.readWS();
                }
                else {
                    switch (c) {
                        case '>':
                            break doattrs;
                        case '/':
                            c = in.next();
                            if (c == '>') {
                                m_isEmpty = true;
                                break doattrs;
                            }
                            break;
                        default:
                            // Unreads the peeked char so that parseAttribute sees the whole
                            // attribute name.
                            in.pushBack();
                            if (parseAttribute(in)) {
                                in.readWS();
                            }
                            else {
                                if (log.beDebug()) {
                                    log.debugT("parse(117)","did not parse attribue at: " + in.location());
                                }
                            }
                            break;
                    }
                }
            }
        }
        else {
            // End tags skip everything up to '>' and record no attributes; a missing '>' is only
            // logged.
            in.readUntil('>');
            int c = in.next();
            switch (c) {
                case -1:
                    if (log.beInfo()) {
                        log.infoT("parse(137)","unexpected end of input: " + in.location());
                    }
                    break;
                case '>': // fine
                    break;
                default:
                    if (log.beInfo()) {
                        log.infoT("parse(142)","should not happen in end tag " + in.location());
                    }
                    break;
            }
        }
        len = in.getLength();
        ensureWriteable(len);
        // Copying the input makes the offsets recorded during parsing valid indexes into m_buffer.
        in.copyTo(m_buffer, 0);
        m_length = len;
    }

    // public methods

    public String getName() {
        // The name is built from the buffer once and cached until the next parse.
        if (m_name == null) {
            if (m_nameStart > 0) {
                m_name = new String(m_buffer,m_nameStart,m_nameLength);
            }
            else {
                m_name = "";
            }
        }
        return m_name;
    }

    public int getNameLength() {
        return m_nameLength;
    }

    public boolean hasName(String name) {
        if (m_name != null) {
            return m_name.equalsIgnoreCase(name);
        }
        else {
            // Compares directly against the buffer, so no name String is built.
            return equalsIgnoreCase(name,m_nameStart,m_nameLength);
        }
    }

    public int copyTo(char[] ch, int offset) {
        System.arraycopy(m_buffer,0,ch,offset,m_length);
        return m_length;
    }

    public int writeTo(Writer writer)
        throws IOException {
        writer.write(m_buffer,0,m_length);
        return m_length;
    }

    public int length() {
        return m_length;
    }

    public boolean isEmpty() {
        return m_isEmpty;
    }

    public int getNumberOfAttributes() {
        return m_attrCount;
    }

    /**
     * Example: in "<a href=x>" the value starts at 8 with length 1. Setting "y z" takes the
     * unquoted branch, writes the quoted value over "x", and records start 9 with length 3.
     */
    public void setValueOf(int index, String value) {
        checkIndex(index);
        m_attrValue[index] = value;
        int pos = m_attrVStart[index];
        int len = m_attrVLength[index];
        if (pos == 0) { // there is no "=" in the output
            // The value start skips '=' and the opening quote, and the length drops the three
            // added chars. For "<input checked>" with the value "on", pos is 14, the start becomes
            // 16 and the length 2.
            pos = m_attrNStart[index] + m_attrNLength[index];
            // need to manually insert "="
            value = quote(value,"=");
            replace(pos,0,value);
            m_attrVStart[index] = pos + 2;
            m_attrVLength[index] = value.length()-3;
        }
        else {
            if (m_buffer[pos-1] == '"') { // it was quoted
                // check if we can keep it quoted
                if (value.indexOf('"') >= 0) {
                    // If the new value contains the current quote char, both quotes switch to the
                    // other kind.
                    m_buffer[pos-1] = '\'';
                    if (m_buffer[pos+len] == '"') {
                        m_buffer[pos+len] = '\'';
                    }
                }
                // The value start stays as it is because replace shifts only offsets past pos.
                replace(pos,len,value);
                m_attrVLength[index] = value.length();
            }
            else if (m_buffer[pos-1] == '\'') { // it was quoted
                if (value.indexOf('\'') >= 0) {
                    m_buffer[pos-1] = '"';
                    if (m_buffer[pos+len] == '\'') {
                        m_buffer[pos+len] = '"';
                    }
                }
                replace(pos,len,value);
                m_attrVLength[index] = value.length();
            }
            else { // it was not quoted
                // The added quotes move the start past the opening quote, and the length excludes
                // both quotes.
                value = quote(value);
                replace(pos,len,value);
                m_attrVStart[index] = pos + 1;
                m_attrVLength[index] = value.length()-2;
            }
        }
    }

    /**
     * Uses the cached name when one exists and the raw buffer otherwise; returns -1 when no name
     * matches.
     */
    public int getIndexOf(String attributeName) {
        for (int i=0; i<m_attrCount; i++) {
            String name = m_attrName[i];
            if (name != null) {
                if (name.equalsIgnoreCase(attributeName)) {
                    return i;
                }
            }
            else {
                if (equalsIgnoreCase(attributeName,m_attrNStart[i],m_attrNLength[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public String getNameOf(int index) {
        checkIndex(index);
        String name = m_attrName[index];
        if (name == null) {
            name = new String(m_buffer,m_attrNStart[index],m_attrNLength[index]);
            m_attrName[index] = name;
        }
        return name;
    }

    /**
     * Example: in "<a x="1" y>" attribute x starts at 3 and its value at 6 with length 1. len is
     * 6-3+1=4; the quote at 7 makes 5 and the space at 8 makes 6, leaving "<a y>".
     */
    public void removeAttribute(int index) {
        checkIndex(index);
        int pos = m_attrNStart[index];
        int len;
        if (m_attrVStart[index] > 0) {
            len = m_attrVStart[index]-pos + m_attrVLength[index];
            // check for trailing quote
            char c = m_buffer[pos+len];
            if (c == '\'' || c == '"') {
                ++len;
            }
        }
        else {
            len = m_attrNLength[index];
        }
        // check for whitespace
        for (int i=pos+len; i<m_length && Character.isWhitespace(m_buffer[i]); ++i) {
            ++len;
        }
        replace(pos,len,"");
        // Shifting is needed only when a later attribute exists; removing the last one just lowers
        // the count.
        if (index < m_attrCount-1) {
            int csrc = index+1;
            int clen = m_attrCount - csrc;
            System.arraycopy(m_attrNStart,csrc,m_attrNStart,index,clen);
            System.arraycopy(m_attrNLength,csrc,m_attrNLength,index,clen);
            System.arraycopy(m_attrVStart,csrc,m_attrVStart,index,clen);
            System.arraycopy(m_attrVLength,csrc,m_attrVLength,index,clen);
            System.arraycopy(m_attrName,csrc,m_attrName,index,clen);
            System.arraycopy(m_attrValue,csrc,m_attrValue,index,clen);
        }
        --m_attrCount;
    }

    public void addAttribute(String name, String value)
        throws HTMLException {
        // The duplicate check is case-insensitive.
        if (getIndexOf(name) >= 0) {
            throw new HTMLException("addAttribute: attribute " + name + " already exists");
        }
        ensureAttributeSpace();
        int nlen = name.length();
        int vlen = value.length();
        StringBuffer sb = new StringBuffer(nlen+vlen+5);
        sb.append(' ').append(name).append('=');
        // Values that contain '"' are wrapped in single quotes.
        if (value.indexOf('"') >= 0) {
            sb.append('\'').append(value).append('\'');
        }
        else {
            sb.append('"').append(value).append('"');
        }
        int offset;
        if (m_attrCount > 0) {
            int i = m_attrCount-1;
            if (m_attrVStart[i] > 0) {
                // attribute was in the string
                offset = m_attrVStart[i] + m_attrVLength[i];
                // Steps past the closing quote so the new text goes after the whole previous
                // attribute.
                int c = m_buffer[offset];
                if (c == '\'' || c == '"') {
                    // include end quote
                    ++offset;
                }
            }
            else {
                // attribute is implicit
                offset = m_attrNStart[i] + m_attrNLength[i];
            }
        }
        else {
            offset = m_nameStart + m_nameLength;
        }
        // The new slot is filled after replace, because replace adjusts only slots below
        // m_attrCount.
        replace(offset,0,sb.toString());
        int index = m_attrCount++;
        m_attrNStart[index] = offset;
        m_attrNLength[index] = nlen;
        // Skips the leading space, the name, '=' and the opening quote, for example offset+5 for
        // the name "id".
        m_attrVStart[index] = offset+nlen+3;
        m_attrVLength[index] = vlen;
        m_attrName[index] = name;
        m_attrValue[index] = value;
    }

    public String getValueOf(int index) {
        checkIndex(index);
        String value = m_attrValue[index];
        if (value == null) {
            // For an attribute without '=', start and length are 0, so the value is an empty
            // string.
            value = new String(m_buffer,m_attrVStart[index],m_attrVLength[index]);
            m_attrValue[index] = value;
        }
        return value;
    }

    public String toString() {
        return new String(m_buffer,0,m_length);
    }

    // private methods

    private void reset() {
        m_isEmpty = false;
        m_length = 0;
        m_name = null;
        m_nameLength = 0;
        m_nameStart = 0;
        m_isEndTag = false;
        // parseAttribute nulls each slot it fills, so slots above the old count need no clearing
        // here.
        for (int i=0; i<m_attrCount; i++) {
            m_attrName[i] = null;
            m_attrValue[i] = null;
        }
        m_attrCount = 0;
    }

    private void checkIndex(int index) {
        // Slots at or above m_attrCount may hold stale data from earlier parses.
        if (index < 0 || index >= m_attrCount) {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Chars match if they are equal, equal in upper case or equal in lower case.
     */
    private boolean equalsIgnoreCase(String s, int offset, int len) {
        if (s.length() != len) {
            return false;
        }
        else {
            for (int i=0; i<len; ++i) {
                char c1 = m_buffer[offset+i];
                char c2 = s.charAt(i);
                if (c1 != c2 &&
                    Character.toUpperCase(c1) != Character.toUpperCase(c2) &&
                    Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns false without recording anything unless a name was read or '=' follows it. After
     * '=', leading whitespace is skipped. A quoted value starts one past the quote and ends at the
     * matching quote, which is consumed; an unquoted value runs up to '>' or whitespace. Without
     * '=', the peeked char is unread and the value start stays 0.
     */
    private boolean parseAttribute(HTMLInput in)
        throws HTMLException, IOException {
        ensureAttributeSpace();
        int nstart = in.getLength();
        boolean gotName = in.readNonWSUntil("=>/");
        int nlen = in.getLength() - nstart;
        int vstart = 0;
        int vlen = 0;
        int c = in.next();
        if (gotName || c == '=') {
            if (Character.isWhitespace((char)c)) {
                in.readWS();
                c = in.next();
            }
            if (c == '=') {
                vstart = in.getLength();
                c = in.next();
                if (Character.isWhitespace((char)c)) {
                    in.readWS();
                    vstart = in.getLength();
                    c = in.next();
                }
                switch (c) {
                    case -1:
                        return false;
                    case ' ':
                    case '\n':
                    case '\r':
                    case '\t':
                        in.pushBack();
                        vlen = in.getLength()-vstart;
                        break;
                    case '\'':
                    case '"':
                        ++vstart;
                        in.readUntil((char)c);
                        vlen = in.getLength()-vstart;
                        in.next();
                        break;
                    default:
                        in.readNonWSUntil('>');
                        vlen = in.getLength()-vstart;
                        break;
                }
            }
            else {
                in.pushBack();
            }
            m_attrNStart[m_attrCount] = nstart;
            m_attrNLength[m_attrCount] = nlen;
            m_attrVStart[m_attrCount] = vstart;
            m_attrVLength[m_attrCount] = vlen;
            m_attrName[m_attrCount] = null;
            m_attrValue[m_attrCount] = null;
            ++m_attrCount;
            return true;
        }
        else {
            // End of input before any name is an error; any other char is unread so that parse can
            // handle it.
            if (c == -1) {
                throw new HTMLException("unexpected end of input: " + in.location());
            }
            else {
                in.pushBack();
                return false;
            }
        }
    }

    /**
     * Overwrites len chars at pos with s and moves the tail by the size difference. It then shifts
     * every attribute offset past pos by that difference. The tag name offset is never shifted, so
     * edits must fall at or after the end of the name.
     */
    private void replace(int pos, int len, String s) {
        int nlen = s.length();
        int offset = nlen-len;
        // The buffer grows before the tail moves, so the shift stays inside the array.
        ensureWriteable(m_length+offset);
        if (offset != 0) {
            if (offset > 0) {
                // make space for s
                System.arraycopy(m_buffer,pos,m_buffer,pos+offset,m_length-pos);
            }
            else if (offset < 0) {
                // remove space
                System.arraycopy(m_buffer,pos-offset,m_buffer,pos,m_length-pos+offset);
            }
        }
        m_length += offset;
        if (nlen > 0) {
            s.getChars(0,nlen,m_buffer,pos);
        }
        for (int i=0; i<m_attrCount; ++i) {
            int opos = m_attrNStart[i];
            if (opos > pos) {
                m_attrNStart[i] = opos+offset;
            }
            opos = m_attrVStart[i];
            if (opos > pos) {
                m_attrVStart[i] = opos+offset;
            }
        }
    }

    private void ensureWriteable(int size) {
        // Grows by 1280 chars, or straight to the needed size if that is larger, and copies only
        // the m_length live chars. A 16384-char buffer needing 17000 becomes 17664; one needing
        // 20000 becomes 20000.
        if (m_buffer.length < size) {
            int newsize = m_buffer.length + BUFFER_INC;
            if (newsize < size) {
                newsize = size;
            }
            char[] tmp = new char[newsize];
            if (m_length > 0) {
                System.arraycopy(m_buffer,0,tmp,0,m_length);
            }
            m_buffer = tmp;
        }
    }

    private void ensureAttributeSpace() {
        // Adds 10 slots to all six arrays once the count reaches capacity, so callers can write
        // slot m_attrCount.
        if (m_attrCount >= m_attrName.length) {
            int newSize = m_attrName.length + ATTR_INC;
            int[] attrNStart = new int[newSize];
            int[] attrNLength = new int[newSize];
            int[] attrVStart = new int[newSize];
            int[] attrVLength = new int[newSize];
            String[] attrName = new String[newSize];
            String[] attrValue = new String[newSize];
            for (int i=0; i<m_attrCount; ++i) {
                System.arraycopy(m_attrNStart,0,attrNStart,0,m_attrCount);
                System.arraycopy(m_attrNLength,0,attrNLength,0,m_attrCount);
                System.arraycopy(m_attrVStart,0,attrVStart,0,m_attrCount);
                System.arraycopy(m_attrVLength,0,attrVLength,0,m_attrCount);
                System.arraycopy(m_attrName,0,attrName,0,m_attrCount);
                System.arraycopy(m_attrValue,0,attrValue,0,m_attrCount);
            }
            m_attrNStart = attrNStart;
            m_attrNLength = attrNLength;
            m_attrVStart = attrVStart;
            m_attrVLength = attrVLength;
            m_attrName = attrName;
            m_attrValue = attrValue;
        }
    }

    private String quote(String s) {
        return quote(s,"");
    }

    private String quote(String s, String prefix) {
        // Uses double quotes unless the value contains one, otherwise single quotes; the prefix
        // goes before the opening quote.
        if (s.indexOf('"') < 0) {
            return prefix + '"' + s + '"';
        }
        return prefix + '\'' + s + '\'';
    }
}
