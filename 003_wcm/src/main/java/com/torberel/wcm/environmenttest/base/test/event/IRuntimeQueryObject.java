package com.torberel.wcm.environmenttest.base.test.event;

/**
 * Specifies, that an object requires runtime queries including an {@link RuntimeQueryListener RuntimeQueryListener}.
 */
public interface IRuntimeQueryObject {

	/**
	 * Sets a {@link RuntimeQueryListener RuntimeQueryListener}, which fills in the UserQuery objects within a {@link RuntimeQueryEvent}.
	 *
	 * @param rql The runtime query listener.
	 */
	void setRuntimeQueryListener( RuntimeQueryListener rql );

}
