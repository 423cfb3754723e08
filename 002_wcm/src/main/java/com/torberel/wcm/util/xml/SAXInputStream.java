/*
 * Exposes the XML produced from an IXMLExtReader as a pull-style byte stream. Each read asks the
 * reader to parse more events. A SAXSerializer, installed as the reader's content handler, writes
 * those events as text through a BufferedWriter into an in-memory byte buffer, and read drains
 * that buffer from the front. Bytes reach the buffer only when the BufferedWriter passes them on,
 * which happens when its buffer fills or when it is flushed.
 */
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

public class SAXInputStream extends InputStream {
	private static final int INPUT_BUFFER_SIZE = 16 * 1024;	
	
	private final IXMLExtReader m_reader;
	private final String m_encoding;
	
	private ByteBufferOutputStream m_bos;
	private Writer m_writer;
	/**
	 * m_inputExhausted is set once the reader reports no more events or fails. m_eof is set once
	 * read has returned -1 or close was called, and from then on every read returns -1.
	 */
	private boolean m_eof, m_inputExhausted;
	
	public SAXInputStream(IXMLExtReader reader)
	throws UnsupportedEncodingException
	{
		m_reader = reader;
		m_encoding = ContentType.TEXT_XML_UTF8.getEncoding();
		init();
	}

	public SAXInputStream(IXMLExtReader reader, String encoding)
	throws UnsupportedEncodingException
	{
		m_reader = reader;
		m_encoding = ContentType.mapEncoding(encoding);
		init();
	}
	
	public String getEncoding() {
		return m_encoding;
	}
	
	@Override
	public void close()
	throws IOException
	{
		m_bos.close();
		m_eof = true;
		// If the reader still had events to deliver, it is told to discard them.
		if (!m_inputExhausted)
			m_reader.discard();
	}
	
	@Override
	public int read()
	throws IOException
	{
		if (m_eof)
			return -1;
		byte[] buffer = new byte[1];
		int count;
		while ( (count = read(buffer, 0, 1)) == 0)
			;
		if (count == -1)
			return -1;
		// Masks so the byte comes back in the range 0..255; for example, byte -1 gives 255.
		return ((int)buffer[0]) & 0xff; 
	}
	
	@Override
	public int read(byte[] buffer, int offset, int len)
	throws IOException
	{
		if (m_eof)
			return -1;
		try {
			// Parses more events until at least len bytes are buffered or the reader's
			// parseNextEvents returns false.
			while (!m_inputExhausted && (len > m_bos.available())) {
				m_inputExhausted = !m_reader.parseNextEvents();
			}
		}
		catch (SAXException ex)
		{
			m_inputExhausted = true;
			// Flushes so that text serialized before the failure reaches the byte buffer. Later
			// reads return that text and then -1.
			m_writer.flush();
			throw new IOException("reading next event: " + ex.getMessage());
		}
		int count = m_bos.read(buffer, offset, len);
		// A zero count means end of stream only when no more input can arrive. While input
		// remains, zero is returned as is, for example for len 0.
		if ((count != -1) && ((!m_inputExhausted) || (count != 0)))
			return count;
		m_eof = true;
		return -1;
	}
	
	private void init()
	throws UnsupportedEncodingException
	{
		m_bos = new ByteBufferOutputStream(INPUT_BUFFER_SIZE);
		// Without an encoding, the OutputStreamWriter uses the platform default.
		if (m_encoding != null)
			m_writer = new OutputStreamWriter(m_bos, m_encoding);
		else
			m_writer = new OutputStreamWriter(m_bos);
		m_writer = new BufferedWriter(m_writer, INPUT_BUFFER_SIZE);
		m_eof = false;
		m_inputExhausted = false;
		// The serializer is created without indentation.
		m_reader.setContentHandler(SAXSerializer.getInstance(m_writer, false));
	}
	
	private static class ByteBufferOutputStream extends ByteArrayOutputStream {
		public ByteBufferOutputStream() { super(); }
		public ByteBufferOutputStream(int initLen) { super(initLen); }
		/**
		 * Copies up to len bytes from the front, then shifts the rest down. With count 10 and len
		 * 4, bytes 4..9 move to 0..5 and count becomes 6. Returns 0, never -1, when the buffer is
		 * empty.
		 */
		public int read(byte[] buffer, int offset, int len) {
			if (count <= 0)
				return 0;
			if (len > count)
				len = count;
			System.arraycopy(buf, 0, buffer, offset, len);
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
