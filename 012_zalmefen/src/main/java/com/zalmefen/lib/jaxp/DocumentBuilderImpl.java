package com.zalmefen.lib.jaxp;

import com.zalmefen.lib.schema.SchemaException;
import com.zalmefen.lib.schema.validator.SchemaValidator;
import com.zalmefen.lib.xml.dom.DOMImplementationImpl;
import com.zalmefen.lib.xml.dom.DocumentImpl;
import com.zalmefen.lib.xml.parser.DOMParser;

import java.io.IOException;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JAXP DocumentBuilder backed by the DOMParser, with optional schema validation
 * 
 */
public final class DocumentBuilderImpl extends DocumentBuilder {
    private DOMParser domParser = null;
    private ErrorHandler errorHandler = new DefaultHandler();
    private boolean bValidation = false;
    private Object schemaLocationProperty = null;
    private boolean bSchemaAware = false;
    private EntityResolver entRes = null;

    /**
     * Constructor
     * @param factory DocumentBuilderFactory, whose setting should be used in the underlying DOM parsing procedure
     */
    protected DocumentBuilderImpl(DocumentBuilderFactoryImpl factory) throws ParserConfigurationException {
        try {
            domParser = new DOMParser();
            bValidation = factory.isValidating();
            domParser.setFeature("http://xml.org/sax/features/validation", bValidation);
            // If the factory or parser class present at runtime lacks this method, the
            // NoSuchMethodError is swallowed and the parser keeps its default for this setting.
            try {
                domParser.setFeature("http://zalmefen.org/dom/features/trim-white-spaces",
                    factory.isIgnoringElementContentWhitespace());
            } catch (NoSuchMethodError ex) {}
            try {
                domParser.setFeature("http://xml.org/sax/features/namespaces",factory.isNamespaceAware());
            } catch (NoSuchMethodError ex) {}
            try {
                domParser.setIgnoringComments(factory.isIgnoringComments());
            } catch (NoSuchMethodError ex) {}
            try {
                domParser.setFeature("http://zalmefen.com/dom/exanding-references",factory.isExpandEntityReferences());
            } catch (NoSuchMethodError ex) {}
            //set the properties
            Enumeration e = factory.attributes.keys();
            // Schema keys are kept here and never passed to the parser; every other attribute goes
            // to setProperty. Both schema-location keys feed the same field, so if both are set,
            // the one enumerated last wins.
            while (e.hasMoreElements()) {
                String k = (String)e.nextElement();
                Object v = factory.attributes.get(k);
                if (k.equals("http://www.zalmefen.com/schema") || k.equals("http://sap.com/xml/schema-source")) {
                    schemaLocationProperty = v;
                } else if (k.equals("http://sap.com/xml/schema-awareness") && v.equals(Boolean.TRUE))   {
                    bSchemaAware = true;
                } else if (k.equals("http://sap.com/xml/schema-awareness") && v.equals(Boolean.FALSE))  {
                    bSchemaAware = false;
                } else {
                    domParser.setProperty(k, v);
                }
            }
        } catch (ParserConfigurationException pce) {
            throw pce;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ParserConfigurationException();
        }
    }

    /**
     * checks if this parser is namespace aware
     * @return true, if this parser is namespace aware, false otherwise
     * or if namespaces are not supported
     */
    public boolean isNamespaceAware() {
        // Any failure while reading the feature reports false.
        try {
            return domParser.getFeature("http://xml.org/sax/features/namespaces");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the EntityResolver that will be used by the parser and the Schema Validator
     */
    public void setEntityResolver(EntityResolver er) {
        // Kept as well, because the schema validator created for each parse needs the same
        // resolver.
        entRes = er;
        domParser.setEntityResolver(er);
    }
    
    /**
     * Obtain a new empty instance of a DOM Document Object Tree.
     * @return an new empty DOM Document Object Tree.
     */
    public Document newDocument() {
        return new DocumentImpl();
    }

    /**
     * Obtain an instance of DOMImplementation
     * @return an instance of DOMImplementationImpl
     */
    public DOMImplementation getDOMImplementation() {
        return new DOMImplementationImpl();
    }

    /**
     * Specify the ErrorHandler be used
     */
    public void setErrorHandler(ErrorHandler eh) {
        // A null handler is rejected instead of being passed to the parser.
        if(eh == null) {
            throw new IllegalArgumentException();
        }
        domParser.setErrorHandler(eh);
    }

    /**
     * checks if the DTD validation is turned on
     * @return true, if the DTD validation feature is turned on,otherwise false
     * or if there was an exception thrown
     */
    public boolean isValidating() {
        try {
            return domParser.getFeature("http://xml.org/sax/features/validation");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parse an XML document
     * Parses the contents of the specified InputSource
     * @param is InputSource containing the content to be parsed.
     * @return the resulting document object
     * @exception IllegalArgumentException if the InputSource is null
     */
    public Document parse(InputSource is)  throws IOException, SAXException, IllegalArgumentException {
        if(is == null) {
            throw new IllegalArgumentException();
        }

        Document r;
        try {
            // Validation is set again before each parse, so every parse uses the value taken from
            // the factory.
            domParser.setFeature("http://xml.org/sax/features/validation", bValidation);
            r = domParser.parse(is);
            // Clears the document held by the parser once the result has been taken.
            domParser.setDocument(null);
            // Schema validation runs on the finished tree, after any DTD validation, when a
            // location was given or schema awareness is on.
            if (schemaLocationProperty != null || bSchemaAware) {
                attemptSchemaValidation(r);
            }
            return r;
        } catch (IOException e) {
            throw e;
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // all exceptions that are not recognized by above clauses (runtime/ illegal state etc. exceptions)
            throw new SAXException(e);
        }
    }

    /**
     * Validates the tree against the configured schema; every failure reaches the caller as
     * SAXException.
     */
    private void attemptSchemaValidation(Document xml) throws SAXException {
        SchemaValidator v = new SchemaValidator();
        if (entRes != null) {
            v.setEntityResolver(entRes);
        }
        try {
            boolean b;
            if (schemaLocationProperty != null) {
                // A String is taken as a system ID for a StreamSource; a Source is used as it is.
                if (schemaLocationProperty instanceof String) {
                    b = v.validate(
                        new DOMSource(xml),
                        new StreamSource((String) schemaLocationProperty));
                } else if (schemaLocationProperty instanceof Source) {
                    b = v.validate(
                        new DOMSource(xml), (Source) schemaLocationProperty);
                } else {
                    throw new SAXException("The value of the schema location property can be a java.lang.String, or javax.xml.transform.Source");
                }
            } else {
                // With no location set, the document is validated by itself, because schema
                // awareness is on.
                b = v.validate(xml);
            }

            // A false result reports only the description of the first error.
            if (! b) {
                throw new SAXException("Schema validation failed: " +
                v.getDescriptionOfTheFirstError());
            }
        } catch (SchemaException e) {
            throw new SAXException(e);
        }
    }
}
