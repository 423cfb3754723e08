/*
 * Runs HTML through the library's reader, filters, tokenizer, tag-stripping readers and converter,
 * and compares what comes out with expected strings. The reader tests wire an IHTMLReader to an
 * HTMLFilterImpl subclass and read the result back through HTMLInputStream, so the filter's
 * changes show up in the output bytes. The helper read drains any stream in small chunks.
 */
package com.torberel.wcm.util.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Reading, filtering, re-writing, tokenizing and converting HTML.
 */
public class HtmlTest
{
	/**
	 * The page declares UTF-8 in a meta tag and has a non-ASCII title character, a comment and a
	 * script with a bare '<'; the round trip must leave all of these unchanged.
	 */
	private static final String PAGE = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
			+ "<title>T\u00e9st</title></head><body><a href=\"http://localhost:8080/x\">link</a><br/>"
			+ "<!-- note --><script>if (a < b) x();</script></body></html>";

	private static String read(InputStream in, String encoding) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A 7-byte buffer forces many short reads, so the streams are tested across chunk
		// boundaries, including inside multi-byte characters.
		byte[] buf = new byte[7];
		int n;
		while ((n = in.read(buf)) != -1)
			bos.write(buf, 0, n);
		return bos.toString(encoding);
	}

	/** Rewrites the href of every link, as the WebDAV link normalizer does. */
	private static final class LinkRewriter extends HTMLFilterImpl
	{
		final List names = new ArrayList();

		LinkRewriter(IHTMLReader parent)
		{
			super(parent);
		}

		public void startElement(IHTMLElementStart element) throws HTMLException
		{
			names.add(element.getName());
			// getIndexOf gives a negative index when the element has no href, so only links are
			// rewritten; handing the element to super keeps it in the output.
			int index = element.getIndexOf("href");
			if (index >= 0)
				element.setValueOf(index, element.getValueOf(index).replace("localhost:8080", "host"));
			super.startElement(element);
		}
	}

	@Test
	public void readFilterAndWriteBack() throws Exception
	{
		IHTMLReader reader = HTMLReaderFactory.createHTMLReader();
		reader.setSource(new ByteArrayInputStream(PAGE.getBytes("UTF-8")));
		// No encoding is given to setSource here, so the encoding must come from the page's meta
		// tag.
		assertEquals("UTF-8", reader.getEncoding());
		LinkRewriter filter = new LinkRewriter(reader);

		// the filter as reader: the stream reads the re-written page
		HTMLInputStream in = new HTMLInputStream(filter, "UTF-8");
		String out = read(in, "UTF-8");
		// The output must equal the input exactly, apart from the rewritten host.
		assertEquals(PAGE.replace("localhost:8080", "host"), out);
		assertTrue(filter.names.contains("meta") && filter.names.contains("a") && filter.names.contains("script"));
	}

	@Test
	public void tokenize() throws Exception
	{
		HtmlTokenizer tok = new HtmlTokenizer(new ByteArrayInputStream(PAGE.getBytes("UTF-8")));
		assertEquals("UTF-8", tok.getEncoding());
		List tags = new ArrayList();
		StringBuilder text = new StringBuilder();
		int type;
		// Comments come as their own token type, and the token text keeps the full delimiters.
		while ((type = tok.next()) != HtmlTokenizer.TOKEN_EOF)
		{
			if (type == HtmlTokenizer.TOKEN_TAG)
				tags.add(tok.getToken());
			else if (type == HtmlTokenizer.TOKEN_TEXT)
				text.append(tok.getToken());
			else if (type == HtmlTokenizer.TOKEN_COMMENT)
				assertEquals("<!-- note -->", tok.getToken());
		}
		// Counting tags from html as 0: head is 1, meta 2, title 3, /title 4, /head 5 and body 6,
		// so index 7 is the link.
		assertEquals("<a href=\"http://localhost:8080/x\">", tags.get(7));
		assertTrue(text.toString(), text.toString().startsWith("T\u00e9stlink"));
	}

	@Test
	public void removeTagsAsTheCommandDoes() throws Exception
	{
		java.io.Reader r = new java.io.BufferedReader(new com.torberel.wcm.util.string.RemoveHTMLTags(
				new com.torberel.wcm.util.string.ReplaceHTMLTokens(new java.io.StringReader("<p>A&#66;&#x43; &lt;&#60;&amp;&unknown;<b>x</b>"))));
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = r.read()) != -1)
			sb.append((char) c);
		// The inner reader turns &#66; into B, &#x43; into C, &lt; and &#60; into '<' and &amp;
		// into '&', and drops &unknown;. The outer reader turns <p> into a newline and removes <b>
		// and </b>.
		assertEquals("\nABC <<&x", sb.toString());
	}

	@Test
	public void removeTagsKeepsProseWithAnAmpersand() throws Exception
	{
		java.io.Reader r = new com.torberel.wcm.util.string.RemoveHTMLTags(new java.io.StringReader("<b>Fish & Chips</b> today"));
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = r.read()) != -1)
			sb.append((char) c);
		assertEquals("Fish & Chips today", sb.toString());
	}

	@Test
	public void convertReadsCharactersSplitAcrossReads() throws Exception
	{
		InputStream in = new ByteArrayInputStream("<p>\u00e9</p>".getBytes())
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				// At most 4 bytes come per read, so with a UTF-8 default encoding the é after <p>
				// is split after its first byte.
				return super.read(b, off, Math.min(len, 4));
			}
		};
		HTMLConverter conv = new HTMLConverter(in, new String[] { "script" });
		assertEquals("<p>\u00e9</p>", read(conv.getInputStream(), System.getProperty("file.encoding")));
	}

	@Test
	public void convertHidesAndRestoresTags() throws Exception
	{
		HTMLConverter conv = new HTMLConverter("<p><script src=\"a.js\"></script></p>", new String[] { "script" });
		assertTrue(conv.containScriptTags());
		conv.encode();
		assertTrue(conv.isEncoded());
		String encoded = read(conv.getInputStream(), System.getProperty("file.encoding"));
		// encode turns the script start and end tags into comments and keeps their attributes;
		// decode restores the original text exactly.
		assertEquals("<p><!--sapscript src=\"a.js\"sap--><!--sap/scriptsap--></p>", encoded);
		conv.decode();
		assertEquals("<p><script src=\"a.js\"></script></p>", read(conv.getInputStream(), System.getProperty("file.encoding")));
	}

	@Test
	public void addTwoAttributes() throws Exception
	{
		IHTMLReader reader = HTMLReaderFactory.createHTMLReader();
		reader.setSource(new ByteArrayInputStream("<p><a href=\"x\">y</a></p>".getBytes("UTF-8")), "UTF-8");
		HTMLFilterImpl filter = new HTMLFilterImpl(reader)
		{
			public void startElement(IHTMLElementStart element) throws HTMLException
			{
				if (element.hasName("a"))
				{
					element.addAttribute("id", "1");
					element.addAttribute("class", "c");
				}
				super.startElement(element);
			}
		};
		// Attributes added in startElement follow the existing ones, in the order they were added.
		assertEquals("<p><a href=\"x\" id=\"1\" class=\"c\">y</a></p>", read(new HTMLInputStream(filter, "UTF-8"), "UTF-8"));
	}

	@Test
	public void doctypeWithInternalSubset() throws Exception
	{
		IHTMLReader reader = HTMLReaderFactory.createHTMLReader();
		reader.setSource(new ByteArrayInputStream("<!DOCTYPE x [<!ENTITY a \"b\">]><p>t</p>".getBytes("UTF-8")), "UTF-8");
		final List events = new ArrayList();
		reader.setContentHandler(new HTMLFilterImpl()
		{
			public void characters(char[] ch, int start, int length)
			{
				events.add(new String(ch, start, length));
			}
		});
		reader.parse();
		// The '>' inside the bracketed subset must not end the doctype; the whole declaration
		// comes as the first characters event.
		assertEquals("<!DOCTYPE x [<!ENTITY a \"b\">]>", events.get(0));
	}

	@Test
	public void quotedMetaCharset() throws Exception
	{
		HtmlTokenizer tok = new HtmlTokenizer(new ByteArrayInputStream("<head><meta charset=\"UTF-8\"><title>t</title>".getBytes("UTF-8")));
		assertEquals("UTF-8", tok.getEncoding());
	}
}
