/*
 * Single callback for receivers of a SelectionChangeEvent, which carries a Result.
 */
package com.torberel.wcm.environmenttest.ext.awt;

interface ResultListSelectionListener
{
	void selectionChanged(SelectionChangeEvent ev);
}
