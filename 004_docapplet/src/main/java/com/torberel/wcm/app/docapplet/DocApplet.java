/*
 * Downloads a server document into a local working copy, opens it in a desktop application, and
 * can later upload or delete that copy. init reads the page parameters and, on Linux, loads
 * per-user application associations from the home directory. It then prepares the properties file
 * that remembers shortened local paths and starts a worker thread that runs jbInit. jbInit picks a
 * path from the action parameter: upload through putContent, delete through deleteContent, launch
 * only, an "Open with" popup menu, or by default startApplication, which downloads through
 * getContent and then launches. Every path leaves its outcome in the shared status and localFile
 * fields, and sendResponse reports "status:localFile" once by loading the status URL.
 * getRepositoryDir is the single mapping from a document URL to a local file path that the
 * download, upload and delete paths share.
 */
package com.torberel.wcm.app.docapplet;

import com.torberel.wcm.app.docapplet.util.uri.URICodec;
import com.torberel.wcm.app.docapplet.util.uuid.UUID;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DocApplet extends Applet {

	/**
	 * os.name must equal this value exactly; any other operating system name takes the Windows
	 * branches that call Win32RegistryValueReader.
	 */
	private static final String LINUX_OSNAME = "Linux";
	private static final String version = "6.1.8.1";
	/**
	 * When true, getParameter reads JVM system properties instead of applet parameters.
	 */
	private boolean isStandalone = false;
	private String title;
	/**
	 * Process started by the last launch, if any; startApplication clears it before each launch
	 * and killProcess destroys it.
	 */
	private Process process = null;
	private String url = null;
	private String action = null;
	private StringBuffer trace = null;
	/**
	 * Base directory for local copies, resolved lazily; getRepositoryDir appends the docservice
	 * folder to it on first use.
	 */
	private String localWorkDir = null;
	private String lockToken = null;
	private String lockURI = null;
	private String verb = null;
	private String openWith = null;
	private PopupMenu popUp = null;
	/**
	 * Page URL loaded by sendResponse; its first "%1" is replaced by the result code.
	 */
	private String statusUrl = null;
	/**
	 * Result code of the last operation, combined with localFile into the response string.
	 */
	private String status = null;
	/**
	 * Local path of the affected file with backslashes turned into forward slashes, or null when
	 * no path was determined.
	 */
	private String localFile = null;
	private String shortPath = null;
	private String contentType = null;
	private String fileExistMsg = null;
	private String replaceFileMsg = null;
	private String replaceMsgTitle = null;
	private String osName = null;
	/**
	 * Set by the first sendResponse call, so only one response page is ever loaded per applet
	 * instance.
	 */
	private boolean done = false;
	/**
	 * Maps an over-long local file path to the shortened path actually used, so the same document
	 * keeps its shortened location across runs; persisted to propertiesFile.
	 */
	private Properties propertiesMap = null;
	private String propertiesFile = null;
	/**
	 * A local file path longer than this moves into a GUID directory directly under the work
	 * directory.
	 */
	private static final int MAX_PATH = 205;
	/**
	 * Target length when the file name itself must also be cut inside the GUID directory.
	 */
	private static final int LIMITED_MAX_PATH = 200;
	private static final int HTTP_ERROR_CONFLICT = 409;
	private static final String SERVICE_NAME = "docservice";
	private static final String SERVICE_PROPERTY_FILE = "docapplet.properties";
	private static final String PARAM_FILE_EXIST_MSG = "existmsg";
	private static final String PARAM_REPLACE_MSG = "replacemsg";
	private static final String PARAM_MSG_TITLE = "msgtitle";
	/**
	 * Compared with the value returned by launchFileReplaceDialog to tell a Yes from a No answer.
	 */
	private final int IDYES = 6;
	private final int IDNO = 7;
	/**
	 * Last code passed to sendResponse; stays empty until a response is sent and is read by
	 * getStatusString.
	 */
	private String statusString = "";
	/**
	 * Linux associations: pExt maps a file extension and pCon maps a content type to the command
	 * that opens the file.
	 */
	private Properties pExt = new Properties();
	private Properties pCon = new Properties();
	/**
	 * Runs jbInit; getStatusString waits for it to end.
	 */
	private Thread worker;

	//Construct the applet
	public DocApplet() {
		// touch the temp directory by creating a temp file
		try {
			// The returned file is discarded and left in the temp directory; a failure is only
			// traced, so construction never fails here.
			File.createTempFile("__docapplet", ".tmp");
		} catch (Exception e) {
			addTraceLine("DocApplet: Problems in accessing temp!");
			e.printStackTrace();
		}
	}
	//Get a parameter value
	public String getParameter(String key, String def) {
		// Absent applet parameters fall back to def; the parameter is looked up twice, once to
		// test and once to return.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}
	//Initialize the applet
	public void init() {
		trace = new StringBuffer();
		try {
			//get a parameter value
			title = getParameter("title", "SAP KM DocService Applet");
			url = getParameter("url");
			action = getParameter("action");
			lockURI = getParameter("lockuri");
			lockToken = getParameter("locktoken");
			verb = getParameter("verb");
			openWith = getParameter("openwith");
			statusUrl = getParameter("statusurl");
			shortPath = getParameter("shortPath");
			contentType = getParameter("contentType");
			replaceMsgTitle = getParameter(PARAM_MSG_TITLE);
			fileExistMsg = getParameter(PARAM_FILE_EXIST_MSG);
			replaceFileMsg = getParameter(PARAM_REPLACE_MSG);
			// on Linux read the application associations from the properties files
			osName = System.getProperty("os.name");
			// Only an exact "Linux" match loads the association files; a missing or unreadable
			// file only traces a line and leaves its Properties empty, so startApplication falls
			// back to the desktop opener commands.
			if (osName.equals(LINUX_OSNAME)) {
				// .docservice/ext.properties containing associated applications to extension
				File fExt =
					new File(
						System.getProperty("user.home")
							+ "/.docservice/ext.properties");
				// .docservice/con.properties containing applications associated to content-types
				File fCon =
					new File(
						System.getProperty("user.home")
							+ "/.docservice/con.properties");
				// .docservice/desk.properties: desktop-environments
				File fDesk =
					new File(
						System.getProperty("user.home")
							+ "/.docservice/desk.properties");
				try {
					loadProperties(pExt, fExt);
				} catch (FileNotFoundException Ex) {
					addTraceLine(
						"DocApplet.init: cannot load extension properties "
							+ Ex.getMessage());
				} catch (IOException Ex) {
					addTraceLine(
						"DocApplet.init: cannot load extension properties "
							+ Ex.getMessage());
				}
				try {
					loadProperties(pCon, fCon);
				} catch (FileNotFoundException Ex) {
					addTraceLine(
						"DocApplet.init: cannot load content type properties "
							+ Ex.getMessage());
				} catch (IOException Ex) {
					addTraceLine(
						"DocApplet.init: cannot load content type properties "
							+ Ex.getMessage());
				}
			}
			addTraceLine("DocApplet.init: version=" + version);
			addTraceLine("DocApplet.init: url=" + url);
			addTraceLine("DocApplet.init: action=" + action);
			addTraceLine("DocApplet.init: lockURI=" + lockURI);
			addTraceLine("DocApplet.init: lockToken=" + lockToken);
			addTraceLine("DocApplet.init: verb=" + verb);
			addTraceLine("DocApplet.init: openWith=" + openWith);
			addTraceLine("DocApplet.init: statusUrl=" + statusUrl);
			addTraceLine("DocApplet.init: shortPath=" + shortPath);
			addTraceLine("DocApplet.init: contentType=" + contentType);
			addTraceLine("DocApplet.init: os.name=" + osName);
			// Needs osName, so it must run after os.name has been read above.
			initPropertiesFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Captured because inside the anonymous Runnable "this" would be the Runnable, not the
		// applet.
		final Component me = this;
		worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Running jbInit on a separate thread lets init return at once, while
					// downloads and launches run in the background.
					jbInit();
					java.util.Timer timer = new java.util.Timer();
					// The task receives popUp, status and localFile as they are right after
					// jbInit; 10 ms later it shows the menu if one was built, otherwise it calls
					// sendResponse, which does nothing when jbInit already responded.
					timer.schedule(
						new ShowMenuTask(me, popUp, status, localFile),
						10);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		worker.start();
	}

	//Component initialization
	private void jbInit() throws Exception {
		//	Init the main window 
		this.setSize(new Dimension(0, 0));

		String prefix =
			this.getDocumentBase().getProtocol()
				+ "://"
				+ this.getDocumentBase().getHost();
		int port = this.getDocumentBase().getPort();
		if (port > 0) {
			prefix += (":" + this.getDocumentBase().getPort());
		}

		// Actions are matched ignoring case; the menu path is taken only when no known action is
		// given and openWith equals "X".
		if ("UPLOAD".equalsIgnoreCase(action)) {
			putContent(prefix + url);
			sendResponse(status + ":" + localFile);
		} else if ("DELETE".equalsIgnoreCase(action)) {
			deleteContent(prefix + url);
			sendResponse(status + ":" + localFile);
		} else if ("LAUNCHONLY".equalsIgnoreCase(action)) {
			startApplication();
			sendResponse(status + ":" + localFile);
		} 
		else if (openWith != null && openWith.equalsIgnoreCase("X"))
		{
		
				// Builds the menu only once; the verbs come from ApplicationStarter for the
				// relative url.
				if (popUp == null)
				{			
					popUp = new PopupMenu("Open with:");
					MenuItem item = null;

					// Retrieves the verbs for the Open with menu
					Vector verbs = ApplicationStarter.getOpenWithVerbs(url);
					if (verbs != null)
					{
						Iterator verb = verbs.iterator();
						while (verb.hasNext())
						{
							String name= (String)verb.next();
							item = new MenuItem(name);
							// The verb name doubles as action command, so action() can hand it to
							// startApplication as the launch verb.
							item.setActionCommand(name);
							popUp.add(item);
							add(popUp);
						}
					} // if (verbs != null)
					else
					{
						// Error (cannot get verbs for this url)
						status = "31";
						// With no verbs the menu stays null, so ShowMenuTask sends the response
						// instead, e.g. "31:null" when localFile was never set.
						popUp = null;
					}
					
				} // if (popUp == null)
		}
		else
		{
			startApplication();
			sendResponse(status + ":" + localFile);
		}
	}

	private void sendResponse(String code)
	{
		
	// The done flag makes every later call a no-op, even if statusString would differ.
	if (done)
		return;
		else
			done = true;
			
	/** 
	 * %1 in the status URL is replaced with "status:localfile"
	 */
		if (statusUrl != null && statusUrl.length() > 0)
		{
			StringBuffer responseUrl = new StringBuffer();
			int pos = statusUrl.indexOf("%1");
			if (pos != -1)
			{
				responseUrl.append(statusUrl.substring(0, pos));
				responseUrl.append(encodeForJS(code));
				responseUrl.append(statusUrl.substring(pos + 2));
			}
			else
				responseUrl.append(statusUrl);

			try
			{
				URL response = new URL(responseUrl.toString());
				AppletContext actContext	= this.getAppletContext();
				// "_self" replaces the page that holds the applet.
				actContext.showDocument(response,"_self"); // show in the current frame
			}
			catch(MalformedURLException ex)
			{
				addTraceLine("DocApplet.sendResponse: Malformed Url Error for " + responseUrl.toString());
			}
		}
		// Recorded even when no status URL was given, so getStatusString still sees the result.
		statusString = code;
	}
	//Start the applet
	public void start() {
	}
	//Stop the applet
	public void stop() {
	}
	//Destroy the applet
	public void destroy() {
	}

	private void killProcess() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	/**
	 * Puts a backslash before each single quote, e.g. "it's" becomes "it\'s", so the code can sit
	 * inside a quoted script string; null stays null.
	 */
	private String encodeForJS(String js) {
		try {
			StringBuffer buffer = null;
			if (js == null)
				return null;

			buffer = new StringBuffer();
			char c = 0x0;
			for (int i = 0; i < js.length(); i++) {
				c = js.charAt(i);
				if (c == '\'')
					buffer.append('\\');
				buffer.append(c);
			}
			return buffer.toString();
		} catch (Exception e) {
			addTraceLine("DocApplet.encodeForJS: Exception occured while encoding the string " + js + " - " + e.getMessage());
			return js;
		}
	}
	//Get Applet information
	public String getAppletInfo() {
		return "SAP KM DocService Applet";
	}
	//Get parameter info
	public String[][] getParameterInfo() {
		// Describes only four of the parameters that init reads.
		String pinfo[][] =
			{
				{ "title", "String", "Title" },
				{ "url", "String", "File Location" },
				{ "action", "String", "Applet Action" },
				{ "locktoken", "String", "Locktoken of resource" }, };
		return pinfo;
	}

	// create a dir in the repository
	// make the _guid and put it to the properties file
	// check the properties file before creating a new _guid
	// delete this guid if transfer success
	private String getRepositoryDir(URL url, String fileName) {
		try {
			// Resolved once: the Windows temp directory from the registry reader, or
			// java.io.tmpdir when that is empty or the OS is Linux.
			if (localWorkDir == null) {
				if (!osName.equals(LINUX_OSNAME))
					localWorkDir = Win32RegistryValueReader.getTempDirectory("");
				if (localWorkDir == null || localWorkDir.length() == 0)
					localWorkDir = System.getProperty("java.io.tmpdir");

			}
			// Appends the docservice folder unless already present, e.g. "C:\Temp\" becomes
			// "C:\Temp\docservice" and "/tmp" becomes "/tmp/docservice"; later calls see the
			// suffix and leave it alone.
			if (localWorkDir == null)
				localWorkDir = SERVICE_NAME;
			else if (!localWorkDir.endsWith(File.separator + SERVICE_NAME)) {
				if (localWorkDir.charAt(localWorkDir.length() - 1)
					== File.separatorChar) {
					localWorkDir += SERVICE_NAME;
				} else {
					localWorkDir += File.separator + SERVICE_NAME;
				}
			}
			addTraceLine("DocApplet.getRepositoryDir: localWorkDir=" + localWorkDir);

			String urlPath = url.getPath();
			// shortPath replaces only the directory part of the URL path; the file name always
			// comes from the caller.
			if (shortPath != null) {
				urlPath = shortPath;
			}
			
			/** Path is now dependent of hostname */
			int filepos = urlPath.lastIndexOf("/");
			String path = url.getHost() + urlPath.substring(0, filepos);

			String repositoryDir = localWorkDir + File.separator + path;
			String repFile = repositoryDir + File.separator + fileName;
			String charReplacedFile = repFile;
			// The unshortened path is the key under which a shortened location is remembered;
			// deleteFromPropertiesFile rebuilds this same key.
			String repositoryKey = charReplacedFile;
			
			if (charReplacedFile.length() > MAX_PATH) {
				addTraceLine("DocApplet.getRepositoryDir: File Path to long ... " + repFile);
				// A path shortened on an earlier run is reused, so the document maps to the same
				// local copy again.
				if (propertiesMap.containsKey(repFile))
				{
					repositoryDir = propertiesMap.getProperty(repFile);
					addTraceLine("DocApplet.getRepositoryDir: Found repositoryDir in properties file " +
						"repositoryDir="+repositoryDir+
						"\n\t... with key=" + repFile);
					return repositoryDir;
				}
				else
				{
					// New location directly under the work directory: a braced, upper-cased UUID
					// folder, e.g. "{…}" holding the file.
					UUID guid = new UUID();
					String guidStr = "{";
					guidStr += guid.toString();
					guidStr += "}";
					guidStr = guidStr.toUpperCase(Locale.ENGLISH);
					repositoryDir = localWorkDir + File.separator + guidStr;
					repFile = repositoryDir + File.separator + fileName;
					charReplacedFile = repFile;
					
					// Even inside the GUID folder the path is too long, so the file name is cut.
					if (charReplacedFile.length() > MAX_PATH) {
						addTraceLine("DocApplet.getRepositoryDir: File Name to long ... " + repFile);
						/** Cut the fileName, keep extension */
						repFile = repositoryDir;
						repFile += File.separator;
						String _fileName = fileName;
						String _fileNameExt ="";
						// The extension starts at the first dot, e.g. "report.v2.docx" splits into
						// "report" and ".v2.docx"; a leading dot or no dot means no extension.
						int extIndex = _fileName.indexOf(".");
						
						if (extIndex > 0)
						{
							_fileName = fileName.substring(0, extIndex);
							_fileNameExt = fileName.substring(extIndex, fileName.length());
							addTraceLine("DocApplet.getRepositoryDir: _fileName=" + _fileName + " _fileNameExt=" + _fileNameExt);
						}
						// Name length that keeps the whole path under 200 with 3 characters left
						// for "~" and a version digit, e.g. a 60-character directory part and
						// ".docx" keep 200 - (60 + 5 + 3) = 132 characters of the name.
						int fileNameLength = LIMITED_MAX_PATH - (repFile.length() + _fileNameExt.length() + 3);
						String cuttedRepFileName = _fileName.substring(0, fileNameLength);
						String _newRepFile = "";
						// try versions
						for (int actual = 0; true; )
						{	
							_newRepFile = repFile;
							_newRepFile += cuttedRepFileName;
							_newRepFile += "~";
							_newRepFile += Integer.toString(actual);
							_newRepFile += _fileNameExt;

							File checkForExisting = new File(_newRepFile);
							if (!checkForExisting.exists())
								break;
							else if (actual++ > 99)
							{
								addTraceLine("DocApplet.getRepositoryDir: There are more than 99 versions ... " + "Giving up !");
								break;
							}
						}
						// From here on repositoryDir holds the full path of the local file, not
						// only its directory; every caller treats the returned value as the file
						// path.
						repositoryDir = _newRepFile;
						addTraceLine("DocApplet.getRepositoryDir: Cutted path AND file name to " + repositoryDir);
					}
					else
					{
						repositoryDir = repFile;
						addTraceLine("DocApplet.getRepositoryDir: Cutted path to " + repositoryDir);
					}
					addTraceLine("DocApplet.getRepositoryDir: Putted key=" + repositoryKey +
						"\nvalue=" + repositoryDir +
						"\n\t ... in the properties file");
					// Saved at once so a later upload or delete finds the same shortened path.
					propertiesMap.put(repositoryKey, repositoryDir);
					savePropertiesFile();
				}
			}
			else
				repositoryDir = repFile;
			
			// The whole path gets the same URI decoding as the file name before the containment
			// check runs on the result.
			repositoryDir = convertForeignEncodings(repositoryDir);
			
			// Decoded names could contain segments that lead out of the work directory; such paths
			// yield null, which callers turn into status 11 or 21.
			if (!isInsideDir(localWorkDir, repositoryDir)) {
				addTraceLine("DocApplet.getRepositoryDir: Path outside of work directory " + repositoryDir);
				return null;
			}
			
			addTraceLine("DocApplet.getRepositoryDir: FINAL, FOUND FOLLOWING repositoryDir=" + repositoryDir);
			return repositoryDir;

		} catch (Exception e) {
			// Any failure, including file system access denied to the applet, yields null.
			addTraceLine("DocApplet.: Can not access local system, check if applet is signed!");
			return null;
		}
	}

	/**
	 * Compares canonical paths and requires the base plus a separator as prefix, so
	 * "/tmp/docservice2/x" is not inside "/tmp/docservice" and the base itself does not count as
	 * inside.
	 */
	private static boolean isInsideDir(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Returns the absolute local path to open, or null when nothing should be launched; status and
	 * localFile record the outcome for sendResponse.
	 */
	private String getContent(String urlString) {
		URL url = null;

		String fileName = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException ex) {
			addTraceLine("DocApplet.getContent: URL incorrect");
			ex.printStackTrace();
		}
		String urlPath = url.getPath();
		int filepos = urlPath.lastIndexOf("/");
		// The file name is the last URL segment after the final "/", URI-decoded.
		String name = urlPath.substring(filepos + 1);
		name = convertForeignEncodings(name);

		addTraceLine("DocApplet.getContent: Before getRepositoryDir() ...");
		String repositoryDir = getRepositoryDir(url, name);
		addTraceLine("DocApplet.getContent: repositoryDir=" + repositoryDir);
		if (repositoryDir == null) {
			//no local file path found
			status = "11";
			return fileName;
		}
		File file = new File(repositoryDir);

		// Launch-only never downloads: an existing copy gives status 50 and its path, a missing
		// one gives status 51 and a null return, with localFile still naming where the copy would
		// be.
		if ("LAUNCHONLY".equalsIgnoreCase(action))
		{
			if (file.exists())
			{
				addTraceLine("DocApplet.getContent: File exists!");
				fileName = file.getAbsolutePath();
				status = "50";
				localFile = fileName.replace('\\', '/');
			}
			else
			{
				addTraceLine("DocApplet.getContent: File do not exists!");
				localFile = repositoryDir.replace('\\', '/');
				status = "51";
			}
			return fileName;			
		}

		// An existing copy is replaced only after the user agrees; on Linux a Swing Yes/No dialog
		// asks, and any answer other than Yes cancels with status 11.
		if (file.exists()) {
			if (osName.equals(LINUX_OSNAME))
			{
				addTraceLine("DocApplet.getContent: Launching replacedialog ...");
				JOptionPane jop = new JOptionPane();
				int res = JOptionPane.showConfirmDialog(new Frame(), fileExistMsg + '\n' + replaceFileMsg, replaceMsgTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (res != JOptionPane.YES_OPTION)
				{
					// File exists on client, do not download again
					status = "11"; // command canceled by user = 11
					return null;
				}
				else
				{
					//User wants to delete file, delete it 
					addTraceLine("DocApplet.getContent: Deleting file " + repositoryDir);
					if (!file.delete())
						addTraceLine("DocApplet.getContent: Failed to delete file " + repositoryDir);
				}
				
			}
			else
			{
				// On Windows any lock on the copy must be cleared first; then Yes deletes the copy
				// so it is downloaded again, No keeps and reuses it, and any other answer cancels.
				if (!Win32RegistryValueReader.purgePossibleLocks(repositoryDir))
				{
					addTraceLine("DocApplet.getContent: Cannot break lock, no upload!");
					//File exists on client, do not download again
					status = "11"; // command canceled by user = 11
					return null;
				}
				else
				{
					addTraceLine("DocApplet.getContent: Launching replacedialog ...");
					int okay = Win32RegistryValueReader.launchFileReplaceDialog(repositoryDir, fileExistMsg, replaceFileMsg, replaceMsgTitle);
					if (okay == IDYES)
					{
						// User wants to delete file, delete it from Recycle Bin
						if(!Win32RegistryValueReader.deleteWithRecycleBin(repositoryDir))
						{
							// Unable to put it in recycle bin, delete permanently
							if (!file.delete())
								addTraceLine("DocApplet.getContent: Failed to delete file " + repositoryDir);
						}
						else
							addTraceLine("DocApplet.getContent: Moved " + repositoryDir + " to the RecycleBin");
					}
					else if (okay == IDNO)
					{
						// User wants to use file that is already on the client, do not download again
						addTraceLine("DocApplet.getContent: Using existing file ...");
					}
					else
					{
						//File exists on client, do not download again
						status = "11"; // command canceled by user = 11
						return null;
					}
				}
			}
		}
		// Checked again because the copy may have been deleted above; if deletion failed the
		// existing file is reused below.
		if (!file.exists()) {

			addTraceLine("DocApplet.getContent: File do not exists!");

			URLConnection con = null;
			try {

				addTraceLine(
					"DocApplet.getContent: Creating a connection based on url="
						+ url.toExternalForm());
				con = url.openConnection();
			} catch (IOException e) {
				addTraceLine("DocApplet.getContent: Open connection failed");
				status = "11";
				return fileName;
			}
			try
			{
			  // Caching is switched off through headers and setUseCaches so a fresh copy is
			  // fetched; other connection types are only traced and used as they are.
			  if (con instanceof HttpURLConnection)
			  {
				HttpURLConnection hc = (HttpURLConnection) con;
				hc.setRequestMethod("GET");
				hc.setRequestProperty("Translate", "f");
				hc.setRequestProperty("Cache-Control","no-store,max-age=0,no-cache");
				hc.setRequestProperty("Expires", "0");
				hc.setRequestProperty("Pragma", "no-cache");
				hc.setUseCaches(false);
			  }
			  else
			  	addTraceLine("DocApplet.getContent: Failure, Connection not instance of HttpURLConnection, instead of " + con.getClass().toString());
			} catch (ProtocolException e) {
				addTraceLine("DocApplet.getContent: Wrong request method");
				status = "11";
				return fileName;
			}
			

			try {
				addTraceLine("DocApplet.getContent: Trying to connect ...");
				con.connect();
				if (repositoryDir != null) {

					// The parent directory is cut at the last separator and created with all
					// missing parents; if creation fails nothing is written and fileName stays
					// null.
					int pos = repositoryDir.lastIndexOf(File.separator);
					String repDir = repositoryDir.substring(0, pos);
					File dir = new File(repDir);
					addTraceLine("DocApplet.getContent: Creating directories ... " + repDir);
					if (dir.exists() || dir.mkdirs()) {
						addTraceLine("DocApplet.getContent: Trying to get the needed input stream from the connection ...");
						InputStream in = con.getInputStream();
						addTraceLine("DocApplet.getContent: Got it!");
						if (in != null) {
							fileName = file.getAbsolutePath();
							FileOutputStream out = null;
							boolean copied = false;
							// copied stays false if the copy throws, so the partial file is closed
							// and deleted instead of being reused later as if complete.
							try {
								out = new FileOutputStream(file);
								long size = copyStream(in, out, 0xffff);
								addTraceLine("DocApplet.getContent: Downloading ... " + fileName + " " + size + " Bytes");
								out.close();
								copied = true;
							} finally {
								if (out != null && !copied) {
									try {
										out.close();
									} catch (IOException ce) {
									}
								}
								if (!copied)
									file.delete();
								in.close();
							}
							// Status 10 marks a fresh download; the same code is used below when
							// an existing copy is reused.
							status = "10";
							localFile = fileName.replace('\\', '/');
						}
					}

				} else {
					//no local file path found
					status = "11";
				}
			} catch (IOException e) {
				addTraceLine("DocApplet.getContent(): Reading connection or writing file failed!");
				e.printStackTrace();
				status = "11";
				return fileName;
			}
		} else {

			addTraceLine("DocApplet.getContent: File exists!");

			fileName = file.getAbsolutePath();
			addTraceLine("DocApplet.getContent: fileName=" + fileName);
			status = "10";
			localFile = fileName.replace('\\', '/');
		}

		return fileName;
	}

	private InputStream putContent(String urlString) {
		URL url = null;
		String fileName = null;
		String name = null;
		InputStream response = null;
		long size = 0;
		String repositoryDir = null;
		HttpURLConnection hc = null;
		try {

			url = new URL(urlString);
		} catch (MalformedURLException ex) {
			addTraceLine("DocApplet.putContent: URL incorrect");
			ex.printStackTrace();
		}

		URLConnection con = null;
		try {
			con = url.openConnection();
		} catch (IOException e) {
			addTraceLine("DocApplet.putContent: Open connection failed");
			status = "11";
			return response;
		}

		// Output must be enabled before connecting so the request body can be written.
		con.setDoOutput(true);
		con.setDoInput(true);

		if (con instanceof HttpURLConnection)
		{
			try {
				hc = (HttpURLConnection) con;
				hc.setRequestMethod("PUT");
				hc.setRequestProperty("Translate", "f");
				hc.setRequestProperty("Cache-Control","no-store,max-age=0,no-cache");
				hc.setRequestProperty("Expires", "0");
				hc.setRequestProperty("Pragma", "no-cache");
				if (contentType != null)
					hc.setRequestProperty("CONTENT-TYPE", contentType);
				hc.setUseCaches(false);
			} catch (ProtocolException e) {
				addTraceLine("DocApplet.putContent: Wrong request method");
				status = "11";
				return response;
			}
		}
		else
		{
			addTraceLine("DocApplet.putContent: HTTP-Failure, PUT method not specified!");
			addTraceLine("DocApplet.putContent: Connection class: " + con.getClass().getName());
		}

		try {

			String urlPath = url.getPath();
			int filepos = urlPath.lastIndexOf("/");
			name = urlPath.substring(filepos + 1);
			name = convertForeignEncodings(name);
			repositoryDir = getRepositoryDir(url, name);

			if (repositoryDir != null) 
			{
				// The If header prefers lockURI; only a lock token gives e.g.
				// "(<opaquelocktoken:abc>)" for token "abc", and with neither no If header is
				// sent.
				if ((lockURI == null) && (lockToken != null))
				{
					addTraceLine("DocApplet.putContent: No lock URI, setting the locktoken=" + lockToken);
					con.setRequestProperty("if", "(<opaquelocktoken:" + lockToken + ">)");
				}
				else if (lockURI != null)
				{
					addTraceLine("DocApplet.putContent: Setting the lockURI=" + lockURI);
					con.setRequestProperty("if", "(<" + lockURI + ">)");
				}
				else
					addTraceLine("DocApplet.putContent: No locktoken found!");

				/** check for Upload possibility  */ 
				addTraceLine("DocApplet.putContent: Trying to purge locks for  " + repositoryDir);
				// Lock purging is done on Windows only; failure stops the upload with status 21.
				if (!osName.equals(LINUX_OSNAME) && (!Win32RegistryValueReader.purgePossibleLocks(repositoryDir)))
				{
					addTraceLine("DocApplet.putContent: Cannot break lock, no upload!");
					this.getAppletContext().showStatus("Error: File lock for " + repositoryDir); 
					status = "21"; // error during upload or download = 21
					return response;
				}

				File file = null;
				file = new File(repositoryDir);
				if ((file == null) || (!file.exists())) {
					addTraceLine("DocApplet.putContent: File " + repositoryDir + " not found!");
					status = "21";
					return response;
				}				
				
				if (hc != null)
				{
					fileName = file.getAbsolutePath();
					// The file length is passed before connect() so the body can be streamed with
					// a fixed length.
					setStreamingMode(hc,file.length());
				}
				
				con.connect();
				OutputStream out = con.getOutputStream();
				if (out != null) {
					try {
						FileInputStream in = new FileInputStream(file);
						if (in != null) {
							try {
								size = copyStream(in, out, 0xffff);
								addTraceLine("DocApplet.putContent: Uploading ... " + fileName + " " + size + " Bytes");
							} finally {
								in.close();
							}
						}
						out.flush();
					} finally {
						out.close();
					}
					if (hc != null) 
					{
						int code = 0;
						code = hc.getResponseCode();
						addTraceLine("DocApplet.putContent: Response Code: " + code);
						addTraceLine("DocApplet.putContent: Response Message: " + hc.getResponseMessage());
						addTraceLine("DocApplet.putContent: Putting " + url.toExternalForm() + " " + size + " Bytes");
						// Any code below 300 counts as success, e.g. 201 gives status 20 and
						// removes the local copy and its shortened-path entry; 409 gives 25 and
						// every other code, e.g. 423, gives 21.
						if (code < HttpURLConnection.HTTP_MULT_CHOICE)
						{
							this.getAppletContext().showStatus("" + size + "bytes sent.");
							status = "20"; // 20=successful upload
							localFile = repositoryDir;
							localFile = localFile.replace('\\', '/');
							// do clean up
							if (file != null)
								file.delete();
							deleteFromPropertiesFile(url, name);
						} 
						else if(code == HTTP_ERROR_CONFLICT)
						{
							this.getAppletContext().showStatus("Error:" + hc.getResponseMessage());
							status = "25"; // 25= HTTP conflict - error during upload or download 
						}
						else
						{
							this.getAppletContext().showStatus("Error: " + hc.getResponseMessage() + " (" + Integer.toString(code) + ")"); 
							status = "21"; // error during upload or download = 21
						}
					} 
					else 
					{
						status = "21"; // error during upload or download = 21
					}
					// the answer's body is not read: its status code gives the result
				}
			} else {
				status = "21";
			}

		} catch (IOException e) {
			addTraceLine("DocApplet.putContent: Writing connection or reading of file failed!");
			addTraceLine("urlString="+urlString);
			addTraceLine("repositoryDir="+repositoryDir);
			addTraceLine("name="+name);
			e.printStackTrace();
			status = "21"; // error during upload or download = 21
		}
		return response;
	}
	
	/**
	 * Reflection failures are only traced and leave the connection in its default buffered mode;
	 * the same connection is returned in every case, e.g. a 3 GB file skips streaming and traces
	 * "3072MB".
	 */
	private HttpURLConnection setStreamingMode(HttpURLConnection hc, long fileSize) 
	{
		/** set the fixed length streaming mode on the connection via reflection,
		 *	if setFixedLengthStreamingMode() is available */
		/** 
		 *  depending on the file size
		 *  for files up to 2147483647 bytes does streaming of the file without internal buffering */
		if (fileSize <= Integer.MAX_VALUE)
		{
			try 
			{
				Class[] methodArgs = new Class[1];
				methodArgs[0] = int.class;
				Class httpConnection = hc.getClass();
				Method setFixedLengthStreamingMode = httpConnection.getMethod("setFixedLengthStreamingMode", methodArgs);
				setFixedLengthStreamingMode.invoke(hc, new Integer((int) fileSize));
				addTraceLine("DocApplet.putContent: Enable streaming of the file without internal buffering");
			} 
			catch (SecurityException e1) 
			{
				addTraceLine("DocApplet.putContent: Streaming mode for upload not possible " + e1.getMessage() + " - do the upload in normal mode...");
			} 
			catch (IllegalArgumentException e1) 
			{
				addTraceLine("DocApplet.putContent: Streaming mode for upload not possible " + e1.getMessage() + " - do the upload in normal mode...");
			} 
			catch (NoSuchMethodException e1) 
			{
				addTraceLine("DocApplet.putContent: Streaming mode for upload not possible - do the upload in normal mode...");
			} 
			catch (IllegalAccessException e1) 
			{
				addTraceLine("DocApplet.putContent: Access exception raised while invoking the setFixedLengthStreamingMode " + e1.getMessage() + " - do the upload in normal mode...");
			} 
			catch (InvocationTargetException e1) 
			{
				addTraceLine("DocApplet.putContent: Invocation target exception raised while invoking the setFixedLengthStreamingMode " + e1.getMessage() + " - do the upload in normal mode...");
			}
		}
		else
			addTraceLine("DocApplet.putContent: File too big - " + (fileSize / (1024 * 1024)) + "MB! Maximum allowed file size is 2047 MB!");
		return hc;
	}
	
	/**
	 * Asks for chunks of 1048576 bytes; the Transfer-Encoding header is added only after the
	 * reflective call succeeded.
	 */
	private HttpURLConnection setChunkedMode(HttpURLConnection hc) 
	{
		/** set the chunked streaming mode on the connection via reflection,
		 *	if setChunkedStreamingMode() is available */
		try 
		{
			Class[] methodArgs = new Class[1];
			methodArgs[0] = int.class;
			Class httpConnection = hc.getClass();
			Method chunkedStreaminMode = httpConnection.getMethod("setChunkedStreamingMode",methodArgs);
			addTraceLine("DocApplet.putContent: upload will be done in chunked streaming mode");
			chunkedStreaminMode.invoke(hc, new Integer(1024*1024));
			hc.setRequestProperty("Transfer-Encoding","chunked");
		} 
		catch (SecurityException e1) 
		{
			addTraceLine("DocApplet.putContent: chunked streaming mode for upload not possible " + e1.getMessage() + " - do the upload in normal mode...");
		} 
		catch (IllegalArgumentException e1) 
		{
			addTraceLine("DocApplet.putContent: chunked streaming mode for upload not possible " + e1.getMessage() + " - do the upload in normal mode...");
		} 
		catch (NoSuchMethodException e1) 
		{
			addTraceLine("DocApplet.putContent: chunked streaming mode for upload not possible - do the upload in normal mode...");
		} 
		catch (IllegalAccessException e1) 
		{
			addTraceLine("DocApplet.putContent: access exception raised while invoking the chunkedStreamingMode " + e1.getMessage() + " do the upload in normal mode...");
		}  
		catch (InvocationTargetException e1) 
		{
			addTraceLine("DocApplet.putContent: invocation target exception raised while invoking the chunkedStreamingMode " + e1.getMessage() + " do the upload in normal mode...");
		}
		return hc;
	}

	/**
	 * Deletes the local copy; status 40 means the file is gone afterwards, 41 that it still
	 * exists, and 11 that no local path was found.
	 */
	private void deleteContent(String urlString) {
		URL url = null;
		String fileName = null;
		String name = null;
		InputStream response = null;

		int size = 0;
		String repositoryDir = null;

		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			addTraceLine("DocApplet.deleteContent: URL incorrect");
		}

		String urlPath = url.getPath();
		int filepos = urlPath.lastIndexOf("/");
		name = urlPath.substring(filepos + 1);
		name = convertForeignEncodings(name);

		repositoryDir = getRepositoryDir(url, name);
		if (repositoryDir != null) {
			File file = null;

			file = new File(repositoryDir);
			// A missing file makes delete() return false, but it then fails the exists() check
			// below, so it still reports 40.
			if (file != null && file.delete()) {
				addTraceLine("DocApplet.deleteContent: Deleted file " + repositoryDir);
				status = "40";
				localFile = repositoryDir;
				localFile = localFile.replace('\\', '/');
			} else {
				addTraceLine("DocApplet.deleteContent: Cannot delete file " + repositoryDir + " trying to purge lock ...");

				if (!osName.equals(LINUX_OSNAME))
					Win32RegistryValueReader.purgeFromLockSilenty(repositoryDir);

				if (file != null && file.exists()) {
					addTraceLine("DocApplet.deleteContent: Cannot break lock for " + repositoryDir);
					status = "41";
					localFile = repositoryDir;
					localFile = localFile.replace('\\', '/');
				} else {
					addTraceLine("DocApplet.deleteContent: Deleted file " + repositoryDir);
					status = "40";
					localFile = repositoryDir;
					localFile = localFile.replace('\\', '/');
				}
			}
		} else {
			status = "11";
		}
	}

	/**
	 * Returns the byte count; the output is flushed but neither stream is closed, so callers must
	 * close both.
	 */
	private long copyStream(InputStream src,
		OutputStream dest,
		int bufferSize)
		throws IOException {
		int bytesRead = 0;
		long totalBytesRead = 0;
		byte[] buffer = new byte[bufferSize];

		// A zero-length read falls back to one single-byte read, so the loop makes progress or
		// stops at end of stream.
		while ((bytesRead = src.read(buffer)) != -1) {
			if (bytesRead != 0) {
				dest.write(buffer, 0, bytesRead);
				totalBytesRead += bytesRead;
			} else {
				bytesRead = src.read();
				if (bytesRead >= 0) {
					dest.write(bytesRead);
					totalBytesRead++;
				} else
					break;
			}
		}
		dest.flush();
		return totalBytesRead;
	}

	/**
	 * Static and printing straight to standard output with a timestamp, so it works even from the
	 * constructor before init.
	 */
	public static void addTraceLine(String line) {
		System.out.println((new Date().toString() + ": " + line));
	}

	private void startApplication() {
		int instance = 0;
		process = null;

		String prefix =
			this.getDocumentBase().getProtocol()
				+ "://"
				+ this.getDocumentBase().getHost();
		int port = this.getDocumentBase().getPort();
		if (port > 0) {
			prefix += (":" + this.getDocumentBase().getPort());
		}

		addTraceLine("DocApplet.startApplication: Trying to get content from url=" + prefix + url);
		// getContent sets status and localFile; a null result skips launching and leaves its
		// status for the response.
		String tmpFileName = getContent(prefix + url);

		addTraceLine("DocApplet.startApplication: Trying to start, tmpFileName=" + tmpFileName);
		if (tmpFileName != null) {
			String lowerName = tmpFileName.toLowerCase(Locale.ENGLISH);
			// Executable and script types are downloaded but never launched; status keeps the
			// value getContent set, e.g. 10.
			if (lowerName.endsWith(".exe")
				|| lowerName.endsWith(".com")
				|| lowerName.endsWith(".reg")
				|| lowerName.endsWith(".bat")
				|| lowerName.endsWith(".cmd")
				|| lowerName.endsWith(".pif")
				|| lowerName.endsWith(".scr")
				|| lowerName.endsWith(".vbs")
				|| lowerName.endsWith(".vbe")
				|| lowerName.endsWith(".js")
				|| lowerName.endsWith(".jse")
				|| lowerName.endsWith(".wsf")
				|| lowerName.endsWith(".wsh")
				|| lowerName.endsWith(".hta")
				|| lowerName.endsWith(".msi")
				|| lowerName.endsWith(".cpl")) {
				return;
			}
			//If edit mode was requested, but there is no file extension, use open mode with content type.
			String filename = tmpFileName.substring(tmpFileName.lastIndexOf("\\") + 1);
			String extension = null;
			if (filename.indexOf(".") > 0) {
				extension = tmpFileName.substring(tmpFileName.lastIndexOf(".") + 1);
			}

			if (osName.equals(LINUX_OSNAME)) {
				try {
					// On Linux the extension is the text after the last dot following the first
					// "/", e.g. "/tmp/docservice/h/a.tar.gz" gives "gz"; the extension table is
					// tried first, then the content-type table, then a desktop opener.
					extension = tmpFileName.substring(tmpFileName.indexOf('/') + 1);
					if (extension.lastIndexOf('.') > -1)
						extension = extension.substring(extension.lastIndexOf('.') + 1);
					else
						extension = null;
					if (extension != null
						&& pExt.getProperty(extension) != null) {
						String[] cmd =
							{ pExt.getProperty(extension), tmpFileName };
						Runtime.getRuntime().exec(cmd);
					} else if (
						contentType != null && pCon.getProperty(contentType) != null) {
						String[] cmd =
							{ pCon.getProperty(contentType), tmpFileName };
						Runtime.getRuntime().exec(cmd);
					} else {
						/* Try to determine the desktop manager */
						String[] cmd = { "/bin/sh", "-c", "echo $DESKTOP_SESSION" };
						Process p = Runtime.getRuntime().exec(cmd);
						BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String session = reader.readLine();
						reader.close();
						// DESKTOP_SESSION "kde" selects kde-open, anything else gnome-open; these
						// processes are not kept in process and status is left unchanged.
						if (session != null && session.trim().equals("kde")) {
							Runtime.getRuntime().exec(
								new String[] { "kde-open", tmpFileName });
						} else {
							Runtime.getRuntime().exec(
								new String[] { "gnome-open", tmpFileName });
						}
					}
				} catch (IOException e1) {
					addTraceLine(
						"DocApplet.startApplication: Error starting" + e1.getMessage());
				}
			} else {
				if (extension == null && contentType != null)
				{
					addTraceLine("DocApplet.startApplication: Trying to start " + tmpFileName + " contentType= " + contentType);
					process =
						ApplicationStarter.startEx(tmpFileName, contentType);
					if (process != null) {
						instance = 33;
					}
				} else {
					addTraceLine("DocApplet.startApplication: Trying to start " + tmpFileName);

					// Without a verb, "edit" is tried first and "open" only when edit returns
					// below 32; if the reader is not loaded, instance stays 0 and the fallback
					// below runs.
					if (Win32RegistryValueReader.isLoaded())
					{
						/** Start the applicaton with the verb if given or edit, else OPEN */
						if (verb == null)
						{
							addTraceLine("DocApplet.startApplication: EDIT Mode...");
							instance = Win32RegistryValueReader.launchApplication(tmpFileName, "edit");
							if (instance < 32) 
							{
								addTraceLine("DocApplet.startApplication: OPEN Mode...");
								instance = Win32RegistryValueReader.launchApplication(tmpFileName, "open");
							}
						}
						else
						{
							addTraceLine("DocApplet.startApplication: Mode=" + verb);
							instance = Win32RegistryValueReader.launchApplication(tmpFileName, verb);
						}
					}
					else
						addTraceLine("DocApplet.startApplication: Win32RegistryValueReader wasn't loaded!");
				}
				// Results below 32 count as failure and fall back to the Windows "Open with"
				// dialog; startEx success sets 33 so it passes this check, and only a failed exec
				// sets status 31.
				if (instance < 32) {
					process = null;
					try {
						process =
							Runtime.getRuntime().exec(
								"rundll32 shell32.dll,OpenAs_RunDLL "
									+ tmpFileName);
					} catch (Exception e) {
						addTraceLine("DocApplet.startApplication: ShellExec failed!");
					}

					if (process == null) {
						addTraceLine("DocApplet.startApplication: Start application failed:" + instance + ";" + tmpFileName);
						this.status = "31"; // error in exectue method = 31
					}
				} else {
					this.getAppletContext().showStatus("Application started!");

				}
			// In launch-only mode the launch result overwrites status: 31 becomes 51 and anything
			// else 50.
			if ("LAUNCHONLY".equalsIgnoreCase(action))
			{
				if ("31".equals(this.status))
					this.status = "51";
				else
					this.status = "50";
			}
			}
		}
		else
		{
			addTraceLine("DocApplet.startApplication: Could not get content");
		}
	}

	/**
	 * Handles the popup menu: the chosen item's action command becomes the launch verb, then the
	 * launch and response run on the event thread; true marks the event as handled.
	 */
	public boolean action(Event e, Object arg) {
		if (e.target instanceof MenuItem) {
			MenuItem m = (MenuItem) e.target;
			verb = m.getActionCommand();
			startApplication();
			sendResponse(status + ":" + localFile);
			return true;
		}
		return false;
	}

	/**
	 * Every file name and local path passes through URICodec.Decode before use.
	 */
	private static String convertForeignEncodings(String str)  {
		return URICodec.Decode(str);		
	}

	/**
	 * Holds copies of the values taken at scheduling time; sendResponse still uses the outer
	 * applet's done flag.
	 */
	private class ShowMenuTask extends TimerTask
	{
		private Component 				parent   = null;
		private PopupMenu				popUp	 = null;
		private String	  				status 	 = null;
		private String	  				localFile= null;
		///////////////////////////////////////////////////////////////////////////////
		public ShowMenuTask(Component parent, PopupMenu menu, String status, String localFile)
		{
			this.parent		= parent;
			this.popUp 		= menu;
			this.status		= status;
			this.localFile	= localFile;
		}
		///////////////////////////////////////////////////////////////////////////////
		public void run()
		{
			if (parent!= null && popUp != null)
			{
				popUp.show(parent,0,0);
			}
			else
				sendResponse(status + ":" + localFile);
		}
	}
	
	/**
	 * The stream is closed even if loading fails; a missing file propagates as
	 * FileNotFoundException.
	 */
	private static void loadProperties(Properties props, File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Places the map at <temp>/docservice/docapplet.properties, loading it if present or creating
	 * the folder with a single mkdir and an empty file; also sets localWorkDir to the bare temp
	 * directory, to which getRepositoryDir later adds docservice.
	 */
	private void initPropertiesFile() {
		if (!osName.equals(LINUX_OSNAME))
			propertiesFile = Win32RegistryValueReader.getTempDirectory("");
		if (propertiesFile == null || propertiesFile.length() == 0)
			propertiesFile = System.getProperty("java.io.tmpdir");

		if (localWorkDir == null) {
			if (!osName.equals(LINUX_OSNAME))
				localWorkDir = Win32RegistryValueReader.getTempDirectory("");
			if (localWorkDir == null || localWorkDir.length() == 0)
				localWorkDir = System.getProperty("java.io.tmpdir");
		}
		if (propertiesFile.charAt(localWorkDir.length() - 1)
			== File.separatorChar) {
			propertiesFile += SERVICE_NAME;
		} else {
			propertiesFile += File.separator + SERVICE_NAME;
		}
		String workingAppletDir = propertiesFile;
		propertiesFile += File.separator;
		propertiesFile += SERVICE_PROPERTY_FILE;

		propertiesMap = new Properties();
		File propFile = new File(propertiesFile);
		if (propFile.exists()) {
			try {
				addTraceLine(
					"DocApplet.initPropertiesFile: Loading existing properties file ...");
				loadProperties(propertiesMap, propFile);
			} catch (IOException ex) {
				addTraceLine(
					"DocApplet.initPropertiesFile: Problems loading the existing properties file from "
						+ propFile);
				ex.printStackTrace();
			}
		} else {
			try {
				File workingDir = new File(workingAppletDir);
				if (!workingDir.exists()) {
					workingDir.mkdir();
					addTraceLine("DocApplet.initPropertiesFile: Created working directory "
						+ workingAppletDir);
				}
				propFile.createNewFile();
				addTraceLine(
					"DocApplet.initPropertiesFile: Created new properties file "
						+ propFile.toString());
			} catch (IOException ex) {
				addTraceLine(
					"DocApplet.initPropertiesFile: Problems creating new properties file "
						+ propFile.toString());
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Writes only when the file exists, rewriting the whole map with an empty comment header.
	 */
	private void savePropertiesFile() {
		File propFile = new File(propertiesFile);
		if (propFile.exists()) {
			try {
				FileOutputStream out = new FileOutputStream(propFile);
				try {
					propertiesMap.store(
						out,
						"");
				} finally {
					out.close();
				}
				addTraceLine(
					"DocApplet.savePropertiesFile: Saved properties file.");
			} catch (IOException ex) {
				addTraceLine(
					"DocApplet.savePropertiesFile: Problems storing the existing properties file to "
						+ propFile);
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Rebuilds the same unshortened key that getRepositoryDir stores, so both path computations
	 * must stay in step or entries are never removed.
	 */
	private void deleteFromPropertiesFile(URL url, String fileName) {
		if (localWorkDir == null) {
			if (!osName.equals(LINUX_OSNAME))
				localWorkDir = Win32RegistryValueReader.getTempDirectory("");
			if (localWorkDir == null || localWorkDir.length() == 0)
				localWorkDir = System.getProperty("java.io.tmpdir");

			if (localWorkDir == null)
				localWorkDir = SERVICE_NAME;
			else {
				if (localWorkDir.charAt(localWorkDir.length() - 1)
					== File.separatorChar) {
					localWorkDir += SERVICE_NAME;
				} else {
					localWorkDir += File.separator + SERVICE_NAME;
				}
			}
		}

		String urlPath = url.getPath();
		if (shortPath != null) {
			urlPath = shortPath;
		}
		int filepos = urlPath.lastIndexOf("/");
		String path = url.getHost() + urlPath.substring(0, filepos);

		String repositoryDir = localWorkDir + File.separator + path;
		String repFile = repositoryDir + File.separator + fileName;
		if (propertiesMap.containsKey(repFile)) {
			propertiesMap.remove(repFile);
			addTraceLine(
				"DocApplet.deleteFromPropertiesFile: Removed "
					+ repFile
					+ "\n\t ... from properties file.");
			savePropertiesFile();
		} else {
			addTraceLine(
				"DocApplet.deleteFromPropertiesFile: Found no key with "
					+ repFile);
		}
	}
	/**
	 * Blocks the caller, checking every 500 ms, until the worker thread ends; after a popup menu
	 * was shown the result is still empty until a menu item is chosen, and an interrupt is only
	 * printed while waiting goes on.
	 */
	public String getStatusString() {
		//Wait for the worker thread to end
		while(worker.isAlive()){
			try {
				Thread.sleep(500);
				addTraceLine("DocApplet.getStatusString: Waiting for worker thread. Sleeping for 0.5 sec.");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return statusString;
	}
}
