/*
 * Serves a check-tool page for the XML forms builder, or a ZIP archive of the tool when the
 * request carries a download parameter. The page branch renders an htmlb document with two links:
 * one opens the start HTML under the configured XML forms root, and one points back to this
 * servlet and triggers the download. The download branch reads a list file under the same root
 * line by line. For each line it writes one ZIP entry through copyToZIP, either a copied
 * repository resource or a generated server setting. Authentication is done by the base servlet
 * before doGet runs.
 */
package com.torberel.wcm.app.xfbuilder.server;

import com.sap.tc.logging.Location;
import com.torberel.htmlb.Document;
import com.torberel.htmlb.FormLayout;
import com.torberel.htmlb.FormLayoutCell;
import com.torberel.htmlb.ItemList;
import com.torberel.htmlb.Link;
import com.torberel.htmlb.TextView;
import com.torberel.htmlb.rendering.IPageContext;
import com.torberel.htmlb.rendering.PageContextFactory;
import com.torberel.wcm.app.xfbuilder.server.util.ConfigManager;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.urlgenerator.IURLGeneratorService;
import com.torberel.wcm.service.urlgenerator.PathKey;
import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.uri.RID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XFCheckStartServlet extends WcmXFBuilderBaseServlet {
	
	private static final String CONTENT_TYPE_HTML = "text/html";
	
	private static final String CONTENT_TYPE_ZIP = "application/x-zip-compressed";
	
	private static final String ZIPLIST = "/xfcheck/ziplist.txt";
	
	private static final String STARTHTML = "/xfcheck/xfbuildertest.html";
	
	private static final String CHECKTOOL = "XFBuilder Check Tool";
	
	private static final String PADDING = "5";
	
	private static final String XMSG_CHECK_INSTRUCTIONS = "xmsg_check_instructions";
	
	private static final String XMSG_TEXT_ALTERNATIVELY = "xmsg_text_alternatively";
	
	private static final String XLNK_START_CHECKTOOL = "xlnk_start_checktool";
	
	private static final String XLNK_DOWNLOAD_CHECKTOOL = "xlnk_download_checktool";
	
	private static final String XMSG_INSTRUCTION1 = "xmsg_instruction1";
	
	private static final String XMSG_INSTRUCTION2 = "xmsg_instruction2";
	
	private static Location log = Location.getLocation(XFCheckStartServlet.class.getName());
	
	private static ResourceBundles mResBundle = 
		ResourceBundles.getBundle("com.torberel.wcm.app.xfbuilder.server.XFCheck");
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

	}
	
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		log.infoT("REQUEST- Method:Get *** REQUEST URI: " + req.getRequestURI());
		
		ZipOutputStream zout = null;
		try{
			IURLGeneratorService urlGen = (IURLGeneratorService) ResourceFactory.getInstance().getServiceFactory().getService("URLGeneratorService");
		
			// Any value, even an empty one, selects the download branch; only an absent parameter
			// renders the page.
			Object download = req.getParameter("download");
			
			if (download == null) {
				// create html page
				IPageContext pc = PageContextFactory.createPageContext(req, res);
				Document doc = pc.createDocument(CHECKTOOL);
				
				// main form
				FormLayout container = new FormLayout();
				doc.addComponent(container);
				
				// text1 
				TextView tvBlank = new TextView("&nbsp;");
				tvBlank.setEncode(false);
				
				TextView tvText1 = new TextView(mResBundle.getString(XMSG_CHECK_INSTRUCTIONS, pc.getLocale()));
				
				// text2
				TextView tvText2 = new TextView(mResBundle.getString(XMSG_TEXT_ALTERNATIVELY, pc.getLocale()));
				
				// Link to start the check tool directly from the portal
				Link linkDirect = new Link("start", mResBundle.getString(XLNK_START_CHECKTOOL, pc.getLocale()));
				String startHtmlRid = ConfigManager.getInstance().getXMLFormsRoot() + STARTHTML;
				
				linkDirect.setReference(
						urlGen.getResourcePageUri(
								PathKey.CONTENT_ACCESS_PATH,
								RID.getRID(startHtmlRid), null).toExternalForm());
				linkDirect.setTarget("xfcheck");
				
				// Link to download the check tool as ZIP file
				Link linkDownload = new Link("lll", mResBundle.getString(XLNK_DOWNLOAD_CHECKTOOL, pc.getLocale()));
				// Points back at this servlet with download=true, so following it runs the ZIP
				// branch below.
				linkDownload.setReference(req.getRequestURI()+"/xfcheck.zip?download=true");
				
				// Unordered list to describe the manual installation steps to the user 
				ItemList il = new ItemList();
				TextView lb2 = new TextView(mResBundle.getString(XMSG_INSTRUCTION1, pc.getLocale()));
				TextView lb3 = new TextView(mResBundle.getString(XMSG_INSTRUCTION2, pc.getLocale()));
				il.addComponent(linkDownload);
				il.addComponent(lb2);
				il.addComponent(lb3);
				
				// layout the instructions
				int i=1;
				FormLayoutCell cell = null;
				// Rows are numbered from 1 in column 1: blank spacer, instructions, direct link,
				// alternative text, then the list; only rows 2 and 3 get bottom padding.
				cell = container.addComponent(i++, 1, tvBlank);
				cell = container.addComponent(i++, 1, tvText1);
				cell.setPaddingBottom(PADDING);
				cell = container.addComponent(i++, 1, linkDirect);
				cell.setPaddingBottom(PADDING);
				cell = container.addComponent(i++, 1, tvText2);
				cell = container.addComponent(i++, 1, il);
				
				pc.render();
		
	
			} else {
				// handle download
				IResourceFactory resourceFactory = ResourceFactory.getInstance();
				
				String zipListRid = ConfigManager.getInstance().getXMLFormsRoot() + ZIPLIST;
				
				// Both the list and the files it names are read with the cmadmin_service context,
				// not with the context the base servlet stored on the request.
				IResource resZIP = resourceFactory.getResource(RID.getRID(zipListRid), resourceFactory.getServiceContext("cmadmin_service"));
				if(resZIP == null){
					throw new ServletException("ZIP list not found: " + zipListRid);
				}
				IContent contZIP = resZIP.getContent();
				
				InputStreamReader isZIP = new InputStreamReader(contZIP.getInputStream());
				BufferedReader rdZIP = new BufferedReader(isZIP);
				try {
				
				// The content type and ZipOutputStream are set up only after the list was found;
				// from here on zout is non-null, which the outer catch uses to decide whether
				// error text may still be written.
				res.setContentType(CONTENT_TYPE_ZIP);
				zout = new ZipOutputStream(res.getOutputStream());
				
				
				String line;
				while((line = rdZIP.readLine()) != null){
				
					if((line == null) || (line.length() <= 0)){
						continue;
					}
					
					// Each non-empty line is expected as key=value, split at the first '='; a line
					// without '=' makes substring throw, which ends the whole download through the
					// outer catch.
					int idx = line.indexOf("=");
					
					String key = line.substring(0,idx);
					String value = line.substring(idx + 1);
					
					log.debugT(key + ": " + value);
					
					// rid lines copy a repository resource into an entry named after the resource;
					// a missing resource is logged and skipped, and the loop goes on.
					if("rid".compareTo(key) == 0){
						
						IResource res1 = resourceFactory.getResource(RID.getRID(value), resourceFactory.getServiceContext("cmadmin_service"));
						if(res1 != null){
							IContent cont1 = res1.getContent();
							try {
								InputStream is1 = cont1.getInputStream();
								copyToZIP(res1.getName(), zout, is1);
							} finally {
								cont1.close();
							}
						} else {
							log.errorT("Resource not found: " + value);
						}
					} else if("url".compareTo(key) == 0){
						// a dynamic parameter 'server' is created using the URL generator
						if (urlGen != null) {
							// get the path to the XFBuilder (absolute and relative)
							String abs = urlGen.getAbsoluteUri(PathKey.XML_FORMS_XFBUILDER_PAGE).toExternalForm();
							String rel = urlGen.getRelativeUri(PathKey.XML_FORMS_XFBUILDER_PAGE).toExternalForm();
							// reduce absolute path by relative path
							int ix = abs.indexOf(rel);
							// return the string before the startingposition of the relative path in the absolute path
							String s = "server=" + (ix > 0 ? abs.substring(0,ix) : abs);
							
							StringBufferInputStream is2 = new StringBufferInputStream(s);
							// For url lines the value is the entry name, and the entry holds the
							// single server= line; with no URL generator the line is skipped
							// without logging.
							copyToZIP(value, zout, is2);
							is2.close();
						}
					} else {
						log.errorT("Unkown type: " + line);
					}
						
				}
				
				} finally {
				isZIP.close();
				rdZIP.close();
				contZIP.close();
				if (zout != null) {
					zout.close();
				}
				}
		
			}
		}catch(Exception e){
			log.errorT(e.getMessage());
			// The stack trace goes to the response writer only when the ZIP stream was never
			// opened, since the servlet API does not allow getWriter after getOutputStream has
			// been called.
			if (zout == null) {
				e.printStackTrace(res.getWriter());	
			}
		}
	
	}

	private void copyToZIP(String name, ZipOutputStream zout, InputStream is) throws IOException {
		// Copies in 16 KB chunks until read returns -1 and leaves closing the input stream to the
		// caller. Two list lines that yield the same entry name make putNextEntry throw a
		// ZipException, ending the download.
		byte[] b = new byte[0x4000];
		if (zout == null) {
			return;
		}
		ZipEntry e = new ZipEntry(name);
		zout.putNextEntry(e);
		int len; 
		while ((len = is.read(b)) != -1) {
			zout.write(b, 0, len);
		}
		zout.closeEntry();
	}
	
	
}
