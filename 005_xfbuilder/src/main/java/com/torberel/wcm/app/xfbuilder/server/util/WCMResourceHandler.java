package com.torberel.wcm.app.xfbuilder.server.util;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.repository.ILockInfoIterator;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The WCMResourceHandler is used to access the resources located in the Content Management,
 * relative to the XML Forms root folder.
 */

public class WCMResourceHandler
{
	// ==================================================================================
	// STATICS
	// ----------------------------------------------------------------------------------
	private final static String PRO_SETTINGS_POSTFIX = "-ProjectSettings.xml";
	private final static String INTERNAL_MODEL_POSTFIX = "-GUIModel-internal.xml";

	// ==================================================================================
	// MEMBERS
	// ----------------------------------------------------------------------------------
	private static Location cat = Location.getLocation(WCMResourceHandler.class.getName());
	private wcmXFBuilderResourceHandler resh;
	private ConfigManager configManager;


	//=========================================================================================
    /**
     * WCMResourceHandler constructor.
     * @param rescontext - the resource context. The user which logs in into the Content Management is associated with this one.
	 */
	public WCMResourceHandler(IResourceContext rescontext) throws XFResourceException
	{
		// the local reference to the resource helper class
		this.resh = new wcmXFBuilderResourceHandler(rescontext);
		// Every method resolves IDs against getXMLFormsRoot(), which is read again on each call
		// rather than stored.
		this.configManager=ConfigManager.getInstance();
	}

	//=========================================================================================
    /**
     * Returns the content from the requested resource.
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
     * @return a byte array with the resource content
	 */
	public byte[] getResource(String resID) throws XFResourceException
	{
		String path=configManager.getXMLFormsRoot();
		IXFBuilderResource resource = null;
		// Existence is checked before fetching. A missing resource raises XFResourceException with
		// code 7 and the ID, the same code every method here uses for that case.
		if (resh.existResource(path+"/"+resID)) {
		    resource = resh.getResource(path+"/"+resID);
			return resource.getContent();
		} else {
			cat.debugT("Requested Resource: "+resID+" not found");
			throw new XFResourceException(7,resID);
		}
	}
	
	public InputStream getResourceStream(String resID) throws XFResourceException
	{
		String path=configManager.getXMLFormsRoot();
		IXFBuilderResource resource = null;
		if (resh.existResource(path+"/"+resID)) {
		    resource = resh.getResource(path+"/"+resID);
		    return resource.getContentStream();
		} else {
			cat.debugT("Requested Resource: "+resID+" not found");
			throw new XFResourceException(7,resID);
		}
	}

	//=========================================================================================
    /**
     * Creates a new resource or modifies an old one on the resource system.
     * @param resource - a byte array with the content for the resource
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
	 */
	public void createaResource(ByteArrayOutputStream resource, String resID) throws XFResourceException 
	{
		InputStream is = null;
		try {
			IXFBuilderResource res = null;

			// Final path segment, e.g. "myproject/myform.xml" gives "myform.xml". An ID without a
			// slash is used whole.
			int idx = resID.lastIndexOf('/');
			String resName = (idx >= 0) ? resID.substring(idx + 1) : resID; 

			String resPath = configManager.getXMLFormsRoot()+"/"+resID;
			// Parent folder, e.g. root "/r" and ID "p/f" give "/r/p/f" and then "/r/p". The
			// concatenation guarantees a slash, so lastIndexOf never returns -1 here.
			String testPath = resPath.substring(0, resPath.lastIndexOf("/"));
			
			if(!resh.existCollection(testPath))
				resh.createCollection(testPath);
			
			res = resh.getResource(resPath, true);
			is = new ByteArrayInputStream( resource.toByteArray() );
			
			res.setContent(is);
			
			String name = res.getName();
			// Renames the resource when its stored name differs from the last segment of the ID,
			// so the two match after writing.
			if (!resName.equals(name))
			{
				res.rename(resName);
			}
		}
		finally {
			// Runs even if setContent or rename throws. Close errors are ignored because the
			// stream only wraps a byte array.
			if (is != null)
				try {
					is.close();
				}
				catch (IOException e) {
					// ignore
				}
		}
	}

	//=========================================================================================
    /**
     * Creates a new resource or modifies an old one on the resource system.
     * @param resource - the string with the content for the resource
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
     * @return always 0; errors are reported by exceptions
	 */
	public int createaResource(String resource, String resID) throws XFResourceException
	{
		IXFBuilderResource res = null;

		String resPath = configManager.getXMLFormsRoot()+"/"+ resID;
		String testPath = resPath.substring(0, resPath.lastIndexOf("/"));
			
		if(!resh.existCollection(testPath))
			resh.createCollection(testPath);
		
		InputStream is = null;
		res = resh.getResource(resPath, true);
		byte[] cont;
		try {
			// UTF-8 is supported by every Java platform, so the default-charset fallback is not
			// reached in practice.
			cont = resource.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			cont = resource.getBytes();
			cat.debugT("Cannot write "+resID+" with UTF-8 encoding, using default encoding");
		}
		is = new ByteArrayInputStream(cont);
		
		// Unlike the byte-array variant, this one does not rename the resource after writing.
		res.setContent(is);
		try {
			is.close();
		}
		catch (IOException e) {
			//ignore
		}
		// Errors surface only as exceptions, so the result is always 0.
		return 0;
	}

	//=========================================================================================
    /**
     * Checks if the requested resource exists.
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
     * @return true - resource exists, false - resource does not exists
	 */
	public boolean existResource(String resID) throws XFResourceException
	{
		String path=configManager.getXMLFormsRoot();
		return resh.existResource(path+"/"+resID);
	}

	//=========================================================================================
    /**
     * Deletes the requested resource
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
	 */
	public void deleteResource(String resID) throws XFResourceException
	{
		String path=configManager.getXMLFormsRoot();
		String resPath= path+"/"+resID;
		resh.deleteResource(resPath);
	}

	//=========================================================================================
    /**
     * Deletes the requested resource, the same way as deleteResource does.
     * @param resID - the ID of the requested resource. It should be just an relative path to the account from the administration scenario
     * (example: for XMLForms-installation-path/admin/BuilderProjects/myproject/myform the id is /myproject/myform)
	 */
	public void recursiveDeleteResource(String resID) throws XFResourceException
	{
		String path=configManager.getXMLFormsRoot();
		String resPath= path+"/"+resID;
		resh.deleteResource(resPath);
	}

	//=========================================================================================
    /**
     * Checks all the available projects.
     * @return a list containing the names of all project folders that hold both the project settings and the internal model
	 */
	public LinkedList getProjectList() throws XFResourceException
	{
		String rooturl=configManager.getXMLFormsRoot();

		LinkedList folders=resh.getChildrens(rooturl);
		LinkedList projects=new LinkedList();
		if(!folders.isEmpty()){
			Iterator it=folders.iterator();
			while (it.hasNext()){
				String folder=(String)it.next();
				// A folder counts as a project only if both files named after it exist inside it.
				// For example, "demo" needs "demo/demo-ProjectSettings.xml" and
				// "demo/demo-GUIModel-internal.xml".
				if((resh.existResource(rooturl+"/"+folder+"/"+folder+PRO_SETTINGS_POSTFIX))&&(resh.existResource(rooturl+"/"+folder+"/"+folder+INTERNAL_MODEL_POSTFIX)))
					projects.add(folder);
			}
		}
		return projects;
	}

	//=========================================================================================
    /**
     * Returns all the resources from the given project.
     * @param projectName - the project name
     * @return a list containing the Strings with the resources names from the given project
	 */
	public LinkedList getProjectDetails(String projectName) throws XFResourceException
	{
		String rooturl=configManager.getXMLFormsRoot();
		return resh.getChildrens(rooturl+"/"+projectName,false);
	}

	public ILockInfoIterator getLockInfos(String resID) throws XFResourceException
	{
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+resID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		    return resource.getLockInfos();
		} else {
			throw new XFResourceException(7,resID);
		}
	}
	
	public boolean isResourceLocked(String resID) throws XFResourceException
	{
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+resID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		    return resource.islocked();
		} else {
			throw new XFResourceException(7,resID);
		}
	}
	
	public boolean isResourceReadOnly(String resID) throws XFResourceException
	{
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+resID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		    return resource.isReadOnly();
		} else {
			throw new XFResourceException(7,resID);
		}
	}
	
	public void lockResource(String resID) throws XFResourceException
	{
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+resID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		    resource.lock();
		} else {
			throw new XFResourceException(7,resID);
		}
	}
	
	public void unlockResource(String resID) throws XFResourceException
	{
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+resID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		    resource.unlock();
		} else {
			throw new XFResourceException(7,resID);
		}
	}
	
	public IXFBuilderResource copyResource(String srcID, String dstID) throws XFResourceException
	{
		// The destination RID is built before the source is checked. A missing source still raises
		// code 7 with srcID.
		RID dst = RID.getRID(configManager.getXMLFormsRoot()+"/"+dstID);
		IXFBuilderResource resource = null;
		if (resh.existResource(configManager.getXMLFormsRoot()+"/"+srcID)) {
		    resource = resh.getResource(configManager.getXMLFormsRoot()+"/"+srcID);
		    IXFBuilderResource ret = resource.copy(resh.getResourceFactory(), dst);
		    
			int idx = dstID.lastIndexOf('/');
			// The copy is renamed to the last segment of dstID whenever its name differs from it.
			String resName = (idx >= 0) ? dstID.substring(idx + 1) : dstID; 
			String name = ret.getName();
			if (!resName.equals(name))
			{
				ret.rename(resName);
			}

		    return ret;
		} else {
			throw new XFResourceException(7,srcID);
		}
	}
	
	public Integer getAcl(String resID) throws XFResourceException
	{
		// This method has no existence check. A null resource gives a null result rather than code
		// 7.
		IXFBuilderResource res = this.resh.getResource(configManager.getXMLFormsRoot()+"/"+resID);
		if (res != null)
			return new Integer(res.getAcl());
		return null;
	}
}
