package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.SetPropertyTransaction;

/**
 * Linkable wizard controls
 */
public interface ControlLinkable {
		
	/**
	 * link wizardcontrol
	 */
	void linkControl(String sql);

	/**
	 * link wizardcontrol
	 */
	void linkControl(String sql, SetPropertyTransaction trans);

	/**
	 * link wizardcontrol
	 * 
	 * @param to
	 *            xfbuilder item to link with
	 */
	boolean linkControl( FormItem to);

	/**
	 * unlink wizardcontrol
	 */
	void unlinkControl();

	/**
	 * unlink wizardcontrol
	 */
	void unlinkControl(SetPropertyTransaction trans);
}
