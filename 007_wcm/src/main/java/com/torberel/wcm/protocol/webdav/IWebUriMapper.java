package com.torberel.wcm.protocol.webdav;

import com.torberel.wcm.service.urlgenerator.IUriMapper;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.RID;

/**
 * When hidesQuery returns true, discoverQuery must undo what hideQuery did, recovering the RID and
 * query from a rewritten path.
 */
public interface IWebUriMapper extends IUriMapper
{
	/**
	 * do I need to hide query fragment in my URL's?
	 * @return true if I'd need to hide query fragment
	 */
	public boolean hidesQuery();
	
	/**
	 * if I "hide query", replace them with my own mapping information.
	 * @param path path to replace any query stuff in.
	 * @return new path.
	 */
	public IHierarchicalUri hideQuery(IHierarchicalUri path);
	
	/**
	 * if I "hide query", I need a way to recover the original RID and Query
	 * information.
	 * @param rid RID in which I expect a hidden query fragment.
	 * @return the real RID.
	 */
	public RID discoverQuery(RID rid);
	
}
