/*
 * HashMap that, once constructed, holds a LABEL and a TOOLTIP entry keyed by MetaInfo. Text is
 * either given directly or looked up by resource key in a ResourceBundles for a locale; in the
 * lookup case a missing entry leaves the key itself as the text. The forms that take a single text
 * or key use it for both entries.
 */
package com.torberel.wcm.util.controlstatus;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

public final class MetaInfoMap extends HashMap {
	private static Location log = Location.getLocation(MetaInfoMap.class
			.getName());

	public MetaInfoMap(String label, String tooltip) {
		super();
		put(MetaInfo.LABEL, label);
		put(MetaInfo.TOOLTIP, tooltip);
	}

	public MetaInfoMap(String label) {
		super();
		put(MetaInfo.LABEL, label);
		put(MetaInfo.TOOLTIP, label);
	}

	public MetaInfoMap(String labelkey, String tooltipkey, Locale locale,
			ResourceBundles bundle) {
		super();
		// All four arguments are required; a null in any of them is reported, with every
		// argument's value, in the NullPointerException message before any lookup starts.
		if (labelkey == null || tooltipkey == null || locale == null
				|| bundle == null) {
			throw new NullPointerException("The parameters labelkey <"
					+ labelkey + ">, " + "tooltipkey <" + tooltipkey + ">, "
					+ "locale     <" + locale + ">, " + "bundle     <" + bundle
					+ "> must not be <null>");
		}

		// Starts from the key so that, if the lookup throws MissingResourceException, the key is
		// stored as the label; for example, a key greeting with no bundle entry gives the label
		// greeting.
		String label = labelkey;
		try {
			label = bundle.getString(labelkey, locale);
		} catch (MissingResourceException ex) {
			if (((LogController) log).beDebug()) {
				log.debugT("Could not get resource bundle entry for key <"
						+ labelkey + " in bundle <" + bundle.toString()
						+ ">.");
			}
		}

		// Same fallback as for the label: the tooltip key itself is kept when the bundle has no
		// entry for it.
		String tooltip = tooltipkey;
		try {
			tooltip = bundle.getString(tooltipkey, locale);
		} catch (MissingResourceException ex) {
			if (((LogController) log).beDebug()) {
				log.debugT("Could not get resource bundle entry for key <"
						+ tooltipkey + " in bundle <" + bundle.toString()
						+ ">.");
			}
		}

		put(MetaInfo.LABEL, label);
		put(MetaInfo.TOOLTIP, tooltip);
	}

	/**
	 * Delegates with the label key also used as the tooltip key, so label and tooltip resolve to
	 * the same text.
	 */
	public MetaInfoMap(String labelkey, Locale locale, ResourceBundles bundle) {
		this(labelkey, labelkey, locale, bundle);
	}

}
