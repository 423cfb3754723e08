/*
 * Builds and parses W3C DOM documents for the WebDAV layer by delegating to the shared XML
 * DomBuilder utility, always asking for namespace-aware parsing. The new-document overloads create
 * an empty document and can append a root element made by DomElement.makeNew, so the root's prefix
 * follows that method's namespace rules. The parse overloads wrap a stream, file, string or markup
 * object in a SAX InputSource and all go through one private method. Only the stream variant then
 * checks that the loaded DOM implementation supports namespace lookups.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.XMLMarkup;
import com.torberel.wcm.util.name.IName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomBuilder
{
   /**
    * The logging location comes from a Class object cached in domBuilderClass, which classForName
    * fills on first use.
    */
   private static final Location log = Location.getLocation(DomBuilder.domBuilderClass == null ? (DomBuilder.domBuilderClass = classForName("com.torberel.wcm.protocol.webdav.DomBuilder")) : DomBuilder.domBuilderClass);

   public static Document newDocument()
   {
      return com.torberel.wcm.util.xml.DomBuilder.newDocument();
   }

   public static Document newDocument(String namespaceUri, String documentElement)
   {
      Document doc = newDocument();
      doc.appendChild(DomElement.makeNew(doc, namespaceUri, documentElement));
      return doc;
   }

   public static Document newDocument(IName name)
   {
      return newDocument(name.getNamespace(), name.getName());
   }

   public static Document parse(InputStream in) throws SAXException, IOException
   {
      Document doc = parse(new InputSource(in), true);
      // sanity check: detect outdated JAR files in the CLASSPATH whose DOM
      // implementation is not able to handle namespaces
      try
      {
         // This calls a DOM Level 2 method on the parsed result. A NoSuchMethodError here means an
         // older DOM implementation is loaded first on the class path, so the error is logged in
         // detail and rethrown rather than swallowed.
         doc.getDocumentElement().getNamespaceURI();
      }
      catch (NoSuchMethodError ex)
      {
         log.fatalT("-------------------------------------------------------");
         log.fatalT("Couldn't invoke: getDocumentElement().getNamespaceURI()");
         log.fatalT("This is likely caused by outdated JAR files in the");
         log.fatalT("CLASSPATH preceding the DOM-Level-2 that is needed.");
         log.fatalT("Current DOM impl is: " + doc.getClass().getName());
         log.fatalT("-------------------------------------------------------");
         throw ex;
      }
      return doc;
   }

   public static Document parse(File file) throws SAXException, IOException
   {
      // This method opens the stream itself, so it closes it in finally, even when parsing throws.
      InputStream in = new FileInputStream(file);
      try
      {
         return parse(new InputSource(in), true);
      }
      finally
      {
         in.close();
      }
   }

   public static Document parse(String xml) throws SAXException, IOException
   {
      return parse(new InputSource(new StringReader(xml)), true);
   }

   public static Document parse(XMLMarkup xml) throws SAXException, IOException
   {
      return parse(new InputSource(new StringReader(xml.toString())), true);
   }

   private static Document parse(InputSource is, boolean namespaceAware) throws SAXException
   {
      return com.torberel.wcm.util.xml.DomBuilder.parse(is, namespaceAware);
   }

   /**
    * A missing class is turned into NoClassDefFoundError, an unchecked error, so this can be
    * called from a static field initializer.
    */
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

   static Class domBuilderClass;
}
