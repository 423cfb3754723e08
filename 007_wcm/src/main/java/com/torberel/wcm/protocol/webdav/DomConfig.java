package com.torberel.wcm.protocol.webdav;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
   Global configuration of used DOM implementations.

 */
class DomConfig
{
	// JAXP implementations might behave differently, need to differentiate
	public static final int TYPE_JAXP = 1;
	/**
	 * These values are also switched on in DomSerializer, so a new type needs handling in both
	 * places.
	 */
	public static final int TYPE_XERCES = 2;
	public static final int TYPE_ZALMEFEN = 3;

	//
	// Apply the following updates to use a different DOM parser/builder
	//

   /**
    * Pick the correct value here; the factory class names below are
    * selected according to it.
 	 */
	public static final int TYPE = TYPE_JAXP;

	/** Whether to work around namespace declaration output of the Xerces serializer. */
	public static final boolean FIX_XERCES_SERIALIZER = true;

	/** Parsing optimization for Xerces: defer node expansion. */
	public static final boolean XERCES_DEFER_NODE_EXPANSION = false;

	/** Factory classes for JAXP DocumentBuilder and Transformer implementations. */
	public static final String XERCES_DOMBUILDER_FACTORY = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
	public static final String XALAN_TRANSFORMER_FACTORY = "org.apache.xalan.transformer.TransformerImpl";
	public static final String SAXON_TRANSFORMER_FACTORY = "com.icl.saxon.TransformerFactoryImpl";
	public static final String ZALMEFEN_DOMBUILDER_FACTORY = "com.zalmefen.lib.jaxp.DocumentBuilderFactoryImpl";
	public static final String ZALMEFEN_TRANSFORMER_FACTORY = "com.zalmefen.lib.jaxp.TransformerFactoryImpl";

	/** Injected names of properly initialized class names for JAXP-based components. */
	public static String JAXP_DOMBUILDER_FACTORY;
	/**
	 * Set once in the static block below and read by DomSerializer when it loads the transformer
	 * factory.
	 */
	public static String JAXP_TRANSFORMER_FACTORY;

	/**
	 * Runs once at class load; TYPE is a constant, so only one branch is ever taken.
	 */
	static
	{
		switch (TYPE)
		{
			case TYPE_XERCES:
				JAXP_DOMBUILDER_FACTORY = XERCES_DOMBUILDER_FACTORY;
				JAXP_TRANSFORMER_FACTORY = XALAN_TRANSFORMER_FACTORY;
				break;

			case TYPE_ZALMEFEN:
				JAXP_DOMBUILDER_FACTORY = ZALMEFEN_DOMBUILDER_FACTORY;
				JAXP_TRANSFORMER_FACTORY = ZALMEFEN_TRANSFORMER_FACTORY;
				break;

			default: // TYPE_JAXP
				// Records whichever implementation the standard JAXP lookup picks at load time;
				// later changes to that lookup are not seen.
				JAXP_DOMBUILDER_FACTORY = DocumentBuilderFactory.newInstance().getClass().getName();
				JAXP_TRANSFORMER_FACTORY = TransformerFactory.newInstance().getClass().getName();
				break;
		}
	}
}
