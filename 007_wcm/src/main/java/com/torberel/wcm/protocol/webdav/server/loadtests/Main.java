/*
 * Command-line entry that crawls a WebDAV tree. main parses the crawl command and its options;
 * crawl builds a requester factory and user context, a SummaryObserver and a WebDAVCrawler, runs
 * the walk between observer start and finish, and prints the summary. The process exits with 0
 * after a crawl and with 2 on any usage error.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IContext;
import com.torberel.wcm.util.http.IRequesterFactory;
import com.torberel.wcm.util.http.RequesterFactory;
import com.torberel.wcm.util.http.UserInfo;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.UriFactory;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class Main
{
public static void main(String[] args)
throws Exception
{
// Fewer than two arguments leaves no room for both command and URL; usage exits the JVM, so
// control does not come back here.
if (args.length < 2)
{
usage("wrong number of arguments");
}

if ("crawl".equals(args[0]))
{
// The URL is always the last argument and everything between the command and it is an option, e.g.
// "crawl --depth=3 --workers=8 url".
String tmp = args[args.length - 1];
IHierarchicalUri start = UriFactory.parseHierarchicalUri(tmp);
// Without --base, the start URL itself is the base.
IHierarchicalUri base = start;
int depth = 100;
int workers = 4;
String username = "anonymous";
String password = null;
String logfile = null;

for (int i = 1, n = args.length - 1; i < n; i++)
{
tmp = args[i];
if (tmp.startsWith("--base="))
{
tmp = tmp.substring("--base=".length());
base = UriFactory.parseHierarchicalUri(tmp);
}
else
if (tmp.startsWith("--depth="))
{
tmp = tmp.substring("--depth=".length());
// A non-numeric value throws NumberFormatException out of main instead of printing usage.
depth = Integer.parseInt(tmp);
}
else
if (tmp.startsWith("--workers="))
{
tmp = tmp.substring("--workers=".length());
workers = Integer.parseInt(tmp);
}
else
if (tmp.startsWith("--http-user="))
{
username = tmp.substring("--http-user=".length());
}
else
if (tmp.startsWith("--http-pass="))
{
password = tmp.substring("--http-pass=".length());
}
else
if (tmp.startsWith("--logfile="))
{
logfile = tmp.substring("--logfile=".length());
}
else
{
usage("unknown option: " + tmp);
}
}

crawl(start, base, username, password, depth, workers, logfile, true);
}
else
{
usage("unknown command: " + args[0]);
}
System.exit(0);
}

//---------------------------------------------------------------------
private static void usage(String message)
{
// Prints the message if given, then the help text, and ends the process with status 2; it never
// returns.
if (message != null)
{
System.err.println(message);
}
System.err.println("usage: cmd crawl [ options ] url");
System.err.println("       to crawl url via WebDAV PROPFIND, where options are");
System.err.println(" --base=url");
System.err.println("       defaults to main url, no resource outside base is crawled");
System.err.println(" --depth=n");
System.err.println("       defaults to 100, maximum link depth to follow");
System.err.println(" --workers=n");
System.err.println("       defaults to 4, number of threads to use");
System.err.println(" --http-user=username");
System.err.println("       username to use for authentication");
System.err.println(" --http-pass=password");
System.err.println("       password to use for authentication");
System.err.println(" --logfile=filename");
System.err.println("       file to log each crawled url to");
System.exit(2);
}

private static void crawl(IHierarchicalUri start,
                          IHierarchicalUri base,
                          String username,
                          String password,
                          int maxDepth,
                          int workers,
                          String logfile,
                          boolean verbose)
throws Exception
{
// Requests go against base, not start; start goes to the observer and the walk.
IRequesterFactory factory = RequesterFactory.newInstance();	
factory.setBaseURL(base.toString());
IContext context = factory.getContext("user");
// Credentials are set only on a newly created "user" context, so an existing context keeps its
// user info.
if (context.isNew())
{
context.setUserInfo(UserInfo.valueOf(username, password));
}
PrintStream log = null;
if (logfile != null)
{
// An existing log file is truncated; the stream flushes on each println, so the log stays current
// during the crawl.
FileOutputStream flog = new FileOutputStream(logfile, false);
log = new PrintStream(flog, true);
}

SummaryObserver observer =
SummaryObserver.getInstance(start, maxDepth, workers, verbose);

WebDAVCrawler crawler =
WebDAVCrawler.getInstance(factory, context, base);

// Intermediate output goes to standard out, with 1000L as the interval argument.
observer.outputIntermediateTo(System.out, 1000L);

// The log may be null when no --logfile was given; it is set before start, and the summary prints
// only after finish.
observer.setLog(log);
observer.start();
crawler.walk(start, maxDepth, workers, observer);
observer.finish();

observer.printSummary(System.out);

if (log != null)
{
log.close();  
}
}

//---------------------------------------------------------------------
}
