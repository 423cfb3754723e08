package com.torberel.wcm.environmenttest.ext.awt;

import com.torberel.wcm.environmenttest.base.env.IMutableTestEnvironment;
import com.torberel.wcm.environmenttest.base.util.QueryEnumeration;
import com.torberel.wcm.environmenttest.base.util.UserQuery;
import com.torberel.wcm.environmenttest.ext.applet.AppletEnvironment;
import com.torberel.wcm.environmenttest.ext.env.parser.EnvironmentParser;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Applet that loads a test environment description named by an applet parameter and runs it
 * through AwtTestRunner. It offers buttons to display the results in the browser or save them as a
 * zip.
 */
public class AwtTestApplet extends Applet
{
	private static final String PARAM_ENV_DESCRIPTION = "environment_description";
	private static final String PARAM_CONSTANTS_FILE = "constants_file";
	private static final String PARAM_DEFAULTS_FILE = "default_values";
	
	private static final String RESKEY_MISSING_PARAM = "xmsg_missing_param";
	private static final String RESKEY_ERROR_LOADING_ENV = "xmsg_error_loading_env";
	private static final String RESKEY_ENV_FILE_NOT_FOUND = "xmsg_env_file_not_found";
	private static final String RESKEY_BUTTON_DISPLAY_RESULT = "xbut_display_result";
	private static final String RESKEY_BUTTON_MAIL_RESULT = "xbut_mail_result";
	private static final String RESKEY_BUTTON_SAVE_RESULT = "xbut_save_result";
	private static final String RESKEY_BUTTON_OK = "xbut_ok";
	private static final String RESKEY_TITLE_ERROR = "xtit_error";
	private static final String RESKEY_TITLE_MAIL_RESULTS = "xtit_mail_results";
	private static final String RESKEY_TITLE_SAVE_RESULTS = "xtit_save_results";
	private static final String RESKEY_TITLE_RESULTS_SAVED = "xtit_results_saved";
	private static final String RESKEY_TITLE_CHOOSE_TMPDIR = "xtit_select_tmp_dir";
	private static final String RESKEY_TITLE_TESTS_FINISHED = "xtit_test_complete";
	private static final String RESKEY_MSG_NO_VALID_URL = "xmsg_no_valid_url";
	private static final String RESKEY_MSG_CANNOT_WRITE_PREV = "xmsg_cannot_write_results";
	private static final String RESKEY_MSG_CANNOT_WRITE_ZIP = "xmsg_cannot_write_zip";
	private static final String RESKEY_MSG_UTF8_NOT_SUPPORTED = "xmsg_utf8_not_supported";
	private static final String RESKEY_MSG_COULD_NOT_MAIL = "xmsg_cannot_send_res";
	private static final String RESKEY_MSG_CANNOT_WRITE_XML = "xmsg_cannot_write_xml";
	private static final String RESKEY_MSG_CANNOT_START_ZIP_ENTRY = "xmsg_cannot_start_zip";
	private static final String RESKEY_MSG_CANNOT_COPY_XSL = "xmsg_cannot_copy_xsl";
	private static final String RESKEY_MSG_CANNOT_READ_XSL = "xmsg_cannot_read_xsl";
	private static final String RESKEY_MSG_CANNOT_OPEN_XSL = "xmsg_cannot_open_xsl";
	private static final String RESKEY_MSG_CANNOT_CLOSE_XSL = "xmsg_cannot_close_xsl";
	private static final String RESKEY_MSG_CANNOT_CLOSE_ZIP = "xmsg_cannot_close_zip";
	private static final String RESKEY_MSG_MAIL_RESULTS = "xmsg_mail_results";
	private static final String RESKEY_MSG_RESULTS_SAVED = "xmsg_results_saved";
	private static final String RESKEY_MSG_CANNOT_DISPLAY_FILE = "xmsg_cannot_display_file";
	private static final String RESKEY_HREF_ENGLISH_RESULTS = "xlnk_english_results";
		
	private static ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.environmenttest.ext.awt.Res");
	
	private static FilenameFilter zipFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			// Locale.ENGLISH keeps the case-insensitive check independent of the default locale,
			// whose lowercasing rules can map letters differently.
			return name.toLowerCase(Locale.ENGLISH).endsWith(".zip");
		}
	};

	private AwtTestRunner runner;
	private Frame ownwerFrame;
	private String tmpDir;
	private Vector tmpFiles;
	
	protected IMutableTestEnvironment env;
	
	/**
	 * When the parameter is missing, the file is not found or parsing fails, the applet shows a
	 * label with the message instead of the test runner.
	 */
	public void init() 
	{
		super.init();
		
		this.env = null;
		this.tmpDir = null;
		
		// get the parameter containing the environment file
		boolean ok = true;
		String envDesc = getParameter(PARAM_ENV_DESCRIPTION);
		if (envDesc == null) {
			String msg = res.getString(RESKEY_MISSING_PARAM);
			msg = MessageFormat.format(msg, PARAM_ENV_DESCRIPTION);
			add(new Label(msg));
			ok = false;
		}
		
		if (ok) {
			// try to load the xml file
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(envDesc);
			if (in != null) {
				// create an AppletEnvironment
				IMutableTestEnvironment env = new AppletEnvironment(this);
				
				// create environment parser instance
				EnvironmentParser parser = new EnvironmentParser();
				parser.setErrorStream(System.err);
				
				// add the constants from the properties file pointed to by the CONSTANTS_FILE parameter
				addConstants(env);
				
				// start parsing the environment definition 
				boolean success = false;
				try {
					// parse environment description in xml file
					parser.addTests(in, env);
					success = true;
				} catch (IOException e) {
					String msg = res.getString(RESKEY_ERROR_LOADING_ENV);
					msg = MessageFormat.format(msg, envDesc);
					add(new Label(msg));
					success = false;
				} finally {
					try {
						in.close();
					} catch (IOException ex) {
						// ignore exception
					}
				}
				
				// update default values from the properties file pointed to by the DEFAULTS_FILE parameter
				updateDefaultValues(env);
				
				if (success) {
					runner = new AwtTestRunner(env);
					ownwerFrame = findParentFrame();
					runner.setOwnerFrame(ownwerFrame);
					
					// create and add the display result and save result buttons
					runner.addButton(createDisplayResultButton(), 1);
					runner.addButton(createSaveResultButton(), 2);
					
					setLayout(new BorderLayout());
					add(runner.getRootPanel(), BorderLayout.CENTER);
					
					// The field is set only on success. After any failure it stays null and the
					// applet shows only a message label.
					this.env = env;
				}
			} else {
				String msg = res.getString(RESKEY_ENV_FILE_NOT_FOUND);
				msg = MessageFormat.format(msg, envDesc);
				add(new Label(msg));
			}
		}
	}
	
	public void destroy()
	{
		cleanupTempDir();
		super.destroy();
	}
	
	/**
	 * Add constants to the environment object from a properties file. The name of 
	 * the file is a parameter whose value should be obtained using getParameter()
	 * @param env the environment to add the constants to
	 */
	private void addConstants(IMutableTestEnvironment env) {
		String constFile = getParameter(PARAM_CONSTANTS_FILE);
		if (constFile != null) {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(constFile);
			if (in != null) {
				try {
					Properties p = new Properties();
					p.load(in);
					
					Enumeration en = p.keys();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						String value = p.getProperty(key);
						env.addConstant(key, value);
					}
				} catch (IOException e) {
					e.printStackTrace(System.err);
				} finally {
					try {
						in.close();
					} catch (IOException ex) {
						// ignore
					}
				}
			}
		}
	}
	
	/**
	 * Update the values of the string type user queries of the environment, first
	 * from a properties file whose name is a parameter obtained using getParameter(),
	 * then from applet parameters named like the query keys.
	 * @param env the environment whose user queries are updated
	 */
	private void updateDefaultValues(IMutableTestEnvironment env) {
		String defFile = getParameter(PARAM_DEFAULTS_FILE);
		if (defFile != null) {
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(defFile);
			if (in != null) {
				try {
					Properties p = new Properties();
					p.load(in);
					
					QueryEnumeration en = env.getUserQueries();
					while (en.hasMoreElements()) {
						UserQuery q = en.nextQuery();
						// Only queries of type 0 take values here; all others keep their values.
						if (q.getType() == UserQuery.TYPE_STRING) {
							if (p.containsKey(q.getKey())) {
								String value = p.getProperty(q.getKey());
								q.setStringValue(value);
							}
						}
					}					
				} catch (IOException e) {
					e.printStackTrace(System.err);
				} finally {
					try {
						in.close();
					} catch (IOException ex) {
						// ignore
					}
				}
			}
		}
		
		// the above parameters where only for a single property file
		// from now on we allow parameters for all string type query parameters

		QueryEnumeration en = env.getUserQueries();
		while (en.hasMoreElements()) {
			UserQuery q = en.nextQuery();
			if (q.getType() == UserQuery.TYPE_STRING) {
				// Applet parameters are applied after the defaults file, so a parameter named like
				// a query key overrides the value from that file.
				if (getParameter(q.getKey())!= null) {
					String value = getParameter(q.getKey());
					q.setStringValue(value);
				}
			}
		}
	}

	private Frame findParentFrame() 
	{
		// Walks up the container chain. It returns null when no Frame is found, and dialogs then
		// get a null owner.
		Container c = this;
		while (c != null) {
			if (c instanceof Frame)
				break;
			c = c.getParent();
		}
		return (Frame) c;
	}

	/**
	 * Writes the results as UTF-8 XML to fileName. Returns fileName on success, or null after
	 * showing an error.
	 */
	private String saveResults(String fileName, boolean localized, Vector links) 
	{
		// errorMsg keeps the last failure. All steps still run so the streams get closed, and a
		// single dialog reports it.
		String errorMsg = null;
		String xml = runner.getResultsAsXml(localized, links);
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
		} catch (IOException ex) {
			errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_PREV);
		}
		
		if (out != null) {
			OutputStreamWriter w = null;
			try {
				w = new OutputStreamWriter(out, "UTF-8");
				try {
					w.write(xml);
				} catch (IOException ex) {
					errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_PREV);
				} finally {
					try {
						w.close();
					} catch (IOException ex) {
						errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_PREV);
					}
				}
			} catch (UnsupportedEncodingException ex) {
				errorMsg = res.getString(RESKEY_MSG_UTF8_NOT_SUPPORTED);
			} finally {
				try {
					// Closing the writer above also closes out. This close covers the case where
					// the writer could not be created.
					out.close();
				} catch (IOException ex) {
					errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_PREV);
				}
			}
		}
		
		if (errorMsg != null) {
			// error occured, bomb out
			showErrorMessage(errorMsg);
			return null;
		} else {
			// remember the file to delete it when the applet is destroyed
			if (tmpFiles == null)
				tmpFiles = new Vector();
			// Only successfully written files are registered. They are deleted in destroy through
			// cleanupTempDir.
			tmpFiles.addElement(fileName);
			
			return fileName;
		}
	}
	
	/**
	 * Writes result.xml, result_localized.xml and a copy of result.xsl from the codebase into f.
	 * Returns the absolute path, or null after showing an error.
	 */
	private String zipResults(File f) 
	{
		String errorMsg = null;
		
		String codebase = getCodeBase().toExternalForm();
		
		String fileName = f.getAbsolutePath();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
		} catch (IOException ex) {
			// could not open file for writing
			errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_ZIP);
			errorMsg = MessageFormat.format(errorMsg, fileName);
		}
		
		if (errorMsg == null) {
			// file created, now create zip
			ZipOutputStream zip = new ZipOutputStream(out);
			try {
				OutputStreamWriter w = null;
				try {
					w = new OutputStreamWriter(zip, "UTF-8");
					
					// create first zip entry -> the english xml file
					ZipEntry entry = new ZipEntry("result.xml");
					try {
						zip.putNextEntry(entry);
						// links holds pairs of href and link text, so each XML file in the archive
						// links to the other one.
						Vector links = new Vector();
						links.addElement("result_localized.xml");
						links.addElement("Display Localized Results");
						String xml = runner.getResultsAsXml(false, links);
						try {
							w.write(xml);
							// Flush before closeEntry. The writer buffers characters, so without
							// this the XML could be written into whichever entry is opened next.
							w.flush();
						} catch (IOException ex) {
							errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_XML);
						} finally {
							zip.closeEntry();
						}
						
						// create second zip entry -> the localized xml file
						entry = new ZipEntry("result_localized.xml");
						try {
							zip.putNextEntry(entry);
							links.removeAllElements();
							links.addElement("result.xml");
							links.addElement(res.getString(RESKEY_HREF_ENGLISH_RESULTS));
							xml = runner.getResultsAsXml(true, links);
							try {
								w.write(xml);
								// Same flush as for result.xml, so the localized XML ends up
								// inside its own entry before that entry is closed.
								w.flush();
							} catch (IOException ex) {
								errorMsg = res.getString(RESKEY_MSG_CANNOT_WRITE_XML);
							} finally {
								zip.closeEntry();
							}
							
							// create third zip entry -> copy of result.xsl
							if (!codebase.endsWith("/") && !codebase.endsWith("\\"))
								codebase += '/';
							String xslFileName = codebase + "result.xsl";
							URL xslUrl = null;
							try {
								xslUrl = new URL(xslFileName);
								
								InputStream xslIn = null;
								try {
									xslIn = xslUrl.openStream();
									
									try {																		
										entry = new ZipEntry("result.xsl");
										zip.putNextEntry(entry);
										try {
											// The XSL bytes go straight to the zip stream,
											// bypassing the writer. This is only correct because
											// the writer was flushed before.
											copyStream(xslIn, zip);
										} catch (IOException e) {
											errorMsg = res.getString(RESKEY_MSG_CANNOT_COPY_XSL);
										} finally {
											zip.closeEntry();
										}
									} catch (IOException e) {
										// exception creating result.xsl zip entry
										errorMsg = res.getString(RESKEY_MSG_CANNOT_START_ZIP_ENTRY);
										errorMsg = MessageFormat.format(errorMsg, "result.xsl");
									} finally {
										try {
											xslIn.close();
										} catch (IOException ex) {
											// exception closing xsl input stream
											errorMsg = res.getString(RESKEY_MSG_CANNOT_CLOSE_XSL);
										}
									}
								} catch (IOException e) {
									// exception opening xsl input stream
									errorMsg = res.getString(RESKEY_MSG_CANNOT_READ_XSL);
								}								 
							} catch (MalformedURLException e) {					
								// exception accessing result.xsl
								errorMsg = res.getString(RESKEY_MSG_CANNOT_OPEN_XSL);							
							}							
						} catch (IOException e) {
							// exception creating result_localized.xml zip entry
							errorMsg = res.getString(RESKEY_MSG_CANNOT_START_ZIP_ENTRY);
							errorMsg = MessageFormat.format(errorMsg, "result_localized.xml");
						}
					} catch (IOException e) {
						// exception creating result.xml zip entry
						errorMsg = res.getString(RESKEY_MSG_CANNOT_START_ZIP_ENTRY);
						errorMsg = MessageFormat.format(errorMsg, "result.xml");
					}
				} catch (UnsupportedEncodingException ex) {
					errorMsg = res.getString(RESKEY_MSG_UTF8_NOT_SUPPORTED);
				}
			} finally {
				try {
					zip.close();
				} catch (IOException ex) {
					String msg = res.getString(RESKEY_MSG_CANNOT_CLOSE_ZIP);
					showErrorMessage(msg);
				}
			}
		}
		
		// errorMsg holds only the last of several failures, because later entries are still
		// attempted after an earlier one failed.
		if (errorMsg != null) {
			// error occured, bomb out
			showErrorMessage(errorMsg);
			return null;
		} else {
			return fileName;
		}
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[2048];
		int r;
		// read returns -1 only at end of stream; a read of 0 bytes keeps the loop going.
		while ((r = in.read(buffer)) >= 0) {
			out.write(buffer, 0, r);
		}
	}
	
	private Button createDisplayResultButton()
	{
		Button b = new Button(res.getString(RESKEY_BUTTON_DISPLAY_RESULT));
		b.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String tmpDir = getTmpDir();
					if (tmpDir != null) {
						// Same href and text pairs as in the zip: the localized file links to
						// __result.xml and the English one back, both in tmpDir next to the copied
						// result.xsl.
						Vector links = new Vector();
						links.addElement("__result.xml");
						links.addElement(res.getString(RESKEY_HREF_ENGLISH_RESULTS));
						
						String fileName = saveResults(tmpDir + "__result_localized.xml", true, links);
						
						
						links.removeAllElements();
						links.addElement("__result_localized.xml");
						links.addElement("Display Localized Results");						
						
						String fileName_nl = saveResults(tmpDir + "__result.xml", false, links);
						
						// The browser is opened only when both files were written, showing the
						// localized file in the window named "__result".
						if ((fileName != null) && (fileName_nl != null)) {
							try {
								URL url = createFileUrl(fileName);
								getAppletContext().showDocument(url, "__result");
							} catch (MalformedURLException ex) {
								String msg = res.getString(RESKEY_MSG_CANNOT_DISPLAY_FILE);
								msg = MessageFormat.format(msg, fileName);
								showErrorMessage(msg);
							}
						}
					}
				}
			}
		);		
		return b;
	}
	
	private Button createSaveResultButton()
	{
		Button b = new Button(res.getString(RESKEY_BUTTON_SAVE_RESULT));
		b.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FileDialog dlg = new FileDialog(ownwerFrame, res.getString(RESKEY_TITLE_SAVE_RESULTS), FileDialog.SAVE);
					dlg.setFilenameFilter(zipFilter);
					dlg.show();
					String fileName = dlg.getFile();
					if (fileName != null) {
						fileName = dlg.getDirectory() + (dlg.getDirectory().endsWith(File.separator) ? "" : File.separator) + fileName;
						// The filter only affects what the dialog lists, so the suffix is added
						// here when the typed name lacks it.
						if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
							fileName += ".zip";
						}
						File f = new File(fileName);
						
						fileName = zipResults(f);
						
						if (fileName != null) {
							String msg = res.getString(RESKEY_MSG_RESULTS_SAVED);
							msg = MessageFormat.format(msg, fileName);
							showMessage(res.getString(RESKEY_TITLE_RESULTS_SAVED), msg);
						}
					}
				}
			}
		);		
		return b;
	}
	
	private String prepareUrl(String url)
	{
		if (url.startsWith("file://")) {
			url = url.substring("file://".length());
		}
		if (url.startsWith("file:/")) {
			url = url.substring("file:/".length());
		}
		StringBuffer sb = new StringBuffer();
		int idx;
		// Each %-escape is replaced by the char whose code is the following digits read as hex, so
		// "a%20b" becomes "a b". A % with no digit after it is kept as is.
		while ((idx = url.indexOf('%')) >= 0) {
			sb.append(url.substring(0, idx));
			int endidx = idx+1;
			while (endidx < url.length() && Character.isDigit(url.charAt(endidx)))
				endidx++;
			
			String number = url.substring(idx+1, endidx);
			if ("".equals(number)) {
				sb.append("%");
			} else {
				int i = Integer.parseInt(number, 16);
				char ch = (char) i;
				sb.append(ch);
			}
			url = url.substring(endidx);
		}
		url = sb.toString() + url;
		return url;
	}
	
	private void showErrorMessage(String msg)
	{
		showErrorMessage(new String[] { msg });
	}
	
	private void showErrorMessage(String[] msg)
	{
		showMessage(res.getString(RESKEY_TITLE_ERROR), msg);
	}
	
	private void showMessage(String title, String msg)
	{
		showMessage(title, new String[] { msg } );
	}
	
	private void showMessage(String title, String[] msg)
	{
		final Dialog dlg = new Dialog(ownwerFrame);
		dlg.setModal(true);
		dlg.setTitle(title);
		
		Panel p = new Panel();
		// Zero rows with one column gives one row per label, however many there are.
		p.setLayout(new GridLayout(0, 1));
		for (int i = 0; i < msg.length; i++) {
			// Messages over 80 characters are split at newlines or whitespace into labels of at
			// most 80 characters, one per grid row.
			if (msg[i].length() > 80) {
				LineSplitter split = new LineSplitter(msg[i], 80);
				while (split.hasMoreLines()) {
					String line = split.nextLine();
					Label l = new Label(line);
					p.add(l);	
				}
			} else {
				Label l = new Label(msg[i]);
				p.add(l);
			}
		}
		
		dlg.setLayout(new BorderLayout());
		dlg.add(p);		
		
		p = new Panel();
		Button ok = new Button(res.getString(RESKEY_BUTTON_OK));
		ok.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dlg.dispose();
				}
			}
		);
		p.add(ok);
		dlg.add(p, BorderLayout.SOUTH);
		
		dlg.pack();
		// center in screen
		Dimension scr = dlg.getToolkit().getScreenSize();
		dlg.setLocation(
			(scr.width - dlg.getSize().width) / 2,
			(scr.height - dlg.getSize().height) / 2
		);
		
		dlg.setResizable(false);
		// The dialog is modal, so show blocks until OK disposes it.
		dlg.show();
	}
		
	/**
	 * Returns the temp directory ending in a separator, with result.xsl copied into it. Returns
	 * null when no directory is chosen or the copy fails.
	 */
	private String getTmpDir()
	{
		// The directory is looked up once and cached for later calls.
		if (tmpDir == null) {
			tmpDir = System.getProperty("java.io.tmpdir");
			if (tmpDir == null) {
				// no temp dir property -> let the user select a directory
				FileDialog dlg = new FileDialog(ownwerFrame, res.getString(RESKEY_TITLE_CHOOSE_TMPDIR), FileDialog.LOAD);
				dlg.setFile("_");				
				dlg.show();
				// If no directory comes back, tmpDir stays null and the next call asks again.
				tmpDir = dlg.getDirectory();
			}			
		}
		if (tmpDir != null) {
			// make sure that the directory ends with a separator
			if (!tmpDir.endsWith("/") && !tmpDir.endsWith("\\")) {
				tmpDir += File.separator;
			}	
			
			// copy result.xsl to temp dir
			File dst = new File(tmpDir + "result.xsl");
			// result.xsl is copied only if absent. An existing copy is reused and is not
			// registered for deletion.
			if (!dst.exists()) {
				// copy result.xsl if neccessary			
				String codebase = getCodeBase().toExternalForm();
				if (!codebase.endsWith("/") && !codebase.endsWith("\\"))
					codebase += '/';
				String xslFileName = codebase + "result.xsl";
				URL xslUrl = null;			
				
				boolean ok = true;
				try {
					xslUrl = new URL(xslFileName);
					
					InputStream xslIn = null;
					xslIn = xslUrl.openStream();
					try {
						FileOutputStream os = new FileOutputStream(dst);
						try {
							copyStream(xslIn, os);
							os.flush();
						} finally {
							try {
								os.close();
							} catch (IOException e) {
								String msg = res.getString(RESKEY_MSG_CANNOT_COPY_XSL);
								showErrorMessage(msg);
								ok = false;
							}
						}
					} finally {
						try {
							xslIn.close();
						} catch (IOException e) {
							// ok makes sure only the first failure shows a dialog. The catch below
							// also covers URL, open and copy errors.
							if (ok) {
								ok = false;
								String msg = res.getString(RESKEY_MSG_CANNOT_COPY_XSL);
								showErrorMessage(msg);
							}
						}
					}
				} catch (Exception e) {
					if (ok) {
						ok = false;
						String msg = res.getString(RESKEY_MSG_CANNOT_COPY_XSL);
						showErrorMessage(msg);
					}
				}				
				
				// On failure null is returned but tmpDir stays cached, so the next call retries
				// the copy.
				if (!ok) {
					dst.delete();
					return null;
				}

				if (tmpFiles == null)
					tmpFiles = new Vector();
				tmpFiles.addElement(tmpDir + "result.xsl");
			}
		}
		return tmpDir;
	}

	private URL createFileUrl(String fileName) throws MalformedURLException
	{
		// On Windows "C:\tmp\a.xml" becomes "/C:/tmp/a.xml" and the URL file:/C:/tmp/a.xml.
		if (File.separatorChar != '/')
			fileName = fileName.replace(File.separatorChar, '/');
		if (!fileName.startsWith("/"))
			fileName = "/" + fileName;
		return new URL("file", "", fileName);
	}
	
	private void cleanupTempDir()
	{
		if (tmpFiles != null && !tmpFiles.isEmpty()) {
			Enumeration en = tmpFiles.elements();
			while (en.hasMoreElements()) {
				String fileName = (String) en.nextElement();
				File f = new File(fileName);
				if (f.exists()) {
					// A failed delete is ignored and the file remains.
					f.delete();
				}
			}
		}
	}
	
	/**
	 *	The LineSplitter Class splits a given string in several segments
	 *  all with a given maximum length. If a newline character is encountered
	 * the line is ended at this point.
	 * @see AwtTestApplet#showMessage(String, String[])
	 */
	private static class LineSplitter implements Enumeration
	{
		/** the string that needs to be split */
		private String remaining;
		/** the maximum length of a segment */
		private int max;
		
		/**
		 * Create a new LineSplitter instance from a string with a maximum
		 * segment length.
		 * @param str the string to split
		 * @param max the maximum length of a segment 
		 */
		LineSplitter(String str, int max)
		{
			this.remaining = str;
			this.max = max;
		}
		
		/**
		 * Get the next segment of the string
		 * @return next segment, <code>null</code> if there are no more segments
		 */
		
		public Object nextElement()
		{
			if (remaining == null || "".equals(remaining))
				return null;
			
			String ret;
			int newlineIdx = remaining.indexOf('\n');
			// A newline within the first max characters ends the segment there. The newline is
			// consumed and whitespace right before it is trimmed.
			if (newlineIdx >= 0 && newlineIdx <= max) {
				// newline before max characters -> return substring up to newline
				// and remove trailing whitespaces before newline
				int lastIdx = newlineIdx; 
				while (lastIdx > 0 && Character.isWhitespace(remaining.charAt(lastIdx - 1)))
					lastIdx--;
				ret = remaining.substring(0, lastIdx);
				remaining = remaining.substring(newlineIdx + 1);
			} else if (remaining.length() <= max) {
				// last segment
				ret = remaining;
				remaining = null;
			} else {
				// start from max char 
				int idx = max;
				// charAt(max) is in range because this branch runs only when remaining is longer
				// than max. Walk back to the last whitespace at or before max: for "hello world
				// foo" with max 8 it stops at index 5, returns "hello" and keeps "world foo".
				while (idx >= 0 && !Character.isWhitespace(remaining.charAt(idx)))
					idx--;
				// No whitespace within the first max+1 characters, so the word is cut hard after
				// max characters.
				if (idx < 0) {
					// whole string is one big word (too long to split at 
					// whitespace) => split it after 'max' characters
					ret = remaining.substring(0, max);
					remaining = remaining.substring(max);
				} else {
					// whitespace found, calculate lastIndex (index of last
					// non-whitespace).
					int lastIdx = idx; idx++;
					while (lastIdx > 0 && Character.isWhitespace(remaining.charAt(lastIdx - 1)))
						lastIdx--;
					// Only whitespace precedes the break point, so it is dropped and the next
					// segment is computed from the rest instead of returning an empty line.
					if (lastIdx == 0) {
						// all whitespace -> skip second whitespace character etc.
						remaining = remaining.substring(idx);
						return nextElement();
					}
					ret = remaining.substring(0, lastIdx);
					remaining = remaining.substring(idx);
				}
			}
			return ret;
		}
		
		/**
		 * Check if there are more segments of the string
		 * @return <code>true</code> if there are more segments,
		 *         <code>false</code> otherwise
		 */
		public boolean hasMoreElements()
		{
			return hasMoreLines();
		}
		
		/**
		 * Get the next line (segment) of text.
		 * (synonymous to nextElement())
		 * @return the next segment of the string
		 */
		public String nextLine()
		{ 
			return (String) nextElement(); 
		}
				
		/**
		 * Check if there are more segments.
		 * (synonymous to hasMoreElements())
		 * @return <code>true</code> if there are more segments,
		 *         <code>false</code> otherwise
		 */
		public boolean hasMoreLines()
		{
			// Both null, set after the last segment, and an empty rest count as finished.
			return remaining != null && !"".equals(remaining);
		}
	}	
}
