package com.torberel.wcm.environmenttest.ext.awt.event;

import com.torberel.wcm.environmenttest.ext.awt.AwtTestRunner;

import java.util.EventObject;

/**
 * The run event is send while the tests are run.
 */
public class RunEvent extends EventObject {
	public RunEvent(Object source) {
		super(source);
	}
	
	public AwtTestRunner getRunner() {
		// Throws ClassCastException unless the event was created with an AwtTestRunner as its
		// source.
		return (AwtTestRunner)getSource();
	}
}
