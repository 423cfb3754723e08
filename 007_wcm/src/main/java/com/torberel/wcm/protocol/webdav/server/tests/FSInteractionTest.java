/*
 * Drives a numbered sequence of WebDAV interaction checks in which files and folders are created,
 * changed, moved and deleted directly in the server's backing file system, and the server's HTTP
 * view of them is then verified. Each instance runs the one case chosen by its number in runTest.
 * Case 0 checks setup, the last index deletes the test collection, and the cases in between rely
 * on files and static state (etags, the internal-link flag) left by earlier cases, so they must
 * run in ascending order. discoverFileSystemRepository reads the repository's configuration
 * properties over WebDAV and builds an FSBasedRepository holding every local File path the cases
 * touch. Static helpers expose that discovery and some content-store housekeeping to other test
 * classes.
 */
package com.torberel.wcm.protocol.webdav.server.tests;

import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DavStatus;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.repository.util.FileUtils;
import com.torberel.wcm.util.http.IResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.List;

import org.w3c.dom.Element;

public class FSInteractionTest extends TestMember
{

	/**
	 * One entry per case index; its length fixes NrOfTests. A new case needs an entry placed
	 * before the cleanup entry, which must stay last because the default branch of runTest handles
	 * it. The two unused entries keep the later case numbers stable.
	 */
	private static final String desc[] = {
		"00 FSI (setup)",
		"01 FSI create initial test coll, check using HEAD",
		"02 FSI create file, check presence, sap:owner and dav:getlastmodified",
		"03 FSI create file, check presence after lookup on parent coll, check sap:owner and dav:getlastmodified",
		"04 FSI create file, check presence after GET then PROPFIND lookup on parent coll",

		"05 FSI update file through fs, check using HEAD",
		"06 FSI update file through HTTP, check DAV:lastmodifiedby",

		"07 FSI create collection, check presence and owner",
		"08 FSI create collection, update through PROPFIND on parent coll, check presence and owner",

		"09 FSI PROPPATCH displayname, touch file, check metadata kept",

		"10 FSI create VCR, touch file, compare base revision and VCR",

		"11 FSI create file, HEAD, rename file to upper case, change content, HEAD, check existence and content length",

		"12 FSI create VCC, delete non-VCR child, HEAD, check that VCC is checked out.",

		"13 FSI create file with leading blank, check with HEAD",

		"14 FSI create collection, modify child resource, set collection enhanced, modify child resource, set collection unenhanced",

		"15 FSI create file, GET, modify file, GET",

		"16 FSI create file, HEAD, set dead prop, modify file, check dead prop",

		"17 FSI create file, HEAD, delete file, HEAD",

		"18 FSI create file, HEAD, set dead prop, move file away, HEAD, move file back, check dead prop",

		"19 FSI create file, GET, delete file, create folder with same name, GET",

		"20 FSI create folder, GET, delete folder, create file with same name, GET",

		"21 FSI create folder a, create subfolder b, create resource c, GET on a, check PROPFIND on b",

		"22 FSI create file, HEAD, set dead prop, move file away, HEAD, create new res with same uri, check dead prop",

		"23 FSI unused (rel-backup)",
		"24 FSI unused (rel-backup)",

		"25 FSI create hierarchy, sync root, sync leaf, check intermediate",

		"26 FSI create collection with kids, HEAD, delete collection, HEAD",
		
		"27 FSI create link, place file at same location into FS",
		
		"28 FSI create link, place folder at same location into FS",

		"   FSI (cleanup)",
	};

	/**
	 * Entries 00 to 28 are 29 cases plus the cleanup entry, so NrOfTests is 30 and index 29
	 * reaches the default (cleanup) branch of the switch.
	 */
	public static final int NrOfTests=desc.length;

	/**
	 * Namespace of the configuration properties that discoverFileSystemRepository reads from the
	 * repository resource.
	 */
	public static final String NS_CRT="http://torberel.com/xmlns/cm/crt";

	/**
	 * Cases 2, 3, 7 and 8 require this property to be absent on resources created only on disk;
	 * case 6 compares it with the user id after a PUT.
	 */
	public static final Name PN_modifiedby = new Name("http://torberel.com/xmlns/cm", "modifiedby");

	/**
	 * Configuration properties read from the repository resource: the manager class, the local
	 * root folder, the persistence mode (prefixed with "cm" to form the mode string), the version
	 * root, and the flag that switches off automatic synchronization.
	 */
	public static final Name PN_CRT_cfgClass = new Name(NS_CRT, "config-class");
	public static final Name PN_CRT_cfgLocalRoot = new Name(NS_CRT, "config-localroot");
	public static final Name PN_CRT_cfgPersistenceMode = new Name(NS_CRT, "config-persistence.mode");
	public static final Name PN_CRT_cfgVersionRoot = new Name(NS_CRT, "config-versioning.localroot");
	public static final Name PN_CRT_cfgNoSync = new Name(NS_CRT, "config-fsnosync");

	/**
	 * Shared by all instances. runTest fills it once under the class lock and the cleanup case
	 * resets it to null. The static helpers use it when it is set and otherwise run a fresh
	 * discovery.
	 */
	private static FSBasedRepository FS;

	/**
	 * These manager class names are matched exactly against the config-class text; any other class
	 * makes discovery return null.
	 */
	private static final String REP_CLASS_CM =
		"com.torberel.wcm.repository.manager.cm.CmRepositoryManager";
	private static final String REP_CLASS_SFS =
		"com.torberel.wcm.repository.manager.sfs.FSRepositoryManager";

	/**
	 * nr selects both the description shown for the test and the branch taken in runTest's switch.
	 */
	public FSInteractionTest(Integer nr) {
		super(nr, desc[nr.intValue()]);
	}

	/**
	 * Etags carried from one case to a later one. Case 2 stores etag1 for the empty file, and case
	 * 5 requires the etag after an external write to differ from it. Cases 3 and 5 both write
	 * etag2, and etag2 is never compared later.
	 */
	private static String etag1,etag2;

	/**
	 * Builds a throwaway instance numbered 0, prepares it through FSTestSuite.init and runs
	 * discovery on it. The result is not stored in FS, so while FS is null every helper call
	 * repeats the discovery requests. Locking on the class keeps concurrent helper calls from
	 * interleaving.
	 */
	private synchronized static FSBasedRepository initFS() throws Exception {
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		return t.discoverFileSystemRepository();
	}

	/**
	 * Like the helpers below, uses FS when runTest has already set it and otherwise discovers a
	 * repository itself. Returns false when no file-system-backed repository is found, and
	 * otherwise returns keepsCollections.
	 */
	public static boolean hasCollectionsInFS() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		return fs != null && fs.keepsCollections;
	}

	/**
	 * Returns false when discovery finds no file-system-backed repository; otherwise the result
	 * depends on basecoll.
	 */
	public static boolean storesContentInFS() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		return fs != null && fs.basecoll != null;
	}

	/**
	 * Returns true only when a repository is found and its mode starts with "cm", as decided by
	 * isCMRepository.
	 */
	public static boolean IsCMRepository() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		return fs != null && fs.isCMRepository();
	}

	/**
	 * Creates the named folder under the version root's workspaces folder and returns true
	 * whenever a version root was configured. The mkdir result is ignored, so a folder that
	 * already exists also yields true. Returns false without a version root.
	 */
	public static boolean createWorkspaceDir(String wsName) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not filesystem based", fs != null);
		if (fs.wscoll != null) {
			File wsdir = new File(fs.wscoll, wsName);
			wsdir.mkdir();
			return true;
		}
		return false;
	}

	/**
	 * When collections are plain directories, the path is resolved under basecoll and deleted
	 * directly. In "cmdbfs" mode the stored content file must be found through the resource's
	 * etag, which needs a prepared instance to send WebDAV requests. Any other mode returns false
	 * without touching the disk.
	 */
	public static boolean removeFSContent(String path) throws Exception  {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not filesystem based", fs != null);
		if (fs.keepsCollections) {
			File resfile = new File(fs.basecoll, path);
			return resfile.delete();
		}
		else if ("cmdbfs".equals(fs.mode)) {
			FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
			(new FSTestSuite()).init(t);
			return t.removeDBFSContent(path);
		}
		return false;
	}

	/**
	 * Valid only in "cmdbfs" mode. Returns a path relative to basecoll naming a content folder
	 * that was absent, is empty, or holds only empty numeric subfolders.
	 */
	public static String assureEmptyContentCollection() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not filesystem based", fs != null && "cmdbfs".equals(fs.mode));
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		return t.assureEmptyDBFSContentCollection();
	}

	/**
	 * Valid only in "cmdbfs" mode. Asserts that the given content folder under basecoll no longer
	 * exists.
	 */
	public static void assureContentCollectionGone(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not filesystem based", fs != null && "cmdbfs".equals(fs.mode));
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		t.assureDBFSContentCollectionGone(path);
	}

	/**
	 * CM modes only. Checks that the temporary file named by path was removed from the store's
	 * temp area; assureTmpFileGone shows how the path is resolved per mode.
	 */
	public static void AssureTmpFileGone(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not CM repository based",
			fs != null && fs.isCMRepository());
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		t.assureTmpFileGone(path);
	}

	/**
	 * CM modes only. Plants a seven-day-old temporary file and returns its path for a later
	 * AssureTmpFileGone call.
	 */
	public static String AssureLeftoverTmpFile() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not CM repository based",
			fs != null && fs.isCMRepository());
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		return t.assureLeftoverTmpFile();
	}

	/**
	 * Needs a CM mode and a configured version root. Plants an old placeholder version file and
	 * returns its path relative to the version root.
	 */
	public static String AssureLeftoverVersion() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not CM repository based",
			fs != null && fs.isCMRepository() && fs.versioncoll != null);
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		return t.assureLeftoverVersion();
	}

	/**
	 * Needs a CM mode and a configured version root. Deletes a file planted by
	 * AssureLeftoverVersion.
	 */
	public static void RemoveLeftoverVersion(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		assertTrue("test repository is not CM repository based",
			fs != null && fs.isCMRepository() && fs.versioncoll != null);
		FSInteractionTest t = new FSInteractionTest(Integer.valueOf(0));
		(new FSTestSuite()).init(t);
		t.removeLeftoverVersion(path);
	}

	/**
	 * Holds the local paths that mirror the WebDAV test tree under the repository root, plus the
	 * repository mode and sync flag. Every path field is final except plain5, which case 11
	 * repoints to the file's new name after renaming it.
	 */
	public static class FSBasedRepository {
		/**
		 * "sfs" for the simple file-system manager; otherwise "cm" followed by the configured
		 * persistence mode. It is null when a CM repository sets no persistence mode.
		 */
		public final String mode;
		/**
		 * True only for "sfs" and "cmfsdb", the modes in which a WebDAV collection is a plain
		 * directory under the local root. removeFSContent uses it to choose direct deletion over
		 * etag lookup.
		 */
		public final boolean keepsCollections;
		/**
		 * When true, the server does not pick up file system changes on its own. The cases then
		 * expect 404 or stale listings until a request carries the resource-context header asking
		 * for PersistenceFSDB.SYNC=true.
		 */
		public final boolean nosync;
		/**
		 * Most of these sit directly in testcoll, the "fstest" folder that maps to the URI
		 * getLocalpart()+"/fstest". The rest sit in child folders of it.
		 */
		public final File basecoll, testcoll, plain, plain_leadingblank, plain2, plain3, plain4;
		public File plain5;
		public final File childcoll, childcoll2, childcoll3;
		public final File childcollEnhanced, plain6;
		public final File plain7, versioncoll, wscoll, wrcoll;
		public final File childcoll16,plain16;
		public final File childcoll17,plain17;
		public final File childcoll18,plain18;
		public final File childcoll19,plain19;
		public final File plain20;
		public final File plain21;
		public final File plain22, childcoll22;
		public final File childcoll23a, childcoll23b, destcoll23;
		public final File childcoll24a, childcoll24b, destcoll24;
		public final File test25, test25b;
		/**
		 * With keepsCollections, basecoll is the folder named base inside path; for example, path
		 * "/data" and base "root" give "/data/root". Otherwise basecoll is path itself.
		 */
		private FSBasedRepository(String base, String mode, String path, String versionpath, boolean nosync) {
			this.mode = mode;
			this.nosync = nosync;
			keepsCollections = "sfs".equals(mode)||"cmfsdb".equals(mode);
			if (keepsCollections) {
				basecoll = new File(path, base);
			}
			else {
				basecoll = new File(path);
			}
			testcoll = new File(basecoll, "fstest");
			plain = new File(testcoll, "testfile.txt");
			plain2 = new File(testcoll, "testfile2.txt");
			plain3 = new File(testcoll, "testfile3.txt");
			plain4 = new File(testcoll, "testfile4.txt");
			plain5 = new File(testcoll, "testfile5.txt");
			plain_leadingblank = new File(testcoll, " leadingblank");
			childcoll = new File(testcoll, "childcoll");
			childcoll2 = new File(testcoll, "childcoll2");
			childcoll3 = new File(testcoll, "childcoll3");
			plain6 = new File(childcoll3, "testfile6.txt");
			// Without a version root, the version, workspace and working-resource folders stay
			// null. createWorkspaceDir and the version helpers check for this before using them.
			if (versionpath != null) {
				versioncoll = new File(versionpath);
				wscoll = new File(versioncoll, "workspaces");
				wrcoll = new File(versioncoll, "workingresources");
			}
			else {
				versioncoll = null;
				wscoll = null;
				wrcoll = null;
			}
			childcollEnhanced = new File(testcoll, "childcollEnhanced");
			plain7 = new File(childcollEnhanced, "testfile7.txt");

			childcoll16 = new File(testcoll, "childcoll16");
			plain16 = new File(childcoll16, "testfile16.txt");

			childcoll17 = new File(testcoll, "childcoll17");
			plain17 = new File(childcoll17, "testfile17.txt");

			childcoll18 = new File(testcoll, "childcoll18");
			plain18 = new File(testcoll, "testfile18.txt");

			childcoll19 = new File(testcoll, "childcoll19");
			plain19 = new File(childcoll19, "testfile19.txt");

			plain20 = new File(testcoll, "testfile20.txt");

			plain21 = new File(testcoll, "testfile21.txt");

			plain22 = new File(testcoll, "testfile22.txt");
			childcoll22 = new File(testcoll, "childcoll22");

			childcoll23a = new File(testcoll, "childcoll23a");
			// childcoll23b lies three levels below childcoll23a, at sub1/sub2/childcoll23b.
			childcoll23b = new File(
				new File(
					new File(childcoll23a, "sub1"),
					"sub2"),
				"childcoll23b");
			// The destination sits under versioncoll when a version root exists and under basecoll
			// otherwise; destcoll24 below follows the same rule.
			destcoll23 = new File((versionpath == null)?basecoll:versioncoll, "destcoll23");

			childcoll24a = new File(testcoll, "childcoll24a");
			childcoll24b = new File(
				new File(
					new File(childcoll24a, "sub1"),
					"sub2"),
				"childcoll24b");
			destcoll24 = new File((versionpath == null)?basecoll:versioncoll, "destcoll24");

			// test25 and test25b are sibling leaves childcoll25/sub1/sub2 and
			// childcoll25/sub1/sub2b. This is why case 25's listing of sub1 expects two children.
			test25 = new File(
				new File(
					new File(
						testcoll, "childcoll25"), "sub1"), "sub2");
			test25b = new File(
				new File(
					new File(
						testcoll, "childcoll25"), "sub1"), "sub2b");
		}

		/**
		 * Covers every CM persistence mode, since discovery builds such modes as "cm" plus the
		 * configured text. Both "sfs" and a null mode give false.
		 */
		public boolean isCMRepository() {
			return (mode != null && mode.startsWith("cm"));
		}

		/**
		 * Passes the local root and, when present, the version root through
		 * FileUtils.convertHostnameToIPaddr before constructing the instance. That conversion is
		 * where the declared UnknownHostException comes from; the constructor itself throws
		 * nothing.
		 */
		public static FSBasedRepository getInstance(
			String base, String mode, String path, String versionpath, boolean nosync
			) throws UnknownHostException
		{
			path = FileUtils.convertHostnameToIPaddr(path);
			if (versionpath != null) {
				versionpath = FileUtils.convertHostnameToIPaddr(versionpath);
			}
			return new FSBasedRepository(base, mode, path, versionpath, nosync);
		}
	}

	/**
	 * Runs the single case selected by nr, using the inherited request and requester objects. Any
	 * Exception thrown inside is caught below and reported through fail.
	 */
	protected void runTest() {

		// PROPFIND body asking only for DAV:resourcetype. Cases 19 to 21 send it, so their
		// expected documents show whether each URI is a file or a collection.
		String prop_ResType =
			"<propfind xmlns='DAV:'>" +
			"<prop>" +
			"<resourcetype />" +
			"</prop>" +
			"</propfind>";

		if (nr==0)
			logIdentifier("FSI");

		try {
			// The class lock keeps concurrent instances from discovering twice. FS then stays set
			// for every later case until the cleanup case clears it.
			synchronized (getClass()) {
				if (FS == null) {
					FS = discoverFileSystemRepository();
				}
			}
			// File holding the expected response for this case. Cases 19 and 20 append ".a.txt"
			// and ".b.txt" to it to compare two responses each.
			String respfile = "FSI-" + THREEDIGITS.format(nr) + ".txt";
			IResponse r;

			switch(nr) {
				// Fails the run early when the configured local root is missing or is not a
				// directory.
				case 0: { // setup: base collection must exist
						assertTrue("base coll does not exist or isn't a directory",
							FS.basecoll.exists() && FS.basecoll.isDirectory());
					}
					break;

				case 1: {
						// File.delete removes only an empty directory, and mkdirs returns true
						// only when it actually created the directory. So the assertion below
						// holds only if any earlier fstest folder was empty or absent.
						if (FS.testcoll.exists()) {
							FS.testcoll.delete();
						}
						assertTrue("can't create test directory: "+FS.testcoll,
							FS.testcoll.mkdirs());
						clear(request);
						request.setMethod("HEAD");
						request.setHeader("cache-control", "no-cache");
						request.setURI(getLocalpart()+"/fstest");
						r = requester.perform(request);
						// In nosync mode the server has not yet seen the new folder. The plain
						// HEAD must therefore give 404, and only the repeated HEAD carrying the
						// sync header must give 200.
						checkResponseCode(r, FS.nosync ? 404 : 200);
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
							r = requester.perform(request);
							checkResponseCode(r, 200);
						}
						request.clear();
						// Probes redirect-reference support with a reference to fstest/foo, which
						// no case creates. A 201 means internal links work. A 501 clears
						// supportsInternalLinks, so cases 27 and 28 skip their checks.
						request.setMethod("MKREDIRECTREF");
						request.setURI(getLocalpart()+"/fstest/il");
						request.setBody(
							"<mkredirectref xmlns='DAV:'>"+
							ELEMENT_type_internal_link+
							"<reftarget><href>"+getLocalpart()+"/fstest/foo</href></reftarget>"+
							"</mkredirectref>");
						request.expectsResponseDocument(true);
						r = requester.perform(request);
						checkResponseCode(r, 201, 501);
						if (r.getStatus() == 501) {
							supportsInternalLinks = false;
						}
					}
					break;

				case 2: { // create file, HEAD
						// The file's modification time is set to ts. Both the last-modified header
						// and DAV:getlastmodified must then equal tss exactly, which shows the
						// server takes the time from the file system rather than from its own
						// records.
						long ts = 315360000000L;
						String tss = "Sun, 30 Dec 1979 00:00:00 GMT";
						assertTrue("test file not created", FS.plain.createNewFile());
						assertTrue("last mod not set", FS.plain.setLastModified(ts));

						//#2b check presence & owner after HEAD
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/testfile.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, FS.nosync ? 404 : 200);
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
							r = requester.perform(request);
							checkResponseCode(r, 200);
						}
						// A freshly created file is empty, so content-length must be exactly "0".
						assertTrue("content length header missing or not '0'",
							"0".equals(r.getHeader("content-length")));

						etag1 = r.getHeader("etag"); //store for subsequent tests

						// A resource that appeared only on disk has no modifier recorded, so the
						// modifiedby property must be absent.
						Element owner = getProperty(getLocalpart()+"/fstest/testfile.txt", PN_modifiedby);
						assertTrue("sap:owner must be null", owner == null);

						assertTrue("HEAD: last-modified header wrong, was '"+
							r.getHeader("last-modified")+"', expected: '"+tss+"'",
							tss.equals(r.getHeader("last-modified")));

						Element lastmod = getProperty(getLocalpart()+"/fstest/testfile.txt", Consts.N_getlastmodified);
						assertTrue("PROPFIND: DAV:getlastmodified date wrong", tss.equals(DomElement.getText(lastmod)));
					}
					break;

				case 3: { // create file, parent coll "sees" it, HEAD
						//#3a create file
						long parentmod = FS.testcoll.lastModified();
						assertTrue("test file not created", FS.plain2.createNewFile());
						//HACK: in some cases, the parent's last-modified date will not change at once
						if (parentmod == FS.testcoll.lastModified()) {
							try { Thread.sleep(10000); } catch(Exception ignore) {}
						}
						long ts = 1065633600000L; // Wed, 08 Oct 2003 17:20:00 GMT
						String tss = "Wed, 08 Oct 2003 17:20:00 GMT";
						assertTrue("last mod not set", FS.plain2.setLastModified(ts));
						//check that parents last-modified date has changed
						assertTrue("lastmod of parent did not change",
							parentmod != FS.testcoll.lastModified());

						//#3b check presence in PROPFIND depth 1
						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/");
						request.setHeader("Depth", "1");
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 207);
						List hrefs = getHrefsFromMultistatus(r.getDocument());
						// In nosync mode the new file must be missing from the plain listing,
						// showing no sync happened. It must appear once the sync header is added
						// and the PROPFIND is repeated.
						if (FS.nosync) {
							assertFalse("testfile2.txt present in PROPFIND response: "+hrefs,
								hrefs.contains(getLocalpart()+"/fstest/testfile2.txt")
							);
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
							r = requester.perform(request);
							checkResponseCode(r, 207);
							hrefs = getHrefsFromMultistatus(r.getDocument());
						}
						assertTrue("testfile2.txt not present in PROPFIND response: "+hrefs,
							hrefs.contains(getLocalpart()+"/fstest/testfile2.txt")
						);

						//#3b check presence & owner after HEAD
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/testfile2.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 200);
						assertTrue("content length header missing or not '0'",
							"0".equals(r.getHeader("content-length")));

						// Not compared later; case 5 overwrites it and compares against etag1
						// instead.
						etag2 = r.getHeader("etag"); //store for subsequent tests

						Element owner = getProperty(getLocalpart()+"/fstest/testfile2.txt", PN_modifiedby);
						assertTrue("sap:owner must be null", owner == null);

						assertTrue("HEAD: last-modified header wrong",
							tss.equals(r.getHeader("last-modified")));

						Element lastmod = getProperty(getLocalpart()+"/fstest/testfile2.txt", Consts.N_getlastmodified);
						assertTrue("PROPFIND: DAV:getlastmodified date wrong", tss.equals(DomElement.getText(lastmod)));
					}
					break;

				case 4: { // set lastmod, GET and check parent content
						// Uses the same parent-time wait as case 3. Here a GET on the parent
						// collection precedes the Depth 1 PROPFIND listing.
						long parentmod = FS.testcoll.lastModified();
						assertTrue("test file not created", FS.plain3.createNewFile());
						//HACK: in some cases, the parent's last-modified date will not change at once
						if (parentmod == FS.testcoll.lastModified()) {
							try { Thread.sleep(10000); } catch(Exception ignore) {}
						}
						assertTrue("lastmod of parent did not change",
							parentmod != FS.testcoll.lastModified());
						// The file's time is set only after the parent check, so it does not
						// affect the parent comparison.
						assertTrue("lastmod not set", FS.plain3.setLastModified(1065633600000L));

						//touch parent coll (send GET and wait for it)
						clear(request);
						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/");
						request.setHeader("Depth", "1");
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 200);

						//#3b check presence in PROPFIND depth 1
						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/");
						request.setHeader("Depth", "1");
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 207);
						List hrefs = getHrefsFromMultistatus(r.getDocument());
						if (FS.nosync) {
							assertFalse("testfile3.txt present in PROPFIND response: "+hrefs,
								hrefs.contains(getLocalpart()+"/fstest/testfile3.txt")
							);
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
							r = requester.perform(request);
							hrefs = getHrefsFromMultistatus(r.getDocument());
						}
						assertTrue("testfile3.txt not present in PROPFIND response: "+hrefs,
							hrefs.contains(getLocalpart()+"/fstest/testfile3.txt")
						);
					}
					break;

				case 5: { // modify content, HEAD
						// "Dies ist ein Test" is 17 ASCII characters. getBytes therefore writes 17
						// bytes, and the GET must report content-length 17.
						OutputStream os = new FileOutputStream(FS.plain);
						os.write("Dies ist ein Test".getBytes());
						os.close();

						clear(request);
						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/testfile.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);
						assertTrue("content length header missing or not '17'",
							"17".equals(r.getHeader("content-length")));

						etag2 = r.getHeader("etag"); //store for subsequent tests
						// Depends on case 2 having run earlier in the same JVM, since etag1 is set
						// only there. A different etag shows the server noticed the external
						// write. A null etag1 raises a NullPointerException, which the catch turns
						// into a failure.
						assertTrue("new etag", ! etag1.equals(etag2));
					}
					break;

				case 6: { // PUT, check sap:modified-by
						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+"/fstest/testfile.txt");
						request.setBody("foobar");
						r = requester.perform(request);
						// The file already exists, so the PUT must answer 200 rather than 201.
						checkResponseCode(r, 200);

						//check presence & lastmodifiedby after PUT
						Element owner = getProperty(getLocalpart()+"/fstest/testfile.txt", PN_modifiedby);
						// The property is optional. When it is absent, the case logs that and
						// break leaves the switch, skipping the user check. When present, it must
						// equal m_userid, ignoring case.
						if (owner == null) {
							logComment("modifiedby: not set");
							break;
						}
						assertTrue("SAP:modified-by must be '"+m_userid+"' when present",
							m_userid.equalsIgnoreCase(DomElement.getText(owner)));
						logComment("modifiedby: set");
					}
					break;

				case 7: { // childcoll1
						assertTrue("child collection not created", FS.childcoll.mkdir());
						// This is the same timestamp case 3 uses, so the expected getlastmodified
						// text below is the same string as tss there.
						assertTrue("last mod not set", FS.childcoll.setLastModified(1065633600000L));

						//#7b check presence & owner after HEAD
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/childcoll");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						Element owner = getProperty(getLocalpart()+"/fstest/childcoll", PN_modifiedby);
						assertTrue("sap:owner must be null", owner==null);

						Element lastmod = getProperty(getLocalpart()+"/fstest/childcoll", Consts.N_getlastmodified);
						assertTrue(
							"PROPFIND: DAV:getlastmodified date '"+DomElement.getText(lastmod)+"' wrong",
							"Wed, 08 Oct 2003 17:20:00 GMT".equals(DomElement.getText(lastmod))
						);
					}
					break;

				case 8: { // childcoll2
						assertTrue("child collection not created", FS.childcoll2.mkdir());
						assertTrue("last mod not set", FS.childcoll2.setLastModified(1065633600000L));

						//#8b touch parent coll (send PROPFIND and wait for it)
						clear(request);
						// Unlike case 7, the new folder is first reached through a Depth 1
						// PROPFIND on its parent, before its own HEAD.
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/");
						request.setHeader("Depth", "1");
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 207);

						//#8c check presence & owner after HEAD
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/childcoll2");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						Element owner = getProperty(getLocalpart()+"/fstest/childcoll2", PN_modifiedby);
						assertTrue("sap:owner must be null", owner==null);

						Element lastmod = getProperty(getLocalpart()+"/fstest/childcoll2", Consts.N_getlastmodified);
						assertTrue(
							"PROPFIND: DAV:getlastmodified date '"+DomElement.getText(lastmod)+"' wrong",
							"Wed, 08 Oct 2003 17:20:00 GMT".equals(DomElement.getText(lastmod))
						);
					}
					break;

				case 9: { // PROPPATCH File with displayname
						DavStatus s = setProperty(getLocalpart()+"/fstest/testfile.txt",
							Consts.N_displayname,
							"foobar",
							false);
						// The remaining checks run only when the PROPPATCH reports 200; any other
						// status lets the case pass without them.
						if (s.getStatus() == 200) {
							// Moves the file's modification time 100000 ms (100 seconds) into the
							// future so the server sees an external change. DAV:displayname must
							// still read "foobar" afterwards.
							FS.plain.setLastModified(System.currentTimeMillis()+100000);
							//#9b check presence & owner after GET
							clear(request);
							request.setMethod("GET");
							request.setURI(getLocalpart()+"/fstest/testfile.txt");
							r = requester.perform(request);
							checkResponseCode(r, 200);

							Element disp = getProperty(getLocalpart()+"/fstest/testfile.txt", Consts.N_displayname);
							assertTrue("DAV:displayname present", disp != null);
							assertTrue("value for DAV:displayname is as aset previously",
								DomElement.getText(disp).equals("foobar"));
						}
					}
					break;

				case 10: { // create VR and check that a new rev is created
						// testfile4.txt is reused by case 15, which writes new text into it.
						assertTrue("test file not created", FS.plain4.createNewFile());

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/testfile4.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						assertTrue("content length header missing or not '0'",
							"0".equals(r.getHeader("content-length")));

						// create a version resource
						clear(request);
						request.setMethod("VERSION-CONTROL");
						request.setURI(getLocalpart()+"/fstest/testfile4.txt");
						r = requester.perform(request);
						int responseCode = r.getStatus();
						// Any 2xx answer counts as success and the Location header gives the
						// version URI. After an external touch, the href in DAV:checked-out must
						// equal that same URI. A non-2xx answer skips the rest of the case.
						if ((responseCode >= 200) && (responseCode < 300)) {
							String versionUri = getRelativeUriFromLocationHeader(r);

							FS.plain4.setLastModified(System.currentTimeMillis()+100000);

							request.setMethod("HEAD");
							request.setURI(getLocalpart()+"/fstest/testfile4.txt");
							request.setHeader("Translate", "f"); //windows
							request.setHeader("cache-control", "no-cache");
							r = requester.perform(request);
							assertTrue("content length header missing or not '0'",
								"0".equals(r.getHeader("content-length")));

							// check checked-out
							Element prop = getProperty(getLocalpart()+"/fstest/testfile4.txt", Consts.N_checked_out);
							assertNotNull("resource is not checked out", prop);
							String newVersionURI = getRelativeUriFromPropertyHrefs(prop);
							assertTrue("a new version created", versionUri.equals(newVersionURI));
						}
					}
					break;

				case 11: { //rename file to upper case, change content, HEAD
						assertTrue("test file not created", FS.plain5.createNewFile());

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/testfile5.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						assertTrue("content length header missing or not '0'",
							"0".equals(r.getHeader("content-length")));
						// The rename goes through an intermediate name, so neither step is a
						// rename that differs only in letter case. FS.plain5 is updated after each
						// step to follow the file.
						File temp = new File(FS.testcoll, "testfile5_xxx.txt");
						FS.plain5.renameTo(temp);
						FS.plain5 = temp;
						temp = new File(FS.testcoll, "TESTFILE5.txt");
						FS.plain5.renameTo(temp);
						FS.plain5 = temp;
						// "Hello World!" is 12 characters, so the upper-case URI must report
						// content-length 12.
						Writer out = new FileWriter(FS.plain5);
						out.write("Hello World!");
						out.flush();
						out.close();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/TESTFILE5.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);
						assertTrue("content length header missing or not '12'",
							"12".equals(r.getHeader("content-length")));

						// the old lower case name may or may not be found
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/testfile5.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						// A server that matches names without regard to case may still answer the
						// old lower-case URI with 200. In that case Content-Location must name
						// TESTFILE5.txt, and the length must be the new 12.
						checkResponseCode(r, 200, 404);
						if (r.getStatus() == 200) {
							String cl = getRelativeUriFromContentLocationHeader(r);
							assertTrue("when matching caseless, correct URI must be returned in content-location header",
								cl.endsWith("/fstest/TESTFILE5.txt"));
							assertTrue("content length header missing or not '12'",
								"12".equals(r.getHeader("content-length")));
						}

						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/");
						request.setHeader("Depth", "1");
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 207);
						List hrefs = getHrefsFromMultistatus(r.getDocument());
						// The collection listing must show the new upper-case spelling.
						assertTrue("TESTFILE.txt not present in PROPFIND response: "+hrefs,
							hrefs.contains(getLocalpart()+"/fstest/TESTFILE5.txt")
						);
					}
					break;

				case 12: { // delete non-VS, HEAD
						// The versioning steps run only if VERSION-CONTROL on the collection
						// returns exactly 201. They are: check out, version-control the child,
						// check in (201, with a Location naming the new version), delete the child
						// on disk, then GET the collection so the server notices.
						assertTrue("test collection not created", FS.childcoll3.mkdir());
						assertTrue("test file not created", FS.plain6.createNewFile());

						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/childcoll3");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// create a version collection
						clear(request);
						request.setMethod("VERSION-CONTROL");
						request.setURI(getLocalpart()+"/fstest/childcoll3");
						r = requester.perform(request);
						int responseCode = r.getStatus();
						if (responseCode == 201) {
							// check-out folder
							clear(request);
							request.setMethod("CHECKOUT");
							request.setURI(getLocalpart()+"/fstest/childcoll3");
							r = requester.perform(request);
							checkResponseCode(r, 200);

							// put the file under version control
							clear(request);
							request.setMethod("VERSION-CONTROL");
							request.setURI(getLocalpart()+"/fstest/childcoll3/testfile6.txt");
							r = requester.perform(request);
							checkResponseCode(r, 201);

							// check-in folder
							clear(request);
							request.setMethod("CHECKIN");
							request.setURI(getLocalpart()+"/fstest/childcoll3");
							r = requester.perform(request);
							checkResponseCode(r, 201);
							String versionUri = getRelativeUriFromLocationHeader(r);
							Element prop = getProperty(getLocalpart()+"/fstest/childcoll3", Consts.N_checked_in);
							assertNotNull("resource is not checked in", prop);

							// delete the file
							assertTrue("test file not deleted", FS.plain6.delete());

							request.setMethod("GET");
							request.setURI(getLocalpart()+"/fstest/childcoll3");
							request.setHeader("Translate", "f"); //windows
							request.setHeader("cache-control", "no-cache");
							if (FS.nosync) {
								request.setHeader("x-greenbytes-resource-context",
								 "PersistenceFSDB.SYNC=true");
							}
							r = requester.perform(request);
							checkResponseCode(r, 200);

							// check checked-out folder
							prop = getProperty(getLocalpart()+"/fstest/childcoll3", Consts.N_checked_out);
							assertNotNull("resource is not checked out", prop);
							String newVersionURI = getRelativeUriFromPropertyHrefs(prop);
							// The href in DAV:checked-out after the on-disk deletion must equal
							// the Location that the check-in returned.
							assertTrue("a new version was created", versionUri.equals(newVersionURI));
						}
					}
					break;

				case 13:
					//HEAD file with leading blank in name
					assertTrue("test file not created", FS.plain_leadingblank.createNewFile());
					clear(request);
					request.setMethod("HEAD");
					// The leading blank of the file name is percent-encoded as %20 in the request
					// URI.
					request.setURI(getLocalpart()+"/fstest/%20leadingblank");
					request.setHeader("Translate", "f"); //windows
					request.setHeader("cache-control", "no-cache");
					if (FS.nosync) {
						request.setHeader("x-greenbytes-resource-context",
						 "PersistenceFSDB.SYNC=true");
					}
					r = requester.perform(request);
					checkResponseCode(r, 200); //not 404 -> webdav must be able to handle these names
					break;

				case 14: {
						assertTrue("test collection not created", FS.childcollEnhanced.mkdir());
						assertTrue("test file not created", FS.plain7.createNewFile());
						// Builds "/fstest", "/fstest/childcollEnhanced" and
						// "/fstest/childcollEnhanced/testfile7.txt" from the File names.
						String rootRef =
							"/"+FS.testcoll.getName();
						String colRef =
							rootRef+"/"+FS.childcollEnhanced.getName();
						String plainRef =
							colRef+"/"+FS.plain7.getName();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						Name pec = new Name("http://torberel.com/xmlns/cm", "enhancedcollection");
						//try cheaply
						Element prop = getProperty(getLocalpart()+colRef, pec);
						// Support for enhanced collections is inferred solely from whether the
						// property can be read on the collection.
						boolean ecSupport = prop!=null;
						//introduce a difference between content length
						OutputStream out = new FileOutputStream(FS.plain7);
						out.write(0);
						out.close();
						if (ecSupport && ! FS.nosync) {
							//temp. mark as enhanced collection
							setProperty(getLocalpart()+colRef, pec, Boolean.TRUE, true);

							prop = getProperty(getLocalpart()+plainRef, Consts.N_getcontentlength);
							assertNotNull("content length is unknown", prop);
							String contLen = DomElement.getText(prop);
							assertEquals("wrong content length", "1", contLen);
							//update file again
							out = new FileOutputStream(FS.plain7);
							out.write(0);
							out.write(0);
							out.close();
							setProperty(getLocalpart()+colRef, pec, Boolean.FALSE, true);

							prop = getProperty(getLocalpart()+plainRef, Consts.N_getcontentlength);
							assertNotNull("content length is unknown", prop);
							contLen = DomElement.getText(prop);
							assertEquals("wrong content length", "2", contLen);
						}
					}
					break;

				case 15: { // GET on a file, modify content, GET
						clear(request);
						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/testfile.txt");
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// After the GET on testfile.txt, new text is written to testfile4.txt
						// (plain4, created in case 10) through the file system. The next GET must
						// report s.length() as content-length; the text is ASCII, so its character
						// count equals its byte count.
						Writer out = new FileWriter(FS.plain4);
						String s = "15 FSI new content sdksad sadkajshd sad haskjdh ksajd hajksd haskdh asjkdh aksjdh asjkhdads!";
						out.write(s);
						out.flush();
						out.close();

						clear(request);
						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/testfile4.txt");
						request.setHeader("Translate", "f"); //windows
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						assertTrue("content length header is: '"+ r.getHeader("content-length")+"', should have been: '"+s.length()+"'",
							(Integer.toString(s.length())).equals(r.getHeader("content-length")));
					}
					break;

				case 16: {	// create file, PROPPATCH, modify, PROPFIND
						assertTrue("test file not created", FS.plain20.createNewFile());
						String rootRef =
							"/"+FS.testcoll.getName();
						String plainRef =
							rootRef+"/"+FS.plain20.getName();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPPATCH");
						request.setURI(getLocalpart()+plainRef);

						request.setBody(
							"<propertyupdate xmlns='DAV:'>"+
							"<set><prop><fsitest xmlns='fsitest:'>fsitest</fsitest></prop></set>"+
							"</propertyupdate>");
						r = requester.perform(request);
						// A 501 is allowed. The property checks run only on 207: fsitest must be
						// readable both before and after an external content write, showing a
						// content change keeps dead properties.
						checkResponseCode(r, 207, 501); //atomic metadata update is optional

						if (r.getStatus() == 207) {
							Name propName = new Name("fsitest:", "fsitest");
							Element fsitest = getProperty(getLocalpart()+plainRef, propName);
							assertNotNull("missing property 'fsitest'", fsitest);
							String propVal = DomElement.getText(fsitest);
							assertEquals("wrong value of property 'fsitest', expected: fsitest, was: "+fsitest,
								"fsitest", propVal);

							OutputStream os = new FileOutputStream(FS.plain20);
							os.write("Dies ist ein Test".getBytes());
							os.close();

							fsitest = getProperty(getLocalpart()+plainRef, propName);
							assertNotNull("missing property 'fsitest'", fsitest);
							propVal = DomElement.getText(fsitest);
							assertEquals("wrong value of property 'fsitest', expected: fsitest, was: "+fsitest,
								"fsitest", propVal);
						}
					}
					break;

				case 17: { // create file, delete, HEAD
						assertTrue("test file not created", FS.plain21.createNewFile());
						String rootRef =
							"/"+FS.testcoll.getName();
						String plainRef =
							rootRef+"/"+FS.plain21.getName();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// Once the file is deleted on disk, the server must report 404 for its
						// URI.
						assertTrue("test file not deleted", FS.plain21.delete());

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 404);
					}
					break;

				case 18: { // create file, PROPPATCH, move, HEAD, move back, check prop
						assertTrue("test file not created", FS.plain18.createNewFile());
						assertTrue("test coll not created", FS.childcoll18.mkdir());
						File destFile = new File(FS.childcoll18, FS.plain18.getName());

						String rootRef =
							"/"+FS.testcoll.getName();
						String plainRef =
							rootRef+"/"+FS.plain18.getName();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPPATCH");
						request.setURI(getLocalpart()+plainRef);

						request.setBody(
							"<propertyupdate xmlns='DAV:'>"+
							"<set><prop><fsitest xmlns='fsitest:'>fsitest</fsitest></prop></set>"+
							"</propertyupdate>");
						r = requester.perform(request);
						checkResponseCode(r, 207, 501); //atomic metadata update is optional
						// Records whether the dead property was stored, because the final check
						// only means something in that case.
						boolean propSet = (r.getStatus() == 207);

						// Moving the file into childcoll18 on disk must make the old URI 404.
						// Moving it back must make it 200 again, and a previously set fsitest must
						// then be gone.
						assertTrue("test file not moved", FS.plain18.renameTo(destFile));

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 404);

						assertTrue("test file not moved", destFile.renameTo(FS.plain18));

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 200);

						if (propSet) {
							Name propName = new Name("fsitest:", "fsitest");
							Element fsitest = getProperty(getLocalpart()+plainRef, propName);
							assertNull("found unexpected property 'fsitest'", fsitest);
						}
					}
					break;

				case 19: { // PROPFIND a file, delete, create folder, GET
						// A file named "FSI_16" is listed first and compared with the ".a.txt"
						// expectation. It is then replaced on disk by a directory of the same
						// name, fetched with GET, and listed again against ".b.txt".
						String name = "FSI_16";
						File temp = new File(FS.testcoll, name);

						temp.createNewFile();
						assertFalse("test file is directory in local file system: "+temp.getPath(), temp.isDirectory());
						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/"+name);
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						request.setHeader("Depth", "0");
						request.setBody(prop_ResType);
						r = requester.perform(request);
						checkResponseCode(r, 207);
						checkResponseDocument(r, respfile+".a.txt",
							null
						);

						temp.delete();
						assertFalse("temp file still exists: "+temp.getPath(), temp.exists());
						assertTrue("test directory was not created: "+temp.getPath(), temp.mkdir());
						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/"+name);
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						request.setHeader("Depth", "0");
						request.setBody(prop_ResType);
						r = requester.perform(request);
						checkResponseCode(r, 207);
						checkResponseDocument(r, respfile+".b.txt",
							null
						);
					}
					break;

				case 20: { // PROPFIND on a folder, delete, create file, GET
						String name = "FSI_17";
						// The reverse of case 19, under the name "FSI_17": a directory first, then
						// a file of the same name.
						File temp = new File(FS.testcoll, name);

						assertTrue("test directory was not created: "+temp.getPath(),
							temp.mkdir());

						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Depth", "0");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						request.setBody(prop_ResType);
						r = requester.perform(request);
						checkResponseCode(r, 207);
						checkResponseDocument(r, respfile+".a.txt",
							null
						);

						//remove directory
						temp.delete();
						assertFalse("test collection still exists: "+temp.getPath(), temp.exists());
						temp.createNewFile();
						assertTrue("test file does not exist: "+temp.getPath(), temp.exists());
						assertFalse("test file is directory in local file system: "+temp.getPath(), temp.isDirectory());

						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Depth", "0");
						request.setBody(prop_ResType);
						r = requester.perform(request);
						checkResponseCode(r, 207);
						checkResponseDocument(r, respfile+".b.txt",
							null
						);
					}
					break;

				case 21: { // create folder a, subfolder b, file c, GET a, PROPFIND b
						String nameA = "FSI_21";
						// Builds FSI_21/b/c on disk. Only FSI_21 is fetched with GET before the
						// Depth 1 PROPFIND on b, whose response must match this case's expected
						// file.
						File temp = new File(FS.testcoll, nameA);
						assertTrue("test directory was not created: "+temp.getPath(),
							temp.mkdir());
						String nameB = "b";
						temp = new File(temp, nameB);
						assertTrue("test directory was not created: "+temp.getPath(),
							temp.mkdir());
						String nameC = "c";
						temp = new File(temp, nameC);
						assertTrue("test directory was not created: "+temp.getPath(),
							temp.createNewFile());

						request.setMethod("GET");
						request.setURI(getLocalpart()+"/fstest/"+nameA);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+"/fstest/"+nameA+"/"+nameB);
						request.setHeader("Depth", "1");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						request.setBody(prop_ResType);
						r = requester.perform(request);
						checkResponseCode(r, 207);
						checkResponseDocument(r, respfile,
							null
						);
					}
					break;

				case 22: { // create file, PROPPATCH, move away, PUT at same uri, check prop
						assertTrue("test file not created", FS.plain22.createNewFile());
						assertTrue("test coll not created", FS.childcoll22.mkdir());
						// Like case 18, except that instead of moving the file back, a PUT creates
						// a new resource at the old URI and must answer 201. A fsitest property
						// set before the move must not carry over to the new resource.
						File destFile = new File(FS.childcoll22, FS.plain22.getName());

						String rootRef =
							"/"+FS.testcoll.getName();
						String plainRef =
							rootRef+"/"+FS.plain22.getName();

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						clear(request);
						request.setMethod("PROPPATCH");
						request.setURI(getLocalpart()+plainRef);

						request.setBody(
							"<propertyupdate xmlns='DAV:'>"+
							"<set><prop><fsitest xmlns='fsitest:'>fsitest</fsitest></prop></set>"+
							"</propertyupdate>");
						r = requester.perform(request);
						checkResponseCode(r, 207, 501); //atomic metadata update is optional
						boolean propSet = (r.getStatus() == 207);

						assertTrue("test file not moved", FS.plain22.renameTo(destFile));

						clear(request);
						request.setMethod("PUT");
						request.setURI(getLocalpart()+plainRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						request.setBody("body");
						r = requester.perform(request);
						checkResponseCode(r, 201);

						if (propSet) {
							Name propName = new Name("fsitest:", "fsitest");
							Element fsitest = getProperty(getLocalpart()+plainRef, propName);
							assertNull("found unexpected property 'fsitest'", fsitest);
						}
					}
					break;

				case 23: { // unused (rel-backup test)
					}
					break;

				case 24: { // unused (rel-backup test)
					}
					break;

				case 25: {
						// mkdirs creates childcoll25 and sub1 together with the leaves sub2 and
						// sub2b. Only the top folder and sub2 are requested by HEAD.
						assertTrue("test coll not created", FS.test25.mkdirs());
						assertTrue("test coll not created", FS.test25b.mkdirs());
						String rootRef =
							"/"+FS.testcoll.getName();
						String collRef =
							rootRef+"/childcoll25";
						String subRef1 =
							collRef+"/sub1";
						String subRef2 =
							subRef1+"/sub2";

						// HEAD root and leaf collection
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+collRef);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+subRef2);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// check the intermediate collection
						clear(request);
						request.setMethod("PROPFIND");
						request.setURI(getLocalpart()+subRef1);
						request.setHeader("Depth", "1");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						request.setBody("<propfind xmlns='DAV:'><allprop/></propfind>");
						r = requester.perform(request);
						checkResponseCode(r, 207);
						List hrefs = getHrefsFromMultistatus(r.getDocument());
						// Depth 1 on sub1 lists sub1 itself plus sub2 and sub2b, three hrefs. More
						// than 2 therefore requires both children, including sub2b, which no
						// request named directly.
						assertTrue("missing child resource", hrefs!=null && hrefs.size()>2);
					}
					break;

				case 26: {
						String name = "FSI_26";
						String nameA = "a";
						File temp = new File(FS.testcoll, name);
						assertTrue("test directory was not created: "+temp.getPath(),
							temp.mkdir());
						File tempA = new File(temp, nameA);
						assertTrue("test file was not created: "+temp.getPath(),
							tempA.createNewFile());

						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// Only the URI changes; the method and headers of the first HEAD are
						// reused to check the child file.
						request.setURI(
							getLocalpart()+"/fstest/"+
							name+"/"+nameA);
						r = requester.perform(request);
						checkResponseCode(r, 200);

						// The child goes first because File.delete removes only empty directories.
						assertTrue("test file not deleted", tempA.delete());
						assertTrue("test directory not deleted", temp.delete());
						clear(request);
						request.setMethod("HEAD");
						request.setURI(getLocalpart()+"/fstest/"+name);
						request.setHeader("Translate", "f"); //windows
						request.setHeader("cache-control", "no-cache");
						if (FS.nosync) {
							request.setHeader("x-greenbytes-resource-context",
							 "PersistenceFSDB.SYNC=true");
						}
						r = requester.perform(request);
						checkResponseCode(r, 404);
					}
					break;

				case 27: { // create link, place file at same location into FS
						// Skipped when case 1 got 501 for MKREDIRECTREF. Otherwise a file is
						// created on disk under the same name as the existing redirect reference.
						// The PROPFIND with Apply-To-Redirect-Ref set to T is then checked against
						// this case's expected response.
						if (supportsInternalLinks) {
							request.clear();
							request.setMethod("MKREDIRECTREF");
							request.setURI(getLocalpart()+"/fstest/il_res");
							request.setBody(
								"<mkredirectref xmlns='DAV:'>"+
								ELEMENT_type_internal_link+
								"<reftarget><href>"+getLocalpart()+"/fstest/foo</href></reftarget>"+
								"</mkredirectref>");
							request.expectsResponseDocument(true);
							r = requester.perform(request);
							checkResponseCode(r, 201);

							File file = new File(FS.testcoll, "il_res");
							assertTrue("Couldn't create test file:" + file.getPath(), file.createNewFile());

							clear(request);
							request.setMethod("PROPFIND");
							request.setURI(getLocalpart()+"/fstest/il_res");
							request.setHeader("Depth", "1");
							request.setHeader("cache-control", "no-cache");
							request.setHeader("Apply-To-Redirect-Ref", "T");
							if (FS.nosync) {
								request.setHeader("x-greenbytes-resource-context",
								 "PersistenceFSDB.SYNC=true");
							}
							r = checkMultistatus(
 								"<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>",
 								respfile);
						}
					}
					break;

				case 28: { // create link, place folder at same location into FS
						// Same as case 27, except that a directory rather than a file takes the
						// reference's place on disk.
						if (supportsInternalLinks) {
							request.clear();
							request.setMethod("MKREDIRECTREF");
							request.setURI(getLocalpart()+"/fstest/il_coll");
							request.setBody(
								"<mkredirectref xmlns='DAV:'>"+
								ELEMENT_type_internal_link+
								"<reftarget><href>"+getLocalpart()+"/fstest/foo</href></reftarget>"+
								"</mkredirectref>");
							request.expectsResponseDocument(true);
							r = requester.perform(request);
							checkResponseCode(r, 201);

							File file = new File(FS.testcoll, "il_coll");
							assertTrue("Couldn't create test file:" + file.getPath(), file.mkdir());

							clear(request);
							request.setMethod("PROPFIND");
							request.setURI(getLocalpart()+"/fstest/il_coll");
							request.setHeader("Depth", "1");
							request.setHeader("cache-control", "no-cache");
							request.setHeader("Apply-To-Redirect-Ref", "T");
							if (FS.nosync) {
								request.setHeader("x-greenbytes-resource-context",
								 "PersistenceFSDB.SYNC=true");
							}
							r = checkMultistatus(
 								"<propfind xmlns='DAV:'><prop><resourcetype/></prop></propfind>",
 								respfile);
						}
					}
					break;

				default: {
						// reset support indicator for internal links
						supportsInternalLinks = true;

						//DELETE complete fstest folder & all of it's contents
						clear(request);
						// Reached by the last index, NrOfTests-1. Deletes the whole fstest tree
						// over WebDAV and expects 204. The support flag above is reset so the next
						// run probes links again.
						request.setMethod("DELETE");
						request.setURI(getLocalpart()+"/fstest");
						r = requester.perform(request);
						checkResponseCode(r, 204);
						// Clearing FS makes the next run, or the next static helper call, discover
						// the repository again.
						FS = null;
					}
			}

		} catch (Exception ex) {
			// Renders the stack trace as text so the failure message shows where the exception
			// arose.
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			fail(sw.getBuffer().toString());
		}
	}

	public FSBasedRepository discoverFileSystemRepository() throws Exception {
		Element prop =
			getProperty(getLocalpart(), Consts.N_SAP_repository);
		// The root's N_SAP_repository property must exist. Its href gives the repository resource
		// whose configuration properties are read next.
		assertTrue("repository property not defined for: "+getLocalpart(), prop != null);
		String repository = getRelativeUriFromPropertyHrefs(prop);
		prop = getProperty(repository, PN_CRT_cfgClass);
		// No config-class property, or a manager class other than the two constants, leads to the
		// null return at the end.
		if (prop != null) {
			String configClass = DomElement.getText(prop);
			String localroot = null;
			String versionroot = null;
			String mode = null;
			boolean nosync = false;
			if (REP_CLASS_CM.equals(configClass)) {
				prop = getProperty(repository, PN_CRT_cfgPersistenceMode);
				if (prop != null) {
					// The persistence mode text gets the "cm" prefix, so isCMRepository recognises
					// every CM mode. Modes compared elsewhere include "cmdbfs" and "cmfsdb".
					mode = "cm"+DomElement.getText(prop);
				}
				prop = getProperty(repository, PN_CRT_cfgLocalRoot);
				if (prop != null) {
					localroot = DomElement.getText(prop);
				}
				prop = getProperty(repository, PN_CRT_cfgVersionRoot);
				if (prop != null) {
					versionroot = DomElement.getText(prop);
				}
				prop = getProperty(repository, PN_CRT_cfgNoSync);
				if (prop != null) {
					// nosync becomes true only for the exact text "true".
					nosync = "true".equals(DomElement.getText(prop).toString());
				}
			}
			else if (REP_CLASS_SFS.equals(configClass)) {
				// The simple file-system manager reads only the local root. It keeps a null
				// version root and a false nosync.
				mode = "sfs";
				prop = getProperty(repository, PN_CRT_cfgLocalRoot);
				if (prop != null) {
					localroot = DomElement.getText(prop);
				}
			}
			// An empty or missing local root yields null. Otherwise base is the last segment of
			// the local part as given by File.getName; for example, "/ws/root" gives "root".
			if (localroot != null && localroot.length() > 0) {
				File tmp = new File(getLocalpart());
				return FSBasedRepository.getInstance(
					tmp.getName(),
					mode,
					localroot,
					versionroot,
					nosync
				);
			}
		}
		return null;
	}

	private boolean removeDBFSContent(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		// lookup content location
		String uri = getLocalpart()+"/"+path;
		Element prop = getProperty(uri, Consts.N_getetag);
		assertTrue("etag property not found for: "+uri, prop != null);
		String etag = DomElement.getText(prop);
		//convert etag to file path
		int len = etag.length();
		// The etag must be at least three characters long and enclosed in double quotes. The text
		// between the quotes is parsed as the numeric content id; a quoted 123456 gives 123456,
		// and a non-numeric id throws NumberFormatException.
		if (len < 3 || '"'!=etag.charAt(0) || '"'!=etag.charAt(len-1)) {
			fail("unexpected etag format: "+etag);
		}
		etag = etag.substring(1,len-1);
		long contentid = Long.parseLong(etag);
		// The mapped content file must exist before deletion, and the result of delete is returned
		// to the caller.
		File content = createDBFSName(fs.basecoll, contentid);
		assertTrue("content does not exist: uri="+uri+" path="+content,
			content.exists());
		return content.delete();
	}

	/**
	 * Two directory levels of 100 folders each. DIR_STRUCT[1] also bounds the numeric folder names
	 * that assureEmptyDBFSContentCollection searches.
	 */
	private final static int[] DIR_STRUCT = {100,100};
	/**
	 * Each level takes the id modulo its radix and then divides. For id 123456: 123456 % 100 = 56,
	 * then 1234 % 100 = 34, giving parent/content/56/34/123456.CONTENT.
	 */
	private File createDBFSName(final File parent, final long id) {
		StringBuffer sb = new StringBuffer(128);
		sb.append(parent.getPath());
		// strip a trailing slash
		int len = sb.length();
		// Only a trailing '/' is stripped, and '/' is the separator appended below.
		if (len > 0 && sb.charAt(len-1) == '/') {
			sb.delete(len-1,len);
		}
		sb.append("/content");
		long tmpId = id;
		int n = DIR_STRUCT.length;
		for (int i=0;i<n;i++) {
			int radix = DIR_STRUCT[i];
			sb.append('/').append(tmpId % radix);
			tmpId /= radix;
		}
		sb.append('/').append(id).append(".CONTENT");
		return new File(sb.toString());
	}

	private String assureEmptyDBFSContentCollection() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		String candidate = "0";
		File candir = new File(fs.basecoll, candidate);
		// When folder "0" does not exist, it is created and returned as the empty candidate.
		if (!candir.exists()) {
			assertTrue("unable to create empty dir: "+candir,
				candir.mkdirs());
			return candidate;
		} else {
			//if there are numerical subfolders only
			//and recursively all subfolders are empty
			//then we have an almost empty dbfs content
			//structure
			if (isAlmostEmpty(candir) && hasNumericalNames(candir, 0, DIR_STRUCT[1])) {
				return candidate;
			} else {
				// fallback: look for an empty folder
				for (int i=0;i<DIR_STRUCT[1];i++) {
					candidate = "0/"+i;
					candir = new File(fs.basecoll, candidate);
					if (!candir.exists()) {
						assertTrue("unable to create empty dir: "+candir,
							candir.mkdirs());
						return candidate;
					}
					else {
						String[] entries = candir.list();
						if (entries.length == 0) {
							return candidate;
						}
					}
				}
				assertTrue("unable to find/create empty dir in dbfs content: "
					+fs.basecoll, false);
			}
		}
		return null;
	}

	/**
	 * Checks only the file's own name and its direct children's names, not deeper ones. A
	 * non-numeric name throws NumberFormatException, which becomes false. For example, "0" holding
	 * "3" and "57" with bounds 0 and 100 gives true, and a child "x" gives false. A regular file
	 * with an in-range numeric name also gives true.
	 */
	private boolean hasNumericalNames(File file, int lower, int upper) {
		try {
			int i = Integer.parseInt(file.getName());
			if (i >= lower && i < upper) {
				if (file.isDirectory()) {
					String[] kids = file.list();
					for (int j=0;j<kids.length;j++) {
						int k = Integer.parseInt(kids[j]);
						if (k < lower || k >= upper) {
							return false;
						}
					}
					return true;
				}
				return true;
			}
			return false;
		}
		catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * True when dir has no entries or cannot be listed, or when every entry is a directory that is
	 * itself almost empty. A single regular file anywhere below gives false; a bare chain such as
	 * 0/5/7 counts as almost empty.
	 */
	private boolean isAlmostEmpty(File dir) {
		File[] kids = dir.listFiles();
		if (kids == null || kids.length <= 0) {
			return true;
		}
		for (int i=0;i<kids.length;i++) {
			if (kids[i].isDirectory() && isAlmostEmpty(kids[i])) {
				continue;
			}
			return false;
		}
		return true;
	}


	private void assureDBFSContentCollectionGone(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		File candir = new File(fs.basecoll, path);
		assertTrue("content collection still exists: "+candir,
			!candir.exists());
	}

	private String assureLeftoverTmpFile() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		String tmppath = "tmp/";
		File tmp = null;
		// In "cmdbfs" the file is tmp/dbfs0000TEST.tmp under basecoll, and that whole relative
		// path is returned. In "cmfsdb" it is cmfs0000TEST.tmp directly under versioncoll. Any
		// other mode fails the assertion.
		if ("cmdbfs".equals(fs.mode)) {
			tmppath += "dbfs0000TEST.tmp";
			tmp = new File(fs.basecoll, tmppath);
		}
		else if ("cmfsdb".equals(fs.mode)) {
			tmppath = "cmfs0000TEST.tmp";
			tmp = new File(fs.versioncoll, tmppath);
		}
		else {
			assertTrue(
				"unknown CM repository mode: "+fs.mode,
				false);
		}
		if (!tmp.exists()) {
			tmp.createNewFile();
		}
		// 7*24*60*60*1000 is 604800000 ms, which fits in an int. Subtracting it makes the file
		// appear seven days old.
		tmp.setLastModified(System.currentTimeMillis()-7*24*60*60*1000);
		return tmppath;
	}

	private void assureTmpFileGone(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		String tmppath = "tmp/";
		File tmp = null;
		// In "cmdbfs", "tmp/" is prefixed to the given path under basecoll. In "cmfsdb", the path
		// is used as given under versioncoll. Any other mode fails the assertion.
		if ("cmdbfs".equals(fs.mode)) {
			tmppath += path;
			tmp = new File(fs.basecoll, tmppath);
		}
		else if ("cmfsdb".equals(fs.mode)) {
			tmppath = path;
			tmp = new File(fs.versioncoll, tmppath);
		}
		else {
			assertTrue(
				"unknown CM repository mode: "+fs.mode,
				false);
		}
		assertTrue("tmp file still exists: "+tmp, !tmp.exists());
	}

	private String assureLeftoverVersion() throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		String tmppath = "versions/0/0/00000.noversion";
		File tmp = null;
		// Only "cmfsdb" is supported. The placeholder is created under versioncoll together with
		// any missing parent folders, backdated seven days, and its relative path is returned for
		// removeLeftoverVersion.
		if ("cmfsdb".equals(fs.mode)) {
			tmp = new File(fs.versioncoll, tmppath);
		}
		else {
			assertTrue(
				"unsuuported CM repository mode: "+fs.mode,
				false);
		}
		if (!tmp.exists()) {
			File pdir = tmp.getParentFile();
			if (!pdir.exists()) {
				pdir.mkdirs();
			}
			tmp.createNewFile();
		}
		tmp.setLastModified(System.currentTimeMillis()-7*24*60*60*1000);
		return tmppath;
	}

	private void removeLeftoverVersion(String path) throws Exception {
		FSBasedRepository fs = (FS == null) ? initFS() : FS;
		File tmp = null;
		if ("cmfsdb".equals(fs.mode)) {
			tmp = new File(fs.versioncoll, path);
		}
		else {
			assertTrue(
				"unsupported CM repository mode: "+fs.mode,
				false);
		}
		// A file that is already missing is not treated as an error.
		if (tmp.exists()) {
			tmp.delete();
		}
	}

	public static final Name N_SAP_link_type = new Name("http://torberel.com/xmlns/cm/webdav", "link-type");
	/**
	 * A link-type element wrapping an empty internal-link element, inserted into the MKREDIRECTREF
	 * bodies of cases 1, 27 and 28. It must stay declared after N_SAP_link_type, because static
	 * fields initialise in textual order.
	 */
	public static final String ELEMENT_type_internal_link = new StringBuffer()
		.append(N_SAP_link_type.getStartTag())
		.append(Consts.N_SAP_internal_link.getEmptyTag())
		.append(N_SAP_link_type.getEndTag())
		.toString();

	/**
	 * Static so that the result of case 1's probe reaches cases 27 and 28, which run as other
	 * instances. It starts true and is set back to true by the cleanup case.
	 */
	private static boolean supportsInternalLinks = true; // optimistic default
}
