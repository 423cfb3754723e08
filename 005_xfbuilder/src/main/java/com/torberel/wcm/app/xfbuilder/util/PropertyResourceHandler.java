package com.torberel.wcm.app.xfbuilder.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The class handling access to local property resources
 * 
 */
public class PropertyResourceHandler {
	/**
	 * Static and set only by the constructor; getResource before any instance exists throws
	 * NullPointerException.
	 */
	private static ClassLoader cl = null;
	private static Category cat = Global
			.getLog("com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler");

	/*
	 * Constructor
	 */
	public PropertyResourceHandler() {
		cl = getClass().getClassLoader();
	}

	public byte[] getResource(String resId) throws XFResourceException {
		return getResource(resId, false);
	}

	/**
	 * Reads the given resource from the class path and returns its bytes.
	 */

	public byte[] getResource(String resId, boolean direct) throws XFResourceException {
		byte[] buffer = null;
		String resURI = null;
		if (direct) {
			resURI = resId;
		} else {
			// Relative to LocalPropertyPath, e.g. "formitems.xml" becomes
			// "com/torberel/wcm/app/xfbuilder/client/formitems.xml".
			resURI = Global.getProperty("LocalPropertyPath") + resId;
		}
		if (resURI != null) {

			// get the resource
			URL resURL = cl.getResource(resURI);
			if (resURL == null) {
				cat.error("Could not resolve URL" + resURI);
				// Codes 7, 2 and 0 mark not found, open failure and read failure.
				throw new XFResourceException(7, resURI);
			}
			InputStream urlStream;

			try {
				urlStream = resURL.openStream();
			} catch (IOException e) {
				String errStr = "Resource \"" + resId
						+ "\" could not be loaded";
				cat.error(errStr, e);
				throw new XFResourceException(2, resURI);
			}

			// kind of performance buffer
			BufferedInputStream fis = new BufferedInputStream(urlStream);

			try {
				// available() is not the length of a resource inside a jar, so read to the end.
				java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = fis.read(chunk)) >= 0;) {
					all.write(chunk, 0, n);
				}
				buffer = all.toByteArray();
			} catch (IOException e) {
				String errStr = "Resource \"" + resId
						+ "\" could not be read";
				cat.error(errStr, e);
				throw new XFResourceException(0, resURI);
			}

			// close the streams
			try {
				// Close failures are ignored because the data has already been read.
				fis.close();
			} catch (IOException e) {
			}
			try {
				urlStream.close();
			} catch (IOException e) {
			}

		} else {
			// Reached only when direct is true and resId is null.
			throw new NullPointerException();
		}
		return buffer;
	}
}
