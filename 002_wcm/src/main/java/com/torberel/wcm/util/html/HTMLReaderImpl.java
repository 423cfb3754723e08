package com.torberel.wcm.util.html;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Class HTMLReaderImpl is a IHTMLReader implementation.
 *  
 */
class HTMLReaderImpl implements IHTMLReader
{  
    /**
     * Create new HTMLReaderImpl
     */
    protected HTMLReaderImpl()
    {
        super();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#getContentHandler()
     */
    public IHTMLContentHandler getContentHandler()
    {
        return m_content;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#getRawContentHandler()
     */
    public ITextContentHandler getRawContentHandler()
    {
        return m_rawContent;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#setContentHandler(com.torberel.wcm.util.html.IHTMLContentHandler)
     */
    public void setContentHandler(IHTMLContentHandler handler)
    {
        m_content = handler;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#setRawContentHandler(com.torberel.wcm.util.html.ITextContentHandler)
     */
    public void setRawContentHandler(ITextContentHandler handler)
    {
        m_rawContent = handler;
        // The handler is forwarded to the current input so a change takes effect during a parse;
        // reset() does the same for a new source.
        if (m_in != null)
            m_in.setContentHandler(m_rawContent);
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#setSource(java.io.InputStream)
     */
    public void setSource(InputStream input) throws HTMLException, IOException
    {
        m_in = new HTMLInput(input);
        prepareStart();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#setSource(java.io.InputStream, java.lang.String)
     */
    public void setSource(InputStream input, String encoding) throws HTMLException, IOException
    {
        m_in = new HTMLInput(input, encoding);
        prepareStart();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#setSource(java.io.Reader)
     */
    public void setSource(Reader input) throws HTMLException, IOException
    {
        m_in = new HTMLInput(input);
        prepareStart();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#getEncoding()
     */
    public String getEncoding() throws HTMLException, IOException
    {
        // This is null until a source is set, and again after discard().
        if (m_in != null)
            return m_in.getEncoding();
        return null;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#parse()
     */
    public void parse() throws HTMLException, IOException
    {
        // This loops until a call yields no event; that last call sends endDocument.
        ensureInput();
        while (internalParseNextEvent())
        {}
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#parseNextEvent()
     */
    public boolean parseNextEvent() throws HTMLException, IOException
    {
        // This returns false once input is exhausted, and that call also sends the end
        // notifications.
        ensureInput();
        return internalParseNextEvent();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.util.html.IHTMLReader#discard()
     */
    public void discard()
    {
        if (m_in != null)
        {
            m_in.discard();
            // Afterwards, parse and parseNextEvent throw until a new source is set.
            m_in = null;
        }
    }

    /**
     * internally parse next event
     * 
     * @return True if an event was successfully parsed, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean internalParseNextEvent() throws HTMLException, IOException
    {
        boolean result = false;
        // At EOF no parser runs and result stays false, which triggers the end notifications
        // below.
        if (!m_in.eof())
        {
            switch (m_state)
            {
                case S_START:
                    result = parseDocument();
                    break;
                case S_PRETAG:
                    result = parsePreTag();
                    break;
                case S_TEXT:
                    result = parseText();
                    break;
                case S_TAG:
                    result = parseStartTag();
                    break;
                case S_ENDTAG:
                    result = parseEndTag();
                    break;
                case S_COMMENT:
                    result = parseComment();
                    break;
                case S_PI:
                    result = parsePI();
                    break;
                case S_DOCTYPE:
                    result = parseDOCTYPE();
                    break;
                case S_CDATA:
                    result = parseCDATA();
                    break;
                case S_CDATA_TAG:
                    result = parseCDATATag();
                    break;
                default:
                    // For an unknown state, the reader falls back to text and retries within the
                    // same call.
                    log.warningT("internalParseNextEvent(180)", "unrecognized parser state: " + m_state);
                    m_state = S_TEXT;
                    result = internalParseNextEvent();
                    break;
            }
        }
        // m_docStarted is cleared once the end notifications are sent, so the first call that
        // yields no event after the document has started sends them, and only once.
        if (!result && m_docStarted)
        {
            m_docStarted = false;
            if (m_content != null)
                m_content.endDocument();
            if (m_rawContent != null)
                m_rawContent.endTextDocument();
        }
        return result;
    }

    /**
     * Generate a new document event.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseDocument() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseDocument(204)", "parseDocument()");

        // Start notifications go out before the first character is read, so they are sent even for
        // empty input.
        if (m_rawContent != null)
            m_rawContent.startTextDocument();
        if (m_content != null)
            m_content.startDocument();
        int c = m_in.next();
        switch (c)
        {
            case -1:
                return false;
            default:
                // The first character is only tested for EOF; it is pushed back to be read as
                // content.
                m_in.pushBack();
                // The state is S_TEXT rather than S_PRETAG because parseText handles a leading '<'
                // itself.
                m_state = S_TEXT;
                m_docStarted = true;
                return true;
        }
    }

    // prepare to parse a tag
    /**
     * Prepare to parse a tag.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parsePreTag() throws HTMLException, IOException
    {
        // S_PRETAG is only entered from parseText right after a '<' was pushed back, so the first
        // character read here is that '<'.
        int c = m_in.next();
        switch (c)
        {
            case -1:
                // normal EOF
                return false;
            case '<':
                // special tags start with "<[!?]"
                c = m_in.next();
                switch (c)
                {
                    case -1:
                        // unexpected EOF is error
                        throw new HTMLException("unexpected end of input: " + m_in.location());
                    // The consumed "<?" stays pending and goes out together with the instruction
                    // in one text event.
                    case '?':
                        // processing instructions are passed on as general text
                        m_state = S_PI;
                        break;
                    case '!':
                        c = m_in.next();
                        switch (c)
                        {
                            case -1:
                                throw new HTMLException("unexpected end of input: " + m_in.location());
                            // The '-' is pushed back so parseComment can match both dashes of
                            // "<!--". The consumed "<!" stays pending and ends up in the comment's
                            // text event.
                            case '-':
                                // parse HTML comments
                                m_in.pushBack();
                                m_state = S_COMMENT;
                                return internalParseNextEvent();
                            // Only an uppercase 'D' leads here, and parseDOCTYPE matches "DOCTYPE"
                            // exactly. A lowercase "<!doctype" is therefore passed on as text.
                            case 'D':
                                // parse DOCTYPE declarations
                                m_in.pushBack();
                                m_state = S_DOCTYPE;
                                return internalParseNextEvent();
                            case '[':
                                // parse CDATA and conditional sections
                                m_in.pushBack();
                                m_state = S_CDATA;                                
                                return internalParseNextEvent();
                            // For example "<!x": these characters stay pending and the text scan
                            // continues after them.
                            default:
                                // anything else is treated as text
                                m_state = S_TEXT;
                                return internalParseNextEvent();
                        }
                    // The '/' is consumed here, so parseEndTag starts at the first name character.
                    case '/':
                        // We are at the beginning of an end tag
                        // <...
                        m_state = S_ENDTAG;
                        break;
                    // The first name character is pushed back so parseStartTag can check that the
                    // tag starts with a letter.
                    default:
                        // We are at the beginning of a start tag
                        // <...
                        m_in.pushBack();
                        m_state = S_TAG;
                        break;
                }
                return internalParseNextEvent();
            default:
                if (debug)
                    log.debugT("parsePreTag(242)", "unexpected tag start: " + m_in.location());
                m_state = S_TEXT;
                return internalParseNextEvent();
        }
    }

    // handling text data
    /**
     * Generate text events
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseText() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseText(301)", "parseText()");

        // If no text is pending because the input is at '<', and EOF was not hit, the next section
        // is parsed in the same call instead of returning without an event.
        int c = -1;
        // On an overrun the state stays S_TEXT, so the remaining text follows in the next event.
        try
        {
            // '<' starts a new tag data section
            for (;;)
            {
                c = m_in.next();
                switch (c)
                {
                    case -1:
                        // normal EOF
                        break;
                    case '<':
                        // The '<' is pushed back so it is not part of this text event and
                        // parsePreTag reads it again.
                        m_in.pushBack();
                        m_state = S_PRETAG;
                        break;
                    default:
                        continue;
                }
                break;
            }
        }
        catch (HTMLBufferOverrunException ex)
        {
            // buffer full, pass on what we have
        }
        // if we have data, then generate event
        if (generateTextEvent())
            return true;
        // If we did not read EOF, then try parsing next data section
        if (c != -1)
            return internalParseNextEvent();
        // EOF, tell caller none of our input contains any data
        return false;
    }

    // handling processing instructions
    /**
     * Handle processing instructions
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parsePI() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parsePI(345)", "parsePI()");

        // After an overrun the state still returns to S_TEXT, so the rest of a long instruction is
        // scanned as text.
        try
        {
            boolean qmark = false;
            for (;;)
            {
                int c = m_in.next();
                switch (c)
                {
                    case -1:
                        // stop at end of input
                        break;
                    // '>' ends the instruction only directly after '?', so a '>' inside it, as in
                    // "<?a > b?>", is kept.
                    case '>':
                        // stop at ?>
                        if (qmark)
                            break;
                        qmark = false;
                        continue;
                    case '?':
                        qmark = true;
                        continue;
                    default:
                        qmark = false;
                        continue;
                }
                break;
            }
        }
        catch (HTMLBufferOverrunException e)
        {
            // buffer full, pass on what we have
        }
        // generate text event with instructions
        generateTextEvent();
        // return to parsing text
        m_state = S_TEXT;
        // tell caller if we are at EOF
        return !m_in.eof();
    }

    // handling comments
    /**
     * Parse comments
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseComment() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseComment(388)", "parseComment()");

        // parsePreTag consumed "<!" and pushed back the first '-', so both dashes must match here.
        // Input such as "<!-x" falls back to text.
        if (!m_in.match("--"))
        {
            log.warningT("parseComment(392)", "malformed comment start, assuming text");
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
        // This is declared outside the retry loop so the dash count survives a buffer flush. For
        // example, "--" at the end of one chunk and ">" at the start of the next still close the
        // comment.
        int dashes = 0;
        // Unlike PI, DOCTYPE and CDATA, a comment longer than the buffer is split into several
        // text events, and scanning stays in comment state until its end.
        for (;;)
        {
            try
            {
                for (;;)
                {
                    int c = m_in.next();
                    switch (c)
                    {
                        case -1:
                            // stop at end of input
                            break;
                        case '-':
                            // check for end of comment
                            dashes++;
                            continue;
                        case '>':
                            // check for end of comment
                            if (dashes > 1)
                                break;
                            dashes = 0;
                            continue;
                        default:
                            dashes = 0;
                            continue;
                    }
                    break;
                }
                break;
            }
            catch (HTMLBufferOverrunException ex)
            {
                // buffer full, flush data and continue with the comment
                generateTextEvent();
            }
        }
        // generate event with comment
        generateTextEvent();
        // return to parsing text
        m_state = S_TEXT;
        // tell caller if we are at EOF
        return !m_in.eof();
    }

    // handling DOCTYPE's
    /**
     * Parse DOCTYPE
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseDOCTYPE() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseDOCTYPE(442)", "parseDOCTYPE()");

        // The match is case-sensitive: "<!Doctype" fails here, is logged and is passed on as text.
        if (!m_in.match("DOCTYPE"))
        {
            log.warningT("parseDOCTYPE(445)", "malformred DOCTYPE start, assuming text");
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
        // After an overrun the state still returns to S_TEXT, so the rest of a long declaration is
        // scanned as text.
        try
        {
            // read until > (easy way out...)
            int open = 1;
            for (;;)
            {
                int c = m_in.next();
                switch (c)
                {
                    case -1:
                        break;
                    case '<':
                        open++;
                        continue;
                    case '>':
                        if (--open > 0)
                            continue;
                        break;
                    default:
                        continue;
                }
                break;          
            }
        }
        catch (HTMLBufferOverrunException ex)
        {
            // buffer full, pass on what we have
        }
  
        // generate text event with instructions
        generateTextEvent();
        // return to parsing text
        m_state = S_TEXT;        
        // tell caller if we are at EOF
        return !m_in.eof();
    }

    /**
     * Parse CDATA and conditional sections.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseCDATA() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseCDATA(491)", "parseCDATA()");

        int needed = 0;
        
        if (m_in.match("[")) 
        {
            // "<![CDATA[" must end with "]]>"; any other "<![" section ends with "]>". Extra
            // brackets are accepted, so "]]]>" also ends a CDATA section.
            if (m_in.match("CDATA["))
                needed = 2;
            else 
                needed = 1;
            
            int brackets = 0;
            // After an overrun the state still returns to S_TEXT, so the rest of a long section is
            // scanned as ordinary text.
            try
            {
                // read until "]]>" if we have an CDATA section or until "]>" if we have a 
                // conditional section
                for (;;)
                {
                    int c = m_in.next();
                    switch (c)
                    {
                        case -1:
                            break;
                        case '>':
                            // A '>' not preceded by enough consecutive ']' is content and restarts
                            // the count.
                            if (brackets >= needed)
                                break;
                            brackets = 0;
                        continue;
                        case ']':
                            brackets++;                    
                            continue;
                        default:
                            brackets = 0;
                            continue;
                    }
                    break;
                }
            }
            catch (HTMLBufferOverrunException ex)
            {
                // buffer full, pass on what we have
            }        
            // generate text event with instructions
            generateTextEvent();
            // return to parsing text
            m_state = S_TEXT;        
            // tell caller if we are at EOF
            return !m_in.eof();
        }
        
        if (debug)
            log.debugT("parseCDATA(507)", "malformed CDATA start, assuming text: " + m_in.location());
        m_state = S_TEXT;
        return internalParseNextEvent();        
    }


    // handling some CDATA tags
    /**
     * Parse content of CDATA tags, i.e. script or style.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseCDATATag() throws HTMLException, IOException
    {           
        if (debug)
            log.debugT("parseCDATATag(558)", "parseCDATATag(" + m_cdataTagName + ")");

        boolean endTagFound = false;
        try
        {
            for (;;)
            {
                m_in.readUntil('<');
                int c = m_in.next();
                switch (c)
                {
                    case '<':
                        // check if we have the end tag
                        int mark = m_in.getLength();
                        try
                        {
                            c = m_in.next();
                            if ((c == '/') && m_in.matchIgnoreCase(m_cdataTagName))
                            {
                                // The name, the '/' and the '<' were all consumed above. Pushing
                                // back the name length plus two leaves "</name" unread, so the
                                // next S_PRETAG pass parses it as an end tag. Example: for
                                // "x</SCRIPT>" only "x" goes out as text here.
                                for (int i = 0; i < m_cdataTagName.length(); i++)
                                    m_in.pushBack();
                                m_in.pushBack();
                                m_in.pushBack();
                                endTagFound = true;
                                break;
                            }
                            continue;
                        }
                        catch (HTMLBufferOverrunException e)
                        {
                            // it was not the end tag, just some text
                            // roll back to mark
                            int off = m_in.getLength() - mark;
                            for (int i = 0; i < off; i++)
                                m_in.pushBack();
                            m_in.pushBack();
                        }
                }
                break;
            }
        }
        catch (HTMLBufferOverrunException e)
        {
            // buffer full, pass on what we have
        }
        // The state leaves S_CDATA_TAG only when the end tag was seen. Otherwise the next call
        // keeps scanning script or style content, so a '<' inside it never starts markup.
        if (endTagFound)
            m_state = S_TEXT;
        // if we have any data, generate  event with instructions
        if (generateTextEvent())
            return !m_in.eof();
        // no data parsed, try parsing next event
        return internalParseNextEvent();
    }

    /**
     * Parse a start tag into an event.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseStartTag() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseStartTag(625)", "parseStartTag()");

        // At EOF, c is -1, which casts to a non-letter character. A trailing '<' therefore ends up
        // as text, as does input like "< " or "<1".
        int c = m_in.next();
        // we can start a start tag only with a letter
        if (!Character.isLetter((char) c))
        {
            if (debug)
                log.debugT("parseStartTag(630)", "non-letter start of tag: " + m_in.location());
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
        // m_element is reused for every tag, so a handler must copy whatever it keeps beyond
        // startElement or endElement. The tag is marked read only after the handler returns, so
        // its characters are not delivered again as text.
        try
        {
            // push char back for start tag
            m_in.pushBack();
            // parse start tag
            m_element.parse(m_in);
            if (debug)
                log.debugT("parseStartTag(641)", "parseStartTag(): parsed " + m_element);
            // and generate event
            if (m_content != null)
                m_content.startElement(m_element);
            // mark data as read
            m_in.markAsRead();
            // Only non-empty style and script elements switch to S_CDATA_TAG, so their content is
            // scanned for the matching end tag instead of for markup. The name length is checked
            // first so hasName runs at most once.
            if (!m_element.isEmpty())
            {
                // start parsing CDATA content?
                switch (m_element.getNameLength())
                {
                    case 5:
                        if (m_element.hasName("style"))
                        {
                            m_state = S_CDATA_TAG;
                            m_cdataTagName = "style";
                        }
                        else
                        {
                            m_state = S_TEXT;
                        }
                        break;
                    case 6:
                        if (m_element.hasName("script"))
                        {
                            m_state = S_CDATA_TAG;
                            m_cdataTagName = "script";
                        }
                        else
                        {
                            m_state = S_TEXT;
                        }
                        break;
                    default:
                        m_state = S_TEXT;
                        break;
                }
            }
            else
            {
                m_state = S_TEXT;
            }
            return !m_in.eof();
        }
        catch (HTMLException e)
        {
            // if we could not parse the start tag, continue with next event
            if (log.beInfo())
                log.infoT(
                    "parseStartTag(680)",
                    "parsing tag: " + m_in.location() + " - " + LoggingFormatter.extractCallstack(e));
            // A tag that fails to parse is left to the text scan instead of ending the parse.
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
    }

    /**
     * Parse an end tag into an event.
     * 
     * @return True if an event was successfully generated and more events might occur after it, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean parseEndTag() throws HTMLException, IOException
    {
        if (debug)
            log.debugT("parseEndTag(698)", "parseEndTag()");

        // This mirrors parseStartTag: a non-letter or EOF after "</" turns the markup into text.
        int c = m_in.next();
        // we can start an end tag only with a letter
        if (!Character.isLetter((char) c))
        {
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
        try
        {
            // parse end tag
            m_in.pushBack();
            m_element.parse(m_in);
            if (debug)
                log.debugT("parseEndTag(710)", "parseEndTag(): parsed " + m_element);
            // and generate event
            if (m_content != null)
                m_content.endElement(m_element);
            // mark data read
            m_in.markAsRead();
            m_state = S_TEXT;
            return !m_in.eof();
        }
        catch (HTMLException e)
        {
            // if we could not parse the end tag, continue with next event
            if (log.beInfo())
                log.infoT(
                    "parseEndTag(722)",
                    "parsing end tag: " + m_in.location() + " - " + LoggingFormatter.extractCallstack(e));
            m_state = S_TEXT;
            return internalParseNextEvent();
        }
    }

    /**
     * helper method which generates an text event from the currently available data and marks the data as read
     * 
     * @return True if an event was successfully generated, false otherwise.
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private boolean generateTextEvent() throws HTMLException, IOException
    {
        // Everything read since the last markAsRead forms the event, including consumed markup
        // such as "<!--". Data is marked read even when no content handler is set, so it is
        // dropped rather than kept.
        int len = m_in.getLength();
        if (len <= 0)
            return false;
        if (m_content != null)
        {
            char[] ch = m_in.getBuffer();
            int off = m_in.getOffset();
            m_content.characters(ch, off, len);
        }
        m_in.markAsRead();
        return true;
    }

    /**
     * Reset parser state
     */
    private void reset()
    {
        m_state = S_START;
        m_docStarted = false;
        if (m_in != null)
        {
            m_in.reset();
        }
        // The raw handler is registered again on the current input. reset runs only from
        // prepareStart, after m_in has been assigned.
        m_in.setContentHandler(m_rawContent);
    }

    /**
     * Helper method which throws an exception if we don't have any input configured.
     * 
     * @throws HTMLException thrown exception when we don't have any input.
     */
    private void ensureInput() throws HTMLException
    {
        if (m_in == null)
            throw new HTMLException("reader missing input");
    }

    /**
     * Prepare for start of parse process.
     * 
     * @throws HTMLException when an error occurs
     * @throws IOException when an error occurs reading data
     */
    private void prepareStart() throws HTMLException, IOException
    {
        // Every setSource ends here, so a reader can parse another document: the state returns to
        // S_START and m_docStarted is cleared.
        m_in.init(this);
        reset();
    }

    /** Content event handler */
    private IHTMLContentHandler m_content;
    /** Raw content event handler */
    private ITextContentHandler m_rawContent;
    /** input handler */
    private HTMLInput m_in;
    /** element we reuse for parsing */
    private final HTMLElementImpl m_element = new HTMLElementImpl();
    /** current state */
    private int m_state;
    /** did we fire the start of the doc event */
    private boolean m_docStarted;
    /** name of the current cdata tag */
    private String m_cdataTagName;

	/** enable debug messages */
	private final boolean debug = log.beDebug();

    /** log writer */
    private static final Location log = Location.getLocation(HTMLReaderImpl.class);

    /** start state of parser */
    private static final int S_START = 0;
    /** a '<' is expected, decide which kind of markup follows */
    private static final int S_PRETAG = 1;
    /** parse text data */
    private static final int S_TEXT = 2;
    /** generate and parse start elements */
    private static final int S_TAG = 3;
    /** generate and parse end elements */
    private static final int S_ENDTAG = 4;
    /** generate and parse comments */
    private static final int S_COMMENT = 5;
    /** pass processing instructions */
    private static final int S_PI = 6;
    /** pass DOCTYPE declarations */
    private static final int S_DOCTYPE = 7;
    /** pass CDATA sections or skip conditional sections */
    private static final int S_CDATA = 8;
    /** scanning content of CDATA tags (script, style) */
    private static final int S_CDATA_TAG = 9;
}
