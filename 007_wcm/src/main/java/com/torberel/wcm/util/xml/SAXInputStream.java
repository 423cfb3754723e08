package com.torberel.wcm.util.xml;

import com.torberel.wcm.util.http.ContentType;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * An input stream (or binary stream) representing XML data.
 * Used for transparent serialization of an XML tree structure read via SAX Stream reader.
 *
 * Note: that only non threaded (means single thread) access is allowed.
 *
 */
public class SAXInputStream extends InputStream
{
	/** The default input buffer size. */
	private static final int INPUT_BUFFER_SIZE = 16 * 1024;

	/**
	 * The reader pushes SAX events into a serializer that writes into m_bos. read() pulls events
	 * on demand and hands out the bytes produced.
	 */
	private final IXMLExtReader m_reader;
	private final String m_encoding;

	private ByteBufferOutputStream	m_bos;
	private Writer                	m_writer;

	/** Where End-of-File of produced stream is reached. */
	private boolean                 m_eof;
	
	/** Where all input has been processed / no further processing is necessary. */
	private boolean					m_inputExhausted;
	
	/**
	 * Construct the SAXInputStream bound to the given reader by using
	 * UTF-8 encoding for the binary data exchanged.
	 * 
	 * @param reader the SAX reader the input stream is pending
	 */
	public SAXInputStream(IXMLExtReader reader) throws UnsupportedEncodingException
	{
		m_reader = reader;
		m_encoding = ContentType.TEXT_XML_UTF8.getEncoding();
		init();
	}

	/**
	 * Construct the SAXInputStream bound to the given reader and the
	 * supplied character encoding.
	 * 
	 * @param reader the SAX reader the input stream is pending
	 */
	public SAXInputStream(IXMLExtReader reader, String encoding) throws UnsupportedEncodingException
	{
		m_reader = reader;
		m_encoding = ContentType.mapEncoding(encoding);
		init();
	}

	/**
	 * Obtain the character encoding used for transforming between characters and bytes.
	 * 
	 * @return the underlying character encoding
	 */
	public String getEncoding() {
		return m_encoding;	
	}
	
	/**
	 * Close the stream and free allocated buffers.
	 * Any further calls to any of the read() methods return -1.
	 */
	public void close() throws IOException {
		m_bos.close();
		m_eof = true;
		// The reader is discarded only when parsing has not run to the end of the input.
		if (!m_inputExhausted) {
		    // the reader is not disposed until its input is exhausted, so discard it here
			m_reader.discard();
		}
	}

	/**
	 * Reads a single byte from the stream and converts it into an int.
	 * Using this method may be quite slow so prefer using a buffer if performance is an issue.
	 */
	public int read() throws IOException {
		if (m_eof) {
			return -1;
		}

		byte buffer[] = new byte[1];
		int count;
				
		// The loop retries while the bulk read returns 0, so this method returns either a byte or
		// -1.
		while ((count = this.read(buffer, 0, 1)) == 0) {
			// wait
		}
				
		if(count == -1) {
			return -1;
		}

		// The value is masked to 0..255 so that a 0xFF byte is not mistaken for end of stream
		// (-1).
		return buffer[0] & 0xff;
	}

	/**
	 * Reads a maximum of len bytes from this stream and stores them in the byte array, starting
	 * at position off. Returns the total number of bytes read or -1 if end of stream arises.
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		if (m_eof) {
			return -1;
		}
		
		// process next events only when input is not exhausted and stream has to be filled
		try {
			// Events are parsed until enough bytes are buffered for the whole request or the input
			// ends. For example, with len 8192 and 100 bytes buffered, parsing continues until at
			// least 8192 bytes are buffered.
			while (!m_inputExhausted && (len > m_bos.available())) {
				m_inputExhausted = !m_reader.parseNextEvents(); 
			}										
		} catch (SAXException ex) {
			// Once marked exhausted, the parser is never called again. The flush moves already
			// serialized characters into m_bos.
			m_inputExhausted = true;
			m_writer.flush();
			throw new IOException("reading next event: " + ex.getMessage());			
		}

		int count = m_bos.read(buffer, offset, len);
		// The inner read returns 0 rather than -1 when empty, so an empty buffer after exhausted
		// input means end of stream.
		if ((count == -1) || (m_inputExhausted && (count == 0))) {
			m_eof = true;
			return -1;
		}
		return count;
	}

	private void init() throws UnsupportedEncodingException {
		m_bos = new ByteBufferOutputStream(INPUT_BUFFER_SIZE);
			
		if(m_encoding != null) {
			m_writer = new OutputStreamWriter(m_bos, m_encoding);
		} else {
			// A null encoding falls back to the platform default charset.
			m_writer = new OutputStreamWriter(m_bos);
		}
		// Characters reach m_bos only when this 16K-character buffer fills or is flushed.
		m_writer = new BufferedWriter(m_writer, INPUT_BUFFER_SIZE);
		m_eof = false;
		m_inputExhausted = false;		
				
		// This must come after m_writer is built, since the serializer writes to it.
		m_reader.setContentHandler(SAXSerializer.getInstance(m_writer, false));
	}

	private static class ByteBufferOutputStream extends ByteArrayOutputStream
	{
		public ByteBufferOutputStream() {
			super();
		}
		
		public ByteBufferOutputStream(int size) {
			super(size);
		}
		
		/**
		 * Moves up to requestedSize bytes from the front of the internal buffer into buffer[]
		 * at offset and shifts the remaining bytes to the front.
		 * @return the number of bytes transferred
		 */
		public int read(byte[] buffer, int offset, int requestedSize) {
			// An empty buffer returns 0, not -1, and the caller decides whether that means end of
			// stream.
			if(count <= 0) {
				return 0;
			}

			// For example, with count 10 and 4 bytes requested, 4 bytes are copied, the remaining
			// 6 are shifted to the front, and count becomes 6.
			int bytesToRead = requestedSize > count ? count : requestedSize;
						
			System.arraycopy(buf, 0, buffer, offset, bytesToRead);
  			if(bytesToRead >= count) {
				count = 0;
			} else {
				count -= bytesToRead;
				System.arraycopy(buf, bytesToRead, buf, 0, count);
			}

			return bytesToRead;
		}
		
		public int available() {
            return count;
		}
	}
}
