/*
 * Buffers decoded HTML characters in a fixed 16K char array for a parser that pulls them one at a
 * time. Callers read with next(), the scanning helpers or the match methods, and un-read with
 * pushBack(). They take the token between m_mark and m_index through copyTo, charAt or getLength,
 * then call markAsRead to consume it. fillBuffer refills the array, shifts consumed characters out
 * when space runs short, and hands each new chunk to the text listener. When built from a bare
 * InputStream, init must run first: it parses a limited lookahead with a handler that looks for a
 * meta Content-Type charset, then rewinds the stream and reopens it with the found or default
 * encoding.
 */
package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.ContentType;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class HTMLInput {

    /**
     * Receives pushback warnings, close failures and debug dumps of the buffer.
     */
    private static final Location log = Location.getLocation(HTMLInput.class);

    /** the initial size of the input buffer */
    public static final int INPUT_BUFFER_SIZE = 16 * 1024;

    /** the maximum amount of chars to scan for the encoding */
    public static final int INPUT_ENCODING_LOOKAHEAD_CHARS = 8192;

    /** the maximum amount of bytes read while finding the encoding */
    private static final int INPUT_ENCODING_LOOKAHEAD_BYTES = 4 * INPUT_ENCODING_LOOKAHEAD_CHARS;

    /** the constant to signal that no read limit is set */
    private static final int NO_LIMIT = -1;

    /** the constant for the default encoding */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    /** the html encoding specifically for content types (meta) */
    private static final String CHARSET_KEY = "charset=";

    /** the set of wide character encodings that cannot be used with HTML as document encoding */
    private static final Set WCHAR_ENCODINGS;
    
    static {
        // all encodings are lower cases, writing aliases helps, too
        Set set = new HashSet();
        // Lookup lowercases with Locale.ENGLISH, so "UTF-16BE" matches "utf-16be" here.
        set.add("utf-16");
        set.add("utf-16be");
        set.add("utf-16le");
        set.add("unicode");
        set.add("unicodebig");
        set.add("unicodebigunmarked");
        set.add("unicodelittle");
        set.add("unicodelittleunmarked");
        WCHAR_ENCODINGS = Collections.unmodifiableSet(set);
    }

    /**
     * A null encoding counts as not wide.
     */
    private static boolean isWideCharacterEncoding(String encoding) {
        if (encoding != null) {
            return WCHAR_ENCODINGS.contains(encoding.toLowerCase(Locale.ENGLISH));
        }
        return false;
    }

    
    /**
     * Stays null until an encoding is known when constructed from a stream alone; next() needs it
     * set.
     */
    private Reader m_input;
    /**
     * Kept so findEncoding can mark and reset the raw bytes, and so fillBuffer and discard can
     * close it.
     */
    private InputStream m_is;

    private String m_encoding;

    private boolean m_eof;

    /**
     * Never grows, so a single token longer than 16K chars makes next() throw
     * HTMLBufferOverrunException.
     */
    private final char[] m_buffer;

    /**
     * Start of the current token; characters before it may be dropped by discardReadChars.
     */
    private int m_mark;
    private int m_last;
    /**
     * After EOF, next() moves this one past m_last, so it can briefly exceed the valid data.
     */
    private int m_index;
    /**
     * Number of characters read since the mark, that is, the current token length.
     */
    private int m_len;
    /**
     * NO_LIMIT reads freely; any other value is the number of characters still allowed during
     * encoding search, and 0 makes fillBuffer report EOF without touching the stream.
     */
    private int m_readLimit = NO_LIMIT;

    private int m_charsRead; // diagnostics

    /**
     * Cleared by EncodingHandler to stop the findEncoding parse loop.
     */
    private boolean m_continueLooking;
    private ITextContentHandler listener;

    /**
     * Leaves m_input null, so init will run encoding detection.
     */
    public HTMLInput(InputStream input) throws IOException {
        m_buffer = new char[INPUT_BUFFER_SIZE];
        m_is = input;
    }

    /**
     * With an explicit encoding the reader is opened at once, and init then does nothing.
     */
    public HTMLInput(InputStream input, String encoding) throws IOException {
        this(input);
        m_encoding = ContentType.mapEncoding(encoding);
        m_input = new InputStreamReader(m_is, m_encoding);
    }

    /**
     * The encoding is only known for an InputStreamReader; m_is stays null, but init skips
     * detection because m_input is set.
     */
    public HTMLInput(Reader input) throws IOException {
        this((InputStream) null);
        m_input = input;

        if (m_input instanceof InputStreamReader) {
            m_encoding = ((InputStreamReader) m_input).getEncoding();
        }
    }

    public void init(IHTMLReader reader) throws HTMLException, IOException {
        if (m_input == null) {
            // no encoding available, try to guess a suitable encoding from the HTTP meta content-type
            findEncoding(reader);
        }
    }

    public String getEncoding() throws IOException {
        return m_encoding;
    }

    public boolean eof() {
        return m_eof;
    }

    /**
     * Zeroes positions and the read limit but keeps the buffer contents and the current reader.
     */
    public void reset() {
        m_eof = false;
        
        m_mark = 0;
        m_index = 0;
        m_len = 0;
        m_last = 0;
        m_readLimit = NO_LIMIT;

        // diagnostics
        m_charsRead = 0;
    }

    /**
     * Consumes the token, so the characters up to m_index may be discarded on the next compaction.
     */
    public void markAsRead() {
        m_mark = m_index;
        m_len = 0;
    }

    /**
     * Stops before the end char or at EOF, and pushBack un-reads the stopping char. For input
     * "ab>", readUntil('>') reads a and b, pushes back '>', returns true and leaves length 2. At
     * EOF, pushBack only undoes the extra index step that next() made.
     */
    public boolean readUntil(char end) throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && (c != end))
            read++;
        pushBack();
        return read > 0;
    }

    /**
     * Same pattern as readUntil, consuming a run of whitespace.
     */
    public boolean readWS() throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && Character.isWhitespace((char)c))
            read++;
        pushBack();
        return read > 0;
    }

    public boolean readNonWS() throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && !Character.isWhitespace((char)c))
            read++;
        pushBack();
        return read > 0;
    }

    /**
     * Stops at the end char, at whitespace or at EOF, without consuming the stopper.
     */
    public boolean readNonWSUntil(char end) throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && (c != end) && !Character.isWhitespace((char)c))
            read++;
        pushBack();
        return read > 0;
    }

    public boolean readNonWSUntil(char end1, char end2) throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && (c != end1) && (c != end2) && !Character.isWhitespace((char)c))
            read++;
        pushBack();
        return read > 0;
    }

    public boolean readNonWSUntil(String endChars) throws IOException, HTMLBufferOverrunException {
        int read = 0, c;
        while (((c = next()) != -1) && (endChars.indexOf(c) < 0) && !Character.isWhitespace((char)c))
            read++;
        pushBack();
        return read > 0;
    }

    /**
     * On a mismatch at position i it pushes back i+1 chars, the i matched ones and the failing
     * one, restoring the index. For "<!--" against "<!x" that is three pushbacks. On success the
     * chars stay consumed.
     */
    public boolean match(String s) throws IOException, HTMLBufferOverrunException {
        int c, i;
        for (i = 0; i < s.length(); i++) {
            c = next();
            if (c == -1) {
                for (; i >= 0; i--)
                    pushBack(); // push back everything that was read
                return false;
            }

            if (c != s.charAt(i)) {
                for (; i >= 0; i--)
                    pushBack(); // push back everything that was read
                return false;
            }
        }
        return true;
    }

    /**
     * Compares equal chars, then upper case, then lower case, since some letters map differently
     * in each direction.
     */
    public boolean matchIgnoreCase(String s) throws IOException, HTMLBufferOverrunException {
        for (int i = 0; i < s.length(); i++) {
            int c = next();
            if (c == -1) {
                for (; i >= 0; i--)
                    pushBack(); // push back everything that was read
                return false;
            }
            char c1 = s.charAt(i);
            char c2 = (char) c;
            if (c1 == c2)
                continue;
            if (Character.toUpperCase(c1) == Character.toUpperCase(c2))
                continue;
            if (Character.toLowerCase(c1) == Character.toLowerCase(c2))
                continue;
            for (; i >= 0; i--)
                pushBack(); // push back everything that was read
            return false;
        }
        return true;
    }

    /**
     * Serves from the buffer, otherwise refills once. If nothing new arrived and input has not
     * ended, the buffer is full with the mark at 0, so it throws.
     */
    public int next() throws IOException, HTMLBufferOverrunException{
    
        if(m_index < m_last){
          m_len++;
          return (m_buffer[m_index++]);
        }
    
        fillBuffer();
    
        if(m_index < m_last){
          m_len++;
          return (m_buffer[m_index++]);
        }
    
        if(m_eof){
          m_index++; // set outside buffer boundary to prevent push back
          return (-1);
        }
    
        throw new HTMLBufferOverrunException("buffer is full");
     }

    /**
     * Never moves before m_mark. The length is decremented only inside valid data, because the
     * step past EOF never increased it.
     */
    public void pushBack() {
        if (m_index > m_mark) {
            if (m_index <= m_last) {
                m_len--;
            }
            m_index--;
        } else {
            log.warningT("pushBack(392)","pushback beyond start of buffer");
        }
    }

    /**
     * Copies the token from m_mark with m_len chars; the target needs room from offset onwards.
     */
    public int copyTo(char[] buffer, int offset) {

        int len = getLength();
        if (len > 0) {
            System.arraycopy(m_buffer, m_mark, buffer, offset, len);
        }
        return len;

    }

    public int getOffset() {
        return m_mark;
    }

    public int getLength() {
        return m_len;
    }

    /**
     * Index is relative to the mark and must lie within the chars read so far.
     */
    public char charAt(int index) {

        index += m_mark;

        if (index < m_mark || index >= m_index) {
            throw new IndexOutOfBoundsException();
        }

        return m_buffer[index];
    }

    /**
     * Returns the internal array itself, whose contents shift when discardReadChars compacts it.
     */
    public char[] getBuffer() {
        return m_buffer;
    }

    /**
     * Builds a debug snippet of up to 10 chars each side. With index 25 and last 30, it shows
     * chars 15 to 24, the marker and chars 25 to 29. At EOF, index equals end and "EOF" is shown.
     */
    public String location() {
    
        // write 10 characters before/after the current position
        int index = m_index;
        if (index >= m_last) // adjust in case the input is at eof
            index = m_last;
        int start = index - 10;
        if (start < 0)
            start = 0;
        int end = index + 10;
        if (end > m_last)
            end = m_last;
    
        StringBuffer sb = new StringBuffer();
    
        sb.append(m_buffer, start, index - start);
        sb.append("(==>)");
    
        if (index == end) {
            sb.append("EOF");
        } else {
            sb.append(m_buffer, index, end - index);
        }
        return sb.toString();
    }

    /**
     * Closes the reader, then the stream; each field is nulled only if its close succeeds, and
     * failures are logged at debug level.
     */
    public void discard() {
        if (m_input != null) {
            try {
                m_input.close();
                m_input = null;
            } catch (IOException e) {
                log.debugT("discard(497)","discard input reader - " + LoggingFormatter.extractCallstack(e));
            }
        }
        if (m_is != null) {
            try {
                m_is.close();
                m_is = null;
            } catch (IOException e) {
                log.debugT("discard(508)","discard inputstream - " + LoggingFormatter.extractCallstack(e));
            }
        }
    }

    public void setContentHandler(ITextContentHandler listener) {
        this.listener = listener;
    }

    /**
     * Shifts the unconsumed part to the front. With mark 100, index 120 and last 16384, last
     * becomes 16284, index 20 and mark 0, while m_len is unchanged because the token moves with
     * the mark.
     */
    private void discardReadChars() {
        if (m_mark > 0) {

            if (m_mark >= m_last) {
                m_len = 0;
                m_index = 0;
                m_last = 0;
                m_mark = 0;
            } else {
                // move the unconsumed characters to the start of the buffer
                m_last -= m_mark;
                System.arraycopy(m_buffer, m_mark, m_buffer, 0, m_last);
                m_index -= m_mark;
                m_mark = 0;
            }
        }
    }

    /**
     * Reads only once m_index has reached m_last. In unlimited mode a full buffer is compacted, or
     * left alone when the mark is at 0, and zero-length reads are retried.
     */
    private void fillBuffer() throws IOException {

        if(m_eof){
          return;
        }
    
        if(m_index >= m_last){
          int read = -1;
          if (m_readLimit == -1) {
              do {
                  int max = m_buffer.length - m_last;
                  if (max <= 0) {
                      if (m_mark <= 0) {
                          return;
                      }
                      discardReadChars();
                      max = m_buffer.length - m_last;
                  }
    
                  // read either with non-blocking mode or block until something to read arrives
                  read = m_input.read(m_buffer, m_last, max);
              } while (read == 0);
    
              // The debug dump appends the whole buffer.
              if (log.beDebug()) {
                  StringBuffer sb = new StringBuffer(m_buffer.length + 100);
    
                  if (read > 0) {
                      sb.append("input buffer is:\n").append(m_buffer, 0, m_last + read);
                  } else {
                      sb.append("end of input reached, current buffer offset ").append(m_last);
                      sb.append(", buffer is:\n").append(m_buffer);
                  }
    
                  log.debugT("fillBuffer(569)",sb.toString());
              }
          }else if(m_readLimit > 0){
            // In lookahead mode each read may ask for the remaining limit, which then shrinks by
            // the amount read.
            do{
              read = m_input.read(m_buffer, m_last, m_readLimit);  
            } while(read == 0);
    
            if(read > 0){
              m_readLimit -= read;
              if(m_readLimit < 0)
                m_readLimit = 0;
            }
          }
          // Closes early only in unlimited mode, because during encoding search the stream must
          // stay open for resetInput to rewind it.
          if(read == -1){
            m_eof = true;
            // close input stream (free resources early)
            if (m_readLimit == NO_LIMIT) {
                try {
                    m_input.close();
                    if (m_is != null) {
                        m_is.close();
                        m_is = null;
                    }
                } catch (IOException ex) {
                    log.warningT("fillBuffer(596)","closing input - " + LoggingFormatter.extractCallstack(ex));
                }
            }
          }else{
            
            // Since m_index equalled the old m_last, sendTextEvent passes exactly the chars just
            // read.
            m_charsRead += read;
            m_last += read;
        
            sendTextEvent();
    
          }
    
        }
     }

    /**
     * Tries to find the content type meta element in the html header<br>
     * This method will only parse a few tags to find the encoding
     */
    private void findEncoding(IHTMLReader reader) throws HTMLException, IOException {

        // Needs a raw stream and no encoding yet.
        if (m_is == null) {
            throw new HTMLException("no inputstream defined to read from");
        }

        if (m_encoding != null) {
            throw new HTMLException("encoding already defined: " + m_encoding);
        }

        if (!m_is.markSupported()) {
            if (log.beDebug()) {
                log.debugT("detect encoding, mark not supported, wrapping input");
            }
            // Buffering sized to the byte lookahead lets mark and reset work on any stream.
            m_is = new BufferedInputStream(m_is, INPUT_ENCODING_LOOKAHEAD_BYTES);
        }

        // ISO-8859-1 decodes any byte sequence, which is enough to read the ASCII markup around
        // the meta element.
        reset();
        m_input = new InputStreamReader(m_is, DEFAULT_ENCODING);

        // read up to n character
        m_is.mark(INPUT_ENCODING_LOOKAHEAD_BYTES);
        m_readLimit = INPUT_ENCODING_LOOKAHEAD_CHARS;

        // The reader's handler is swapped for the search and restored in finally, even when an
        // HTMLException ends the search early.
        IHTMLContentHandler oldHandler = reader.getContentHandler();
        try {
            IHTMLContentHandler myHandler = new EncodingHandler();
            reader.setContentHandler(myHandler);

            m_continueLooking = true;
            while (m_continueLooking && reader.parseNextEvent()) {}
        } catch (HTMLException ex) {
            if (log.beDebug()) {
                log.debugT("findEncoding(651)","during encoding search - " + LoggingFormatter.extractCallstack(ex));
            }
        } finally {
            // restore old handler
            reader.setContentHandler(oldHandler);

            // Falls back to ISO-8859-1 when no usable charset was found.
            if (m_encoding == null) {
                m_encoding = DEFAULT_ENCODING;
            }

            // opens an input stream reader with the given encoding
            resetInput();
        }
    }

    /**
     * resets the input stream to gain the full range of encodings
     */
    private void resetInput() throws IOException {
        // Rewinds to the mark made in findEncoding, clears positions and reopens the reader. An
        // unsupported name falls back to the platform default charset.
        try {
            // reset input stream
            m_is.reset();

            reset();

            m_input = new InputStreamReader(m_is, m_encoding);
        } catch (UnsupportedEncodingException ex) {
            log.warningT("resetInput(672)","html encoding not supported: " + m_encoding
                + " - " + LoggingFormatter.extractCallstack(ex));
            // set system default
            m_input = new InputStreamReader(m_is);
        }
    }

    /**
     * Sends only chars not yet read, and only when a listener is set.
     */
    private void sendTextEvent() throws IOException {

        if (m_index < m_last && listener != null) {
            listener.textCharacters(m_buffer, m_index, m_last - m_index);
        }
    
    }

    /**
     * Parses for the content type, return nothing.<br>
     * This class is merely a filter to jump early over text blocks.
     */
    private class EncodingHandler implements IHTMLContentHandler {

        public EncodingHandler() {}

        public void characters(char[] ch, int start, int length) throws HTMLException {}
    
        public void endDocument() throws HTMLException {}
    
        public void endElement(IHTMLElement element) throws HTMLException {}
    
        public void startDocument() throws HTMLException {}
    
        /**
         * The name-length check rejects most elements before any name comparison. A body element
         * ends the search. A meta with http-equiv Content-Type also ends it, even when it has no
         * usable charset.
         */
        public void startElement(IHTMLElementStart element) throws HTMLException {
    
            int nlen = element.getNameLength();
    
            if (nlen != 4)
                return;
    
            if (!element.hasName("meta")) {
                if (element.hasName("body")) {
                    m_continueLooking = false;
                }
                return;
            }
            int index;
            if ((index = element.getIndexOf("http-equiv")) >= 0) {
                if (!element.getValueOf(index).equalsIgnoreCase("Content-Type")) {
                    return;
                }
                m_continueLooking = false;
    
                if ((index = element.getIndexOf("content")) < 0) {
                    return;
                }
    
                String mime = element.getValueOf(index);
    
                if ((index = mime.indexOf(CHARSET_KEY)) < 0) {
                    return;
                }
                // The value runs to the next whitespace. For "text/html; charset=utf-8", index is
                // 19, end stops at 24 and is decremented to 23, so substring(19, 24) gives
                // "utf-8". One-char values are ignored.
                index += CHARSET_KEY.length();
                int end = index;
                int len = mime.length();
                while ((end < len) && !Character.isWhitespace(mime.charAt(end))) {
                    end++;
                }
    
                if (--end > index) {
                    String encoding = mime.substring(index, end + 1);
                    
                    m_encoding = ContentType.mapEncoding(encoding);
                    
                    if (log.beDebug()) {
                        log.debugT("startElement(744)","detected encoding: " + m_encoding);
                    }
    
                    // never allow wide character encoding here, a file with incorrectly
                    // detected encoding would end in a SAX UTFDataFormatException
                    if (isWideCharacterEncoding(m_encoding)) {
                        if (log.beDebug()) {
                            log.debugT("startElement(744)","rejected encoding: " + m_encoding);
                        }
                        // don't take
                        m_encoding = null;
                    }
                }
            }
        }
    }
}
