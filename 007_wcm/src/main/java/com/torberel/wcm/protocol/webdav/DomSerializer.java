/*
 * Serializes DOM nodes and documents to text through the shared SimpleSerializer, with a two-space
 * indent when indent is set. Namespace processing is on unless a caller of the three-argument
 * toString turns it off. The write path picks a branch from DomConfig.TYPE, and both branches set
 * up the serializer the same way. A transformer factory is resolved lazily in the nested Trans
 * holder, which prefers the class named in DomConfig and falls back to the JAXP default.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.xml.SimpleSerializer;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomSerializer
{
	private static final Location log = Location.getLocation(DomSerializer.domSerializerClass == null ? (DomSerializer.domSerializerClass = classForName("com.torberel.wcm.protocol.webdav.DomSerializer")) : DomSerializer.domSerializerClass);

	public static void write(Writer writer, Node node, boolean indent)
		throws IOException
	{
		// The public write always turns namespace processing on.
		write(writer, node, indent, true);
	}

	public static String toString(Element e, boolean indent)
	{		
		return SimpleSerializer.toString(e, indent);
	}

	public static String toString(Document doc, boolean indent)
	{
		return toString(doc, indent, true);
	}

	public static String toString(Document doc, boolean indent, boolean doNsProcessing)
	{		
		return SimpleSerializer.toString(doc, indent, doNsProcessing);
	}

   private static void write(Writer writer, Node node, boolean indent, boolean nsProcessing)
						throws IOException
	{
		boolean isDocument = (node instanceof Document);
		
		switch (DomConfig.TYPE)
		{
			case DomConfig.TYPE_XERCES:
			{
				// indent selects either a two-space indent string or null.
				SimpleSerializer ser = new SimpleSerializer(writer, indent ? "  " : null);
				ser.setNsAware(nsProcessing);
				ser.serialize(node);
				break;
			}

			default:
			{
				SimpleSerializer ser = new SimpleSerializer(writer, indent ? "  " : null);
				ser.setNsAware(nsProcessing);
				ser.serialize(node);
			}
		}
	}

	private static Transformer getTransformer()
	{
		try
		{
			// Using Trans here runs its static initializer on first use. A configuration failure
			// is logged and null is returned, so callers must handle null.
			return Trans.Factory.newTransformer();
		}
		catch (TransformerConfigurationException ex)
		{
			log.fatalT("while instantiating transformer - " + LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static Class domSerializerClass;

	/** Static class to do lazy initialization for Transformer-related class */
	private static class Trans
	{
		static final TransformerFactory Factory;
		static
		{
			TransformerFactory factory = null;
			try
			{
				// Any failure loading or creating the configured class falls back to
				// TransformerFactory.newInstance(). That includes a missing class, or one that is
				// not a TransformerFactory and fails the cast.
				Class fac = Class.forName(DomConfig.JAXP_TRANSFORMER_FACTORY);
				factory = (TransformerFactory)fac.newInstance();
			}
			catch (Exception ex)
			{
				factory = TransformerFactory.newInstance();
			}
			Factory = factory;
		}
	}
}
