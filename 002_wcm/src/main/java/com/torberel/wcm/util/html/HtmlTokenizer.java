package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmObject;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class HtmlTokenizer. Tokenizes an HTML stream into tags, text and comments.
 *  
 */
public class HtmlTokenizer extends WcmObject
{
    /**
     * End-of-file token
     */
    public static final int TOKEN_EOF = -1;
    /**
     * Text token
     */
    public static final int TOKEN_TEXT = 1;
    /**
     * Tag token
     */
    public static final int TOKEN_TAG = 2;
    /**
     * Comment token
     */
    public static final int TOKEN_COMMENT = 3;

    /**
     * Create new tokenizer on given input stream. The encoding is taken from
     * a META charset declaration if one is found, otherwise ISO-8859-1 is used.
     * @param in Input stream to read character from.
     */
    public HtmlTokenizer(InputStream in)
    {
		m_input = in;
		m_buffer = new char[INPUT_BUFFER_SIZE];
		m_token = new StringBuffer();
		m_encoding = DEFAULT_ENCODING;
		// State must be set before setupReader, because sniffing runs through next().
		reset();
        try
        {
			// Sniffing failures are logged, not thrown.
			setupReader();
        }
        catch (Exception ex)
        {
            log.warningT("HtmlTokenizer(137)", 
                         "setting up reader - " +
                         LoggingFormatter.extractCallstack(ex));
        }
		log.debugT("HtmlTokenizer(140)", "new HtmlTokenizer");
    }

    /**
     * Return the encoding of this tokenizer's charset.
     * @return Encoding name of the HTML stream.
     */
    public String getEncoding()
    {
        return m_encoding;
    }

    /**
     * Return token type of the current token.
     * @return Type of current token.
     */
    public int getTokenType()
    {
        return m_type;
    }

    /**
     * Return content of current token depending on its type; string may be empty,
     * never null. <ul> <li> Tokens of type TOKEN_TAG start with '&lt;' and end
     * with '&gt;'.</li> <li> Tokens of type TOKEN_COMMENT start with '&lt;
     * !--' and end with '-- &gt;' and contain all text in between. </li>
     * <li> Tokens of type TOKEN_TEXT are just the data itself, but not the
     * delimiting <'s and>'s </li> <li> Tokens of other type are empty. </li>
     * </ul>
     * @return String describing content of current token.
     */
    public String getToken()
    {
        if (m_type == TOKEN_TEXT)
            return m_token.toString();
        if (m_type == TOKEN_TAG)
            return "<" + m_token.toString() + ">";
        if (m_type == TOKEN_COMMENT)
            return "<!--" + m_token.toString() + "-->";
        return "";
    }

    /**
     * Return content of current token for tokens of type TOKEN_TAG or
     * TOKEN_COMMENT. The string value is valid only right after a
     * TOKEN_TAG or TOKEN_COMMENT token is returned. String may be empty,
     * never null.
     * @return String describing code of current token.
     */
    public String getTokenContent()
    {
        return m_token.toString();
    }

    /**
     * Retrieve next token.
     * @return Type of newly retrieved token, TOKEN_EOF at end of stream.
     * @exception IOException In case of a problem reading from the input stream.
     */
    public int next() throws IOException
    {
        // Once EOF has been reported, every further call returns TOKEN_EOF.
        if (m_state == STATE_EOF)
        {
            m_type = TOKEN_EOF;
            return m_type;
        }
        m_token.setLength(0);
        for (;;)
        {
            try
            {
                if (eof())
                {
                    // Pending text is returned at EOF. An unterminated tag or comment is dropped,
                    // and EOF is returned instead.
                    if (m_state == STATE_TEXT && m_token.length() > 0)
                        m_type = TOKEN_TEXT;
                    else
                        m_type = TOKEN_EOF;
                    m_state = STATE_EOF;    
                    return m_type;
                }
            }
            catch (IOException ex)
            {
                log.errorT("next(220)", "exception testing eof, type=" + m_type + " state=" + m_state + " token=" + m_token);
                throw ex;
            }
            char c = getChar();
            switch (m_state)
            {
                case STATE_TEXT :
                    // The '<' is consumed. When text is pending it is returned first, and the next
                    // call starts in tag state with an empty token.
                    if (c == '<')
                    {
                        m_state = STATE_TAG;
                        if (m_token.length() > 0)
                        {
                            // return previous text before returning to tag
                            // state
                            m_type = TOKEN_TEXT;
                            return m_type;
                        }
                    }
                    else
                    {
                        m_token.append(c);
                    }
                    break;
                // When the token is "!-" and the next character is '-', the input so far is
                // "<!--". The prefix is dropped so the token holds only the comment body.
                case STATE_TAG :
                    int buflen = m_token.length();
                    // A '<' right after '<' switches back to text with "<<" as content. For
                    // example, "a<<b" gives text "a" and then text "<<b".
                    if (c == '>')
                    {
                        m_state = STATE_TEXT;
                        m_type = TOKEN_TAG;
                        return m_type;
                    }
                    else if (c == '<' && buflen == 0)
                    {
                        // "<<" is not a tag start, keep it as text
                        m_token.append("<<");
                        m_state = STATE_TEXT;
                    }
                    else if (c == '-' && buflen == 2 && m_token.charAt(1) == '-' && m_token.charAt(0) == '!')
                    {
                        // tag start is "<!--" - so simply switch to sliding
                        // window
                        // to parse the comment
                        m_token.setLength(0);
                        m_state = STATE_COMMENT;
                    }
                    else if (c == '\'' || c == '"')
                    {
                        // inspect content of tags for single and double quotes
                        // to not
                        // stop too early at the tag end for unquoted ">"'s
                        m_tagquote = c;
                        m_token.append(c);
                        m_state = STATE_TAG_QUOTE;
                    }
                    else
                    {
                        m_token.append(c);
                    }
                    break;
                case STATE_TAG_QUOTE :
                    // A '>' ends the tag even inside an open quote: it is pushed back and handled
                    // in STATE_TAG on the next pass.
                    if (c == '>')
                    {
                        // if we hit an unquoted ">" then pretend we were still
                        // in normal tag state
                        m_pushback = c;
                        m_state = STATE_TAG;
                    }
                    else
                    {
                        // append all data until a matching quote is found
                        m_token.append(c);
                        if (c == m_tagquote)
                            m_state = STATE_TAG;
                    }
                    break;
                case STATE_COMMENT :
                    // Two or more dashes before '>' end the comment, and the last two are removed.
                    // For example, "<!-- x -->" gives content " x ", and getToken adds "<!--" and
                    // "-->" back.
                    if (c == '>' && m_comment >= 2)
                    {
                        // remove "--" from token for normalization
                        // and mark the token as a comment token
                        m_token.setLength(m_token.length() - 2);
                        m_comment = 0;
                        m_state = STATE_TEXT;
                        m_type = TOKEN_COMMENT;
                        return m_type;
                    }
                    if (c == '-')
                        m_comment++;
                    else
                        m_comment = 0;
                    m_token.append(c);
                    break;
            }
        }
    }

    /**
     * Read all remaining characters of this tokenizer's stream and append the
     * character provided by the stream to the given writer instance.
     * @param pw Writer instance where to append the remaining stream content
     * to.
     * @throws IOException In case of an error reading from input stream.
     */
    public void writeToStream(Writer pw) throws IOException
    {
        // Only characters not yet consumed by next() are written: the pending '>' first, then the
        // rest of the buffer, then the rest of the reader. The current token is not written.
        if (m_pushback != '\0')
        {
            pw.write(m_pushback);
        }
        if (m_available > 0)
        {
            pw.write(m_buffer, m_bufferIndex, m_available - m_bufferIndex);
        }
        while ((m_available = m_reader.read(m_buffer, 0, m_buffer.length)) != -1)
        {
             pw.write(m_buffer, 0, m_available);
        }
    }

    /**
     * Reset tokenizer.
     */
    private void reset()
    {
    	m_state = STATE_TEXT;
    	m_type = TOKEN_TEXT;
		m_bufferIndex = 0;
		m_bufferSize = 0;
		m_available = 0;
		m_pushback = '\0';
		m_comment = 0;
		m_limitLoading = false;
    }

    /**
     * Create a new reader on the input stream using the current encoding. Falls
     * back to the platform default encoding if the current one is not supported.
     */
    private void resetReader()
    {
        try
        {
    		m_reader = new InputStreamReader(m_input, getEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            log.warningT("resetReader(342)", 
                         "html encoding not supported: " + getEncoding()
                             + " - " + LoggingFormatter.extractCallstack(ex));
    		// The reader falls back to the platform default charset, while getEncoding() still
    		// reports the unsupported name.
    		m_reader = new InputStreamReader(m_input);
        }
    }

    /**
     * Check if end of input stream has been reached.
     * @return True if no further data can be read, false otherwise.
     * @throws IOException In case of a problem reading data from the input
     *  stream.
     */
    private boolean eof() throws IOException
    {
        // A pushed-back character is still pending, so end of input is not reported yet.
        if (m_pushback != '\0')
            return false;
        loadBuffer();
        return m_available < 0;
    }

    /**
     * Return next character of stream. Returns 0, if eof is reached.
     * @return Character provided by this tokenizer's input stream.
     * @throws IOException In case of a problem reading from input stream.
     */
    private char getChar() throws IOException
    {
        // '\0' marks an empty pushback slot; only '>' is ever pushed back.
        if (m_pushback != '\0')
        {
            char c = m_pushback;
            m_pushback = '\0';
            return c;
        }
        loadBuffer();
        return m_available > 0 ? m_buffer[m_bufferIndex++] : '\0';
    }

    /**
     * Helper method to read a batch of characters from this tokenizer's input
     * stream. On return, internal variables provide access to the character
     * data.
     */
    private void loadBuffer() throws IOException
    {
        // While m_limitLoading is set during encoding sniffing, reads append after m_bufferIndex
        // instead of refilling from 0. At most m_buffer.length characters are decoded before the
        // stream is rewound, and a full buffer reports EOF through m_available = -1.
        if (m_available == 0 || m_bufferIndex >= m_bufferSize)
        {
            // handle end of the input buffer
            if (m_limitLoading)
            {
                m_available = 0;
                if (m_bufferIndex < m_buffer.length) 
                {                    
                    do 
                    {
                        m_available = m_reader.read(m_buffer, m_bufferIndex, m_buffer.length - m_bufferIndex);
    			    }
                    while (m_available == 0);
                    m_bufferSize = m_bufferIndex + m_available;
    			}
                else {
                    m_available = -1;
                }
            } 
            else 
            {
                // restart at index 0
    			m_bufferIndex = 0;
                // In normal mode the buffer is refilled from index 0 once all loaded characters
                // are consumed.
                do
                {
                    m_available = m_reader.read(m_buffer, 0, m_buffer.length);
                }
                while (m_available == 0);
    			m_bufferSize = m_available;
            }
		}
    }

	/**
	 * Start reading from input stream, scan for a META tag declaring the charset
	 * @throws IOException unrecoverable I/O error occured. 
	 */
	private void setupReader() throws IOException
	{
		// mark and reset are needed to reread the stream after sniffing, so streams without them
		// are wrapped.
		if (!m_input.markSupported())
			m_input = new BufferedInputStream(m_input, 8192);
		m_input.mark(INPUT_BUFFER_SIZE);
		resetReader();
        m_limitLoading = true;
        boolean done = false;
		try
		{
			while (!done)
			{
				int type = next();
				switch (type)
				{
					case HtmlTokenizer.TOKEN_EOF :
                        done = true;
						break;
					// Tags are lowercased with Locale.ENGLISH so matching does not depend on the
					// default locale. The lowercase keys of g_encodings rely on this.
					case HtmlTokenizer.TOKEN_TAG :
						// check for meta tag inspection
						String tag = getTokenContent().toLowerCase(Locale.ENGLISH);
                        if (log.beDebug())
							log.debugT("setupReader(424)", "find encoding tag: " + tag);
						// Sniffing stops at the first charset in a meta tag, or at a tag
						// containing "/head" or "body".
						if (tag.indexOf("meta") >= 0)
						{
							int idx = tag.indexOf(CHARSET);
							if (idx > 0)
							{
								// extract charset value
								int len = tag.length();
								idx += CHARSET.length();
								if (idx + 1 < len && (tag.charAt(idx) == '"' || tag.charAt(idx) == '\''))
									idx++;
								// The value runs from just after "charset=" and an opening quote,
								// if any, to a quote, a '>' or the end, and its first character is
								// always taken. Example:
								// content="text/html; charset=utf-8" yields "utf-8", which is
								// mapped to "UTF-8".
								int i = idx + 1;
								for (; i < len; i++) 
								{
									char ch = tag.charAt(i);
									if ((ch == '>') || (ch == '"') || (ch == '\''))
										break;
								}
								String encoding = tag.substring(idx, i);
								// Names not in the map are used as found, in lowercase.
								String mappedEncoding = (String) g_encodings.get(encoding);
								if (mappedEncoding != null) encoding = mappedEncoding;
								// check encoding against current settings
								if (encoding != null && !encoding.equals(m_encoding))
								{
									m_encoding = encoding;
									log.infoT("setupReader(448)", "detected encoding: " + m_encoding);                              
								}
								done = true;
							}
						}
						else if (tag.indexOf("/head") >= 0 || tag.indexOf("body") >= 0)
						{
							// end details inspection
							done = true;
						}
						break;
					default :
						break;
				}
			}
		}
        catch (IOException ex)
        {
            log.warningT("setupReader(468)", 
                         "error finding encoding information - " +
                         LoggingFormatter.extractCallstack(ex));
        }
        finally
        {
		    // reset reader for new reading from beginning
            reset();
		    // The bytes are rewound and a new reader is created with the detected encoding, so
		    // tokens seen while sniffing are read again. reset() above has already cleared
		    // m_limitLoading.
		    m_input.reset();
		    resetReader();       
        }
	}

    /** current state */
    private int m_state;
    /** current token type */
    private int m_type;
    /** number of consecutive dashes seen inside a comment */
    private int m_comment;
    /** type of quote used */
    private int m_tagquote;
    /** current token */
    private final StringBuffer m_token;
    /** source encoding the html stream is using */
    private String m_encoding;
    /** source reader generating character data */
    private Reader m_reader;
    /** source stream to read from */
    private InputStream m_input;
    /** character buffer to hold data loaded from source stream */
    private final char[] m_buffer;
    /** current index in the char buffer */
    private int m_bufferIndex;
    /** current size of the buffer */
    private int m_bufferSize;
    /** Amount of characters which are currently available */
    private int m_available;
    /** current rolled back character */
    private char m_pushback;
    /** do we need to limit loading of data to not overrun marker? */
    private boolean m_limitLoading;
        
    /** get a log location */
    private static final Location log = Location.getLocation(HtmlTokenizer.class);

    /** default encoding name if none could be determined */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";
	/** charset tag name */
	private static final String CHARSET = "charset=";
    /** EOF encountered */
    private static final int STATE_EOF = 0;
    /** generate text tokens */
    private static final int STATE_TEXT = 1;
    /** generate tag tokens */
    private static final int STATE_TAG = 2;
    /** find other quote to avoid being fooled by different quote chars inside tags */
    private static final int STATE_TAG_QUOTE = 3;
    /** generate a comment token */
    private static final int STATE_COMMENT = 4;
    /** buffer size of internal char buffer */
    private static final int INPUT_BUFFER_SIZE = 4096;
	/** Map for encoding names  */
    private static final Map g_encodings;
    static
    {
		// Keys are lowercase because tags are lowercased before the lookup.
		Map encodings = new HashMap(31);
		encodings.put("utf-8", "UTF-8");
		encodings.put("unicode-1-1-utf-8", "UTF-8");
		encodings.put("unicode-2-0-utf-8", "UTF-8");
		encodings.put("x-unicode-2-0-utf-8", "UTF-8");
		encodings.put("x-sjis", "x-sjis");
		encodings.put("ms_kanji", "x-sjis");
		encodings.put("csshiftjis", "x-sjis");
		encodings.put("shift_jis", "x-sjis");
		encodings.put("cswindow31j", "x-sjis");
		encodings.put("x-ms-cp932", "x-sjis");
		g_encodings = Collections.unmodifiableMap(encodings);
    } 
}
