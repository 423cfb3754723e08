/*
 * Checks the DOM helpers on WebDAV-style XML. DomBuilder parses strings and streams, DomElement
 * finds children by namespace and local name and reads their text, and SimpleSerializer writes a
 * document back out in a form that parses again. Parsing refuses malformed XML and external
 * entities, and the stream overload still reads a document whose element names are not
 * namespace-wellformed. SAXInputStream turns the events of a SAX reader into the bytes of the
 * document, read here through a small buffer.
 */
package com.torberel.wcm.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Building, reading and writing XML the way the WebDAV and forms code does.
 */
public class XmlTest
{
	/**
	 * The href holds an escaped ampersand, so the tests can check that it is decoded on reading
	 * and escaped again on writing.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>/a&amp;b</D:href>"
			+ "<D:status>HTTP/1.1 200 OK</D:status></D:response></D:multistatus>";

	@Test
	public void parseReadAndSerialize() throws Exception
	{
		Document doc = DomBuilder.parse(XML, true);
		Element root = doc.getDocumentElement();
		// match compares namespace URI and local name, not the D prefix.
		assertTrue(DomElement.match(root, "DAV:", "multistatus"));
		List responses = DomElement.getChildren(root, "DAV:", "response");
		assertEquals(1, responses.size());
		Element href = (Element) DomElement.getChildren((Element) responses.get(0), "DAV:", "href").get(0);
		// getText returns the decoded text, with & in place of &amp;.
		assertEquals("/a&b", DomElement.getText(href));

		// The new element gets namespace DAV:, prefix D and a text holding quotes and a <, which
		// the serializer has to escape.
		Element added = DomElement.makeNew(doc, "DAV:", "D", "getetag", "\"x<1\"");
		((Element) responses.get(0)).appendChild(added);
		String text = SimpleSerializer.toString(doc, false);
		assertTrue(text, text.contains("<D:href>/a&amp;b</D:href>"));
		// The < is written as &lt;, while the quotes in text content stay as they are.
		assertTrue(text, text.contains("<D:getetag>\"x&lt;1\"</D:getetag>"));
		// what was written parses back to the same content
		Document again = DomBuilder.parse(text, true);
		assertEquals("\"x<1\"", DomElement.getText(again.getElementsByTagNameNS("DAV:", "getetag").item(0)));
	}

	@Test
	public void childrenWithoutNamespaceAreFoundBetweenText() throws Exception
	{
		Document doc = DomBuilder.parse("<list> <item>a</item> <item>b</item> </list>", true);
		// The whitespace text between the items is skipped, and a null namespace matches the
		// unprefixed item elements.
		assertEquals(2, DomElement.getChildren(doc.getDocumentElement(), null, "item").size());
	}

	@Test
	public void strictParsingRefusesBrokenXmlAndExternalEntities() throws Exception
	{
		try
		{
			// A mismatched end tag must raise a SAXException.
			DomBuilder.parse("<a><b></a>", true);
			fail("broken xml accepted");
		}
		catch (SAXException expected)
		{
		}
		try
		{
			// A document declaring an external SYSTEM entity must be rejected with a SAXException
			// instead of having the entity read.
			DomBuilder.parse("<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>", true);
			fail("external entity resolved");
		}
		catch (SAXException expected)
		{
		}
	}

	@Test
	public void repairParseFixesNamesThatAreNotNamespaceWellformed() throws Exception
	{
		String xml = "<D:prop xmlns:D=\"DAV:\"><D:1getetag>\"x\"</D:1getetag><D:12bad/><D:href>/a</D:href></D:prop>";
		// Unlike the string calls above, this goes through the stream overload.
		Document doc = DomBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		Element root = doc.getDocumentElement();
		assertTrue(DomElement.match(root, "DAV:", "prop"));
		assertEquals("\"x\"", DomElement.getText(doc.getElementsByTagNameNS("DAV:", "getetag").item(0)));
		assertEquals("/a", DomElement.getText(doc.getElementsByTagNameNS("DAV:", "href").item(0)));
		// The input had three child elements, but the root ends with two child nodes, so not every
		// malformed element is kept.
		assertEquals(2, root.getChildNodes().getLength());
	}

	/** An XML reader whose input is set beforehand; it parses it all in one step. */
	private static final class WholeReader extends XMLFilterImpl implements IXMLExtReader
	{
		/**
		 * Input for the single pass; it is cleared before parsing, so later calls do nothing.
		 */
		private InputSource input;

		WholeReader(XMLReader parent)
		{
			super(parent);
		}

		public void setInput(InputSource is)
		{
			input = is;
		}

		/**
		 * Parses all pending input in one step and returns false in every case; without input it
		 * returns at once.
		 */
		public boolean parseNextEvents() throws SAXException, IOException
		{
			if (input == null)
				return false;
			InputSource is = input;
			input = null;
			parse(is);
			return false;
		}

		public void parse() throws IOException, SAXException
		{
			parseNextEvents();
		}

		/**
		 * Drops any input not yet parsed.
		 */
		public void discard()
		{
			input = null;
		}
	}

	@Test
	public void saxEventsReadAsStream() throws Exception
	{
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		WholeReader reader = new WholeReader(f.newSAXParser().getXMLReader());
		reader.setInput(new InputSource(new StringReader(XML)));
		// SAXInputStream pulls the events from the reader and hands them out as bytes of the
		// document.
		SAXInputStream in = new SAXInputStream(reader);
		assertEquals("UTF-8", in.getEncoding());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A 5-byte buffer makes the stream return the document in many small pieces.
		byte[] buf = new byte[5];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1)
			bos.write(buf, 0, n);
		in.close();
		// The bytes read must parse back to the same href and status texts.
		Document doc = DomBuilder.parse(bos.toString("UTF-8"), true);
		assertEquals("/a&b", DomElement.getText(doc.getElementsByTagNameNS("DAV:", "href").item(0)));
		assertEquals("HTTP/1.1 200 OK", DomElement.getText(doc.getElementsByTagNameNS("DAV:", "status").item(0)));
	}
}
