package com.torberel.wcm.environmenttest.ext.awt.event;

import java.util.EventListener;

/**
 * Listener for the run event.
 */
public interface RunListener extends EventListener {
	/**
	 * Paired with runFinished; both receive a RunEvent carrying the runner as its source.
	 */
	public void runStarted(RunEvent e);
	public void runFinished(RunEvent e);
}
