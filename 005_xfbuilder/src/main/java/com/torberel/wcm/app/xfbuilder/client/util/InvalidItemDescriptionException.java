package com.torberel.wcm.app.xfbuilder.client.util;

/**
 *  This class describes an exception thrown by the FormItemFactory. It occurs when the xform containes items unkown by the factory or by formitems.xml.
 *
 */


public class InvalidItemDescriptionException extends Exception
{
	/**
	 * Carries no message; getJClassName throws it for any lookup failure.
	 */
	public InvalidItemDescriptionException(){}
}
