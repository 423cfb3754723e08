package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmObject;

/**
 * Splits HTML into text, tag and comment tokens. The constructor first looks for a meta charset,
 * then rewinds the stream so that tokens are read in the detected encoding.
 */
public class HtmlTokenizer extends WcmObject {
	public static final int TOKEN_EOF = -1;
	public static final int TOKEN_TEXT = 1;
	public static final int TOKEN_TAG = 2;
	public static final int TOKEN_COMMENT = 3;

	private static final Location log = Location.getLocation(HtmlTokenizer.class);

	private static final String DEFAULT_ENCODING = "ISO-8859-1";
	private static final String CHARSET = "charset=";

	private static final int STATE_EOF = 0;
	private static final int STATE_TEXT = 1;
	private static final int STATE_TAG = 2;
	private static final int STATE_TAG_QUOTE = 3;
	private static final int STATE_COMMENT = 4;

	private static final int INPUT_BUFFER_SIZE = 4096;

	/**
	 * Keys are lowercase because tag text is lowercased before the lookup. A charset missing from
	 * this map is passed to the reader unchanged.
	 */
	private static final java.util.Map g_encodings;
	static {
		//Zuordnung von charset-Aliasen zu Java-Encodingnamen
		java.util.Map encodings = new java.util.HashMap(31);
		encodings.put("utf-8", "UTF-8");
		encodings.put("unicode-1-1-utf-8","UTF-8");
		encodings.put("unicode-2-0-utf-8","UTF-8");
		encodings.put("x-unicode-2-0-utf-8","UTF-8");
		encodings.put("x-sjis","x-sjis");
		encodings.put("ms_kanji","x-sjis");
		encodings.put("csshiftjis","x-sjis");
		encodings.put("shift_jis","x-sjis");
		encodings.put("cswindow31j","x-sjis");
		encodings.put("x-ms-cp932", "x-sjis");
		g_encodings = java.util.Collections.unmodifiableMap(encodings);
	}

	private int m_state;
	private int m_type;
	private int m_comment;
	private int m_tagquote;

	private final StringBuffer m_token;
	private String m_encoding;
	private java.io.Reader m_reader;
	private java.io.InputStream m_input;

	private final char[] m_buffer;
	private int m_bufferIndex;
	private int m_bufferSize;
	private int m_available;
	/**
	 * '\0' means no pushed-back character, so a NUL read from input is never kept as pushback.
	 */
	private char m_pushback;
	/**
	 * True only while the encoding is detected. The buffer then fills once without wrapping, so
	 * detection sees at most INPUT_BUFFER_SIZE characters.
	 */
	private boolean m_limitLoading;

	/**
	 * Creates a tokenizer for the stream and detects the encoding from a
	 * <meta> charset tag in the head of the document.
	 * @param in
	 */
	public HtmlTokenizer(java.io.InputStream in) {
		
		m_input = in;
		m_buffer = new char[INPUT_BUFFER_SIZE];
		m_token = new StringBuffer();
		m_encoding = DEFAULT_ENCODING;
		// Must run before setupReader, because next() depends on the initial state.
		reset();
		// Detection failures are only logged; the encoding then stays ISO-8859-1.
		try {
			setupReader();
		} catch (Exception ex) {
			log.warningT("HtmlTokenizer(137)", "setting up reader - "+com.torberel.wcm.util.logging.LoggingFormatter.extractCallstack(ex));
		}
		log.debugT("HtmlTokenizer(140)", "new HtmlTokenizer");
	}

	/**
	 * returns the encoding used to read the stream. It is taken from the
	 * <meta> charset information of the html-document, ISO-8859-1 otherwise.
	 * @return
	 */
	public String getEncoding() {
		return m_encoding;
	}

	//returns the type of the current token. Possible values are TOKEN_EOF,
	//TOKEN_TEXT, TOKEN_TAG and TOKEN_COMMENT. TOKEN_EOF is returned if the
	//parser is at the end of the stream.
	public int getTokenType() {
		return m_type;
	}

	/**
	 * returns the current token. If the current token is a TOKEN_TAG it adds
	 * <> around the token content. If the current content is a comment it returns
	 * the comment with <!-- -->
	 * @return
	 */
	public String getToken() {
		if (m_type == TOKEN_TEXT) {
			return m_token.toString();
		} else if (m_type == TOKEN_TAG) {
			return '<' + m_token.toString() + '>';
		} else if (m_type == TOKEN_COMMENT) {
			return "<!--" + m_token.toString() + "-->";
		}
		return "";
	}

	/**
	 *returns only the current tag content. If the current token is i.e. an input
	 * tag: <input type="hidden" name="sessionid" value="123"> it returns
	 * input type="hidden" name="sessionid" value="123"
	 * @return
	 */
	public String getTokenContent() {
		return m_token.toString();
	}

	/**
	 * Returns one token per call and clears the previous one. At end of stream, pending text is
	 * returned once and then TOKEN_EOF. An unterminated tag or comment is dropped.
	 */
	public int next() throws java.io.IOException {

		//check if we've already reach the end of stream
		if (STATE_EOF == m_state) {
			m_type = TOKEN_EOF;
			return m_type;
		}

		char c;
		int buflen;
		m_token.setLength(0);

		//liest Zeichen, bis ein vollständiges Token gefunden ist
		while (true) {
			// check if we've reach the end of stream or if next(); is called on
			// beginning
			try {
				if (eof()) {
					//entweder keinen Text gefunden oder Leerstring
					if (m_state == STATE_TEXT && m_token.length() > 0) {
						m_type = TOKEN_TEXT;
					} else {
						m_type = TOKEN_EOF;
					}
					m_state = STATE_EOF;
					return m_type;
				}
			} catch (java.io.IOException ex) {
				log.errorT("next(220)", "exception testing eof, type="+m_type+" state="+m_state+" token="+m_token);
				throw ex;
			}

			//read the next char from the stream
			c = getChar();

			switch (m_state) {
				case STATE_TEXT :
					if (c == '<') {
						m_state = STATE_TAG;
						// Wenn nur Textinhalt, gebe diesen zurück
						if (m_token.length() > 0) {
							m_type = TOKEN_TEXT;
							return m_type;
						}
					}
					else {
						m_token.append(c);
					}
					break;

				case STATE_TAG :
					buflen = m_token.length();
					if (c == '>') {
						// Wenn End-Tag gefunden wurde, dann Inhalt des Tags zurückgeben
						m_state = STATE_TEXT;
						m_type = TOKEN_TAG;
						return m_type;
					} else if (c == '<' && buflen == 0) {
						// A '<' right after '<' turns both into text. For example, "a<<b" yields
						// text "a", then text "<<b".
						m_token.append("<<");
						m_state = STATE_TEXT;
						// Text kann mit nur '<' weitergehen, StringBuffer ist aber nicht
						// reset. D.h. '<' bleibt erhalten.
					} else if (c == '-' && buflen == 2 && m_token.charAt(1) == '-' && m_token.charAt(0) == '!') {
						m_token.setLength(0);
						m_state = STATE_COMMENT;

					} else if (c == '\'' || c == '"') {
						m_tagquote = c;
						m_token.append(c);
						m_state = STATE_TAG_QUOTE;

					}
					else {
						m_token.append(c);
					}
					break;

				case STATE_TAG_QUOTE :
					// A '>' inside quotes still ends the tag, so an unclosed quote cannot swallow
					// the rest of the document. The pushed-back '>' is seen in STATE_TAG on the
					// next pass.
					if (c == '>') {
						// Ende des Tags innerhalb eines Attributstrings: Zeichen
						// zurückschreiben und als Tag-Ende behandeln
						m_pushback = c;
						m_state = STATE_TAG;
						continue;
					}
					m_token.append(c);
					if (c == m_tagquote) {
						m_state = STATE_TAG;
						// Ende des Arguments gefunden
					}
					break;

				case STATE_COMMENT :
					// m_comment counts consecutive '-'. For "<!-- x -->" the body collects " x
					// --", and cutting two characters leaves " x ".
					if (c == '>' && m_comment >= 2) {
						m_token.setLength(m_token.length() - 2);
						m_comment = 0;
						m_state = STATE_TEXT;
						m_type = TOKEN_COMMENT;
						return m_type;
					}
					if (c == '-') {
						m_comment++;
					} else {
						m_comment = 0;
					}
					m_token.append(c);
					break;
			}
		}

	}

	/**
	 * Writes the pushed-back character and the unread rest of the buffer, then drains the reader.
	 */
	public void writeToStream(java.io.Writer pw) throws java.io.IOException {
		if (m_pushback != 0) {
			pw.write(m_pushback);
		}
		if (m_available > m_bufferIndex) {
			pw.write(m_buffer, m_bufferIndex, m_available - m_bufferIndex);
		}
		while ((m_available = m_reader.read(m_buffer, 0, m_buffer.length)) != -1) {
			pw.write(m_buffer, 0, m_available);
		}
	}

	/**
	 * Leaves m_encoding untouched, so a detected encoding survives the reset.
	 */
	private void reset() {
		this.m_state = STATE_TEXT;
		this.m_type = TOKEN_TEXT;
		this.m_bufferIndex = 0;
		this.m_bufferSize = 0;
		this.m_available = 0;
		this.m_pushback = '\0';
		this.m_comment = 0;
		this.m_limitLoading = false;
	}

	private void resetReader() {
		try {
			m_reader = new java.io.InputStreamReader(m_input, getEncoding());
		} catch (java.io.UnsupportedEncodingException ex) {
			log.warningT("resetReader(342)", "html encoding not supported: "+getEncoding()+" - "+com.torberel.wcm.util.logging.LoggingFormatter.extractCallstack(ex));
			// Falls back to the platform default charset, while getEncoding still reports the
			// unsupported name.
			m_reader = new java.io.InputStreamReader(m_input);
		}
	}

	private boolean eof() throws java.io.IOException {
		// A pending pushback character means more input remains, even if the stream has ended.
		if (m_pushback != 0) {
			return false;
		}
		loadBuffer();
		return m_available < 0;
	}

	private char getChar() throws java.io.IOException {
		if (m_pushback != 0) {
			char c = m_pushback;
			m_pushback = 0;
			return c;
		}
		loadBuffer();
		// Returns 0 when nothing could be read.
		return (m_available > 0 ? m_buffer[m_bufferIndex++] : 0);
	}

	private void loadBuffer() throws java.io.IOException {
		// Refills only after the buffer has been consumed. In limited mode it appends behind the
		// existing characters and reports end of stream once the buffer is full.
		if (m_available == 0 || m_bufferIndex >= m_bufferSize) {
			if (m_limitLoading) {
				m_available = 0;
				if (m_bufferIndex < m_buffer.length) {
					// A read of 0 characters is retried, so it never counts as end of stream.
					while ((m_available = m_reader.read(m_buffer, m_bufferIndex, m_buffer.length - m_bufferIndex)) == 0) {
					}
					m_bufferSize = m_bufferIndex + m_available;
				} else {
					m_available = -1;
				}
			} else {
				m_bufferIndex = 0;
				while ((m_available = m_reader.read(m_buffer, 0, m_buffer.length)) == 0) {
				}
				m_bufferSize = m_available;
			}
		}
	}

	/**
	 * sets up the encoding of the stream and as well the <meta> html
	 * encoding information
	 * @throws IOException
	 */
	private void setupReader() throws java.io.IOException {
		// mark/reset is required to re-read the document after detection.
		if (!m_input.markSupported()) {
			m_input = new java.io.BufferedInputStream(m_input, 8192);
		}
		m_input.mark(INPUT_BUFFER_SIZE);
		resetReader();
		m_limitLoading = true;

		//wird gesetzt, sobald das Encoding gefunden ist oder der Head endet
		boolean done = false;
		try {
			while (!done) {
				// Stops at the first meta tag containing "charset=", at any tag containing "/head"
				// or "body", or at end of input.
				next();
				switch (getTokenType()) {
					case TOKEN_EOF :
					done = true;
					break;
					case TOKEN_TAG :
					String tag = getTokenContent().toLowerCase();
					if (log.beDebug()) {
						log.debugT("setupReader(424)", "find encoding tag: "+tag);
					}
					if (tag.indexOf("meta") >= 0) { //ist ein meta-tag
						int idx = tag.indexOf(CHARSET);
						if (idx > 0) { //der tag enthält encoding-info => lese das encoding aus
							int len = tag.length();
							idx += CHARSET.length(); //position des encodings
							// Scans to the next quote or '>'. For content="text/html;
							// charset=utf-8" the result is "utf-8".
							if (idx < len && (tag.charAt(idx) == '"' || tag.charAt(idx) == '\'')) {
								idx++; //öffnendes Anführungszeichen überspringen
							}
							int i = idx; //das ende des encodings
							for (; i < len; i++) {
								// '>', '"' oder '\'' beenden die encoding-angabe
								if (tag.charAt(i) == '>' || tag.charAt(i) == '"' || tag.charAt(i) == '\'') {
									break;
								}
							}
							String encoding = tag.substring(idx, i);
							String mappedEncoding = (String) g_encodings.get(encoding);
							if (mappedEncoding != null) {
								encoding = mappedEncoding;
							}
							if (encoding != null && !encoding.equals(m_encoding)) {
								m_encoding = encoding;
								log.infoT("setupReader(448)", "detected encoding: "+m_encoding);
							}
							done = true;
						}
					}
					else if (tag.indexOf("/head") >= 0 || tag.indexOf("body") >= 0) {
						done = true;
					}
					break;
				}
			}
		} catch (java.io.IOException ex) {
			log.warningT("setupReader(468)", "error finding encoding information - "+com.torberel.wcm.util.logging.LoggingFormatter.extractCallstack(ex));
		} finally {
			// Runs even after an IOException: the state is reset, the stream is rewound to the
			// mark, and the reader is rebuilt with the chosen encoding.
			reset();
			m_input.reset();
			resetReader();
		}

	} //setupReader

}
