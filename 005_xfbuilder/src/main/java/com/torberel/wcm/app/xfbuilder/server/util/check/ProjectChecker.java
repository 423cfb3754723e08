package com.torberel.wcm.app.xfbuilder.server.util.check;

import com.torberel.wcm.app.xfbuilder.server.util.WCMResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.util.regex.Pattern;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class to check a project
 */
public class ProjectChecker {

	// the resource keys
	private static final String RESKEY_LANGUAGE_DEPENDENT_RESFILE = "xmsg_language_dep_resfile";
	private static final String RESKEY_PROJECT_FILE_READONLY = "xmsg_prj_file_readonly";
	private static final String RESKEY_UNKNOWN_FILE = "xmsg_unknown_file";
	
	// the resource bundle
	private ResourceBundle res = null;
	
	
	/**
	 * constructor with the locale
	 */
	public ProjectChecker(Locale loc) {
		
		// get the right resource
		res = ResourceBundle.getBundle(
			"com.torberel.wcm.app.xfbuilder.server.util.check.Res", loc);
		
	}
	
	
	/**
	 * check a project
	 * 
	 * @param docResHandler the doc resource handler
	 * @param prjId the project id
	 * @return the report object containing the information
	 */
	public CheckReport check(WCMResourceHandler docResHandler, String prjId) 
			throws XFResourceException {
		
		// the report
		CheckReport report = new CheckReport(); 
		
		// get the tree contents
		List details = docResHandler.getProjectDetails(prjId);
		
		// With no details, no check runs and the report stays ok.
		if (details != null) {
			
			// check the language dependent resource files
			checkLanguageDependentResourceFiles(
				report, details, prjId);
			
			// check project files for readonly
			checkReadOnlyProjectFiles(
				report, docResHandler, details, prjId);
			
			// check for unknown files
			checkForUnknownFiles(report, details, prjId);
			
		}
		
		// Entries appear in check order: language files first, then read-only warnings, then
		// unknown files.
		return report;
	}
	
	
	/**
	 * check for language dependent resource files
	 * 
	 * @param report the report
	 * @param details the project details
	 * @param prjId the project id
	 */
	private void checkLanguageDependentResourceFiles(
			CheckReport report, 
			List details, 
			String prjId) {

		
		// create pattern0
		Pattern p0 = Pattern.compile("^" + prjId + "_[A-Za-z]+\\.xml$");
		
		// create pattern1
		Pattern p1 = Pattern.compile("^" + prjId + "__[A-Za-z]+\\.xml$");

		// get the file list
		Iterator it = details.iterator();
		// prjId goes into the patterns as it stands, so regex characters in it act as syntax. For
		// "demo", "demo_en.xml" matches p0 and "demo__en.xml" matches p1, but "demo_en1.xml"
		// matches neither.
		while (it.hasNext()) {
			// The cast assumes details holds only Strings; any other element throws
			// ClassCastException.
			String name = (String)it.next();
			
			if (p0.matcher(name).matches()) {
			
				// add the info
				String text = res.getString(RESKEY_LANGUAGE_DEPENDENT_RESFILE);
				// MessageFormat puts name into {0}; single quotes in the bundle text act as
				// quoting.
				text = MessageFormat.format(text, name);
				report.addInfo(text);
				
			} else if (p1.matcher(name).matches()) {

				// add the info
				String text = res.getString(RESKEY_LANGUAGE_DEPENDENT_RESFILE);
				text = MessageFormat.format(text, name);
				report.addInfo(text);
				
			} 
		}
	}
	
	
	/**
	 * check for project files which are readonly
	 * 
	 * @param report the report
	 * @param docResHandler the doc resource handler
	 * @param details the project details
	 * @param prjId the project id
	 */
	private void checkReadOnlyProjectFiles(
			CheckReport report, 
			WCMResourceHandler docResHandler, 
			List details, 
			String prjId) 
			throws XFResourceException {
		
		// create pattern
		Pattern p = Pattern.compile(getProjectFilePattern(prjId));

		// get the file list
		Iterator it = details.iterator();
		// Only names matching a project file pattern are looked up, as prjId + "/" + name, e.g.
		// "demo/demo.xml". An XFResourceException from the lookup ends the whole check.
		while (it.hasNext()) {
			String name = (String)it.next();
			
			// check with pattern
			if (p.matcher(name).matches()) {
				
				// check if readonly
				if (docResHandler.isResourceReadOnly(prjId + "/" + name)) {
					
					// add the info
					String text = res.getString(RESKEY_PROJECT_FILE_READONLY);
					text = MessageFormat.format(text, name);
					// Read-only project files are the only warnings this checker adds; all other
					// findings are infos.
					report.addWarning(text);
					
				}
			}
		}
	}

	
	/**
	 * check for unknown files
	 * 
	 * @param report the report
	 * @param details the project details
	 * @param prjId the project id
	 */
	private void checkForUnknownFiles(
			CheckReport report, 
			List details, 
			String prjId) {

		// create pattern
		Pattern p = Pattern.compile(
			getProjectFilePattern(prjId) + "|" +
			"(^tmp$)|" +
			"(^" + prjId + "_[A-Za-z]+\\.xml$)|" +
			"(^" + prjId + "__[A-Za-z]+\\.xml$)|" +
			"(^" + prjId + "_[A-Za-z]+\\.properties$)|" +
			"(^" + prjId + "\\.properties$)");
			
		// get the file list
		Iterator it = details.iterator();
		// Names matching none of the alternatives are reported, e.g. "readme.txt". The pattern
		// accepts project files, "tmp", language resource files and properties files.
		while (it.hasNext()) {
			String name = (String)it.next();
			
			// check with pattern
			if (! p.matcher(name).matches()) {
				
				// add the info
				String text = res.getString(RESKEY_UNKNOWN_FILE);
				text = MessageFormat.format(text, name);
				report.addInfo(text);
			}
		}
	}
	
	
	/**
	 * Get the project file NAME pattern
	 * 
	 * @param prjId the project id
	 * @return the pattern as pure string
	 */
	private String getProjectFilePattern(String prjId) {

		// the pattern
		String patternStr = new StringBuilder()
			.append("(^").append(prjId).append("\\.pref$)|")
			.append("(^").append(prjId).append("_[A-Za-z]+\\.pref$)|")
			.append("(^").append(prjId).append("\\.xml$)|")
			.append("(^").append(prjId).append("-GUIModel.+\\.xml$)|")
			.append("(^").append(prjId).append("-ProjectSettings\\.xml$)|")
			.append("(^").append(prjId).append("-Properties\\.xml$)|")
			.append("(^").append(prjId).append("-Schema\\.xml$)|")
			.append("(^").append(prjId).append("-template\\.xml$)|")
			.append("(^").append(prjId).append("-testdata\\.xml$)|")
			.append("(^").append(prjId).append("-WizardSettings\\.xml$)|")
			.append("(^").append(prjId).append("list-head\\.xml$)|")
			.append("(^").append(prjId).append(".+\\.xsl$)")
			.toString();
		
		// The alternatives are not wrapped in an outer group, so callers can append more with "|".
		// "-GUIModel.+" and ".+\.xsl" need at least one character there, e.g. "demo-GUIModel1.xml"
		// or "demoMain.xsl".
		return patternStr;
	}
}
