package com.torberel.wcm.util.html;

import com.torberel.wcm.util.http.ContentType;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * HTMLInputStream is a filter to produce well formed HTML on the fly, while reading from an IHTMLReader
 */
public class HTMLInputStream extends InputStream {

    private final IHTMLReader m_reader;

    private final String m_encoding;

    /**
     * Holds encoded bytes from HTMLStreamWriter until read. m_writer reaches it through a
     * BufferedWriter, so only flushed output counts as available.
     */
    private ByteBufferOutputStream m_bos;
    private Writer m_writer;

    /** the simulated eof state for this stream */
    private boolean m_eof;

    /** the real eof state */
    private boolean m_inputExhausted;

    public HTMLInputStream(final IHTMLReader reader) throws UnsupportedEncodingException, HTMLException, IOException {
        m_reader = reader;
        // May be null; init() then uses the platform default charset.
        m_encoding = reader.getEncoding();
        init();
    }

    public HTMLInputStream(final IHTMLReader reader, String encoding) throws UnsupportedEncodingException {
        m_reader = reader;
        m_encoding = ContentType.mapEncoding(encoding);
        init();
    }

    public String getEncoding() {
        return m_encoding;
    }

    /**
     * Closes this stream and discards the reader
     */
    public void close() throws IOException {
        // Later reads return -1. The reader is discarded here only if parsing had not reached the
        // end.
        m_bos.close();
        m_eof = true;
        // early discard
        if (!m_inputExhausted)
            m_reader.discard();
    }

    /**
     * Reads the next byte of data from the reader<br>
     * 
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {

        if (m_eof)
            return -1;

        byte[] buffer = new byte[1];
        int count;
        // Uses the array path; only a byte or -1 leaves the loop.
        while ((count = read(buffer, 0, 1)) == 0) {}

        if (count == -1)
            return -1; // allow for redundant close while reading.

        // Masks to 0..255 as InputStream.read() requires.
        return buffer[0] & 0xFF;
    }

    public int read(byte[] buffer, int offset, int len) throws IOException {

        if (m_eof)
            return -1;

        try {
            // needs another EOF check for unclosed parser stacks
            while (!m_inputExhausted && (len > m_bos.available())) {
                // Parses events until len bytes are buffered or the input ends.
                m_inputExhausted = !m_reader.parseNextEvent();
            }
        } catch (HTMLException ex) {
            // Later reads drain the bytes flushed here and then return -1.
            m_inputExhausted = true;
            // flush the data written so far
            m_writer.flush();
            throw new IOException("reading next event: " + ex.getMessage());
        }

        int count = m_bos.read(buffer, offset, len);
        // An empty buffer after the input ended means end of stream; m_eof keeps that for later
        // calls.
        if ((count == -1) || (m_inputExhausted && (count == 0))) {
            m_eof = true;
            count = -1;
        }
        return count;
    }

    private void init() throws UnsupportedEncodingException {
        m_bos = new ByteBufferOutputStream(HTMLInput.INPUT_BUFFER_SIZE);
        if (m_encoding != null) {
            m_writer = new OutputStreamWriter(m_bos, m_encoding);
        } else {
            m_writer = new OutputStreamWriter(m_bos);
        }
        // wrap output, so all writes must be flushed anyway
        m_writer = new BufferedWriter(m_writer, HTMLInput.INPUT_BUFFER_SIZE);
        m_eof = false;
        m_inputExhausted = false;
        // Replaces any content handler the reader had.
        m_reader.setContentHandler(new HTMLStreamWriter(m_writer));
    }

    private static class ByteBufferOutputStream extends ByteArrayOutputStream {

        public ByteBufferOutputStream() {
            super();
        }

        public ByteBufferOutputStream(int size) {
            super(size);
        }

        /**
         * Drains from the front and shifts the rest down, returning 0 when empty. For example,
         * with 100 bytes buffered and 30 read, the remaining 70 move to index 0.
         */
        public int read(byte[] buffer, int offset, int len) throws IOException {

            if (count <= 0)
                return 0;

            if (len > count)
                len = count;
            System.arraycopy(buf, 0, buffer, offset, len);
            // shift remaining data
            if (len >= count)
                count = 0;
            else {
                count -= len;
                System.arraycopy(buf, len, buf, 0, count);
            }
            return len;
        }

        public int available() {
            return count;
        }
    }

}
