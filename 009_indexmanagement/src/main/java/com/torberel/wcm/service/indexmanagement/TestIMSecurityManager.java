/*
 * Overrides the RID check so that only every second RID is kept. The choice is driven by the
 * static filter flag, which all instances share and which keeps its value from one call to the
 * next.
 */
package com.torberel.wcm.service.indexmanagement;

import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.uri.IRidIterator;
import com.torberel.wcm.util.uri.IRidList;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidList;

public class TestIMSecurityManager extends DefaultIMSecurityManager {
	static public boolean filter = false;

	public TestIMSecurityManager(AbstractIndex index) {
		super(index);
	}

	/**
	 * With filter false at the start, [a, b, c] yields [b]: a is dropped, b is kept and c is
	 * dropped, and the next call then begins with filter true.
	 */
	public IRidList checkRids(IRidList ridList, IResourceContext context) throws ResourceException {
		IRidList returnList = new RidList();
		IRidIterator it = ridList.listIterator();

		while (it.hasNext()) {
			RID rid = it.next();

			if (filter) {
				returnList.add(rid);
			}

			toggleFilter();
		}

		return returnList;
	}

	private void toggleFilter() {
		if (filter) {
			filter = false;
		} else {
			filter = true;
		}
	}

}
