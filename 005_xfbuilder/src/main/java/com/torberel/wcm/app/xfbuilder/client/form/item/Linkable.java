package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.SetPropertyTransaction;

/**
 * Linkable wizard objects
 */
public interface Linkable {
	/**
	 * link wizard object
	 */
	void link( String sql);

	/**
	 * link wizard object
	 */
	void link( String sql, SetPropertyTransaction trans);

	/**
	 * link wizard object
	 * 
	 * @param to
	 *            xfbuilder item to link with
	 */
	 boolean link( FormItem to);

	/**
	 * unlink wizard object
	 */
	void unlink();

	/**
	 * unlink wizard object
	 */
	void unlink( SetPropertyTransaction trans);
}
