/*
 * Pairs a form item with an integer distance; both are set once in the constructor and read back
 * through the getters.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

public class FormItemNeighbor {
	FormItem that = null;
	int dist = 0;

	public FormItemNeighbor( FormItem neighbor, int _dist) {
		that = neighbor;
		dist = _dist;
	}

	public int getDistance() {
		return dist;
	}

	public FormItem getItem() {
		return that;
	}
}
