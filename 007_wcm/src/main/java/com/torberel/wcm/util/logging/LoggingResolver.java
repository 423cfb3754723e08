/*
 * Command-line tool that scans one Java source file, or every .java file under a directory tree,
 * and rewrites location constructions and logging calls so they carry the enclosing class and
 * method names. main parses the arguments into the static flags, opens the protocol, collects the
 * files into sourceFiles, compiles the six patterns and then calls resolveSource for each file, so
 * the patterns must exist before any file is resolved. resolveSource walks the text with a stack
 * of lexical states, each state choosing which pattern to search next, and patches a StringBuffer
 * copy of the file. It then hands that copy to storeSource, which writes it back only in modify
 * mode. All output goes through protocolMessage, which writes to the optional protocol file, to
 * standard output, or to both.
 */
package com.torberel.wcm.util.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Holds only static state and methods; nothing creates an instance, and the static fields are set
 * by main and read by every later step.
 */
public class LoggingResolver
{
	/**
	 * Root given by the SRC parameter; it may name a single file or a directory, and main exits
	 * with the usage text if it is still null after parsing.
	 */
	private static File sourceFileDirectory = null;
	/**
	 * Open only when a LOG parameter was given; protocolMessage skips it while null, and
	 * closeProtocol closes it, which also flushes the buffered output.
	 */
	private static PrintWriter protocolFile = null;
	/**
	 * Runs a Perforce edit before each write; it has an effect only together with modifySource,
	 * since storeSource checks that flag first.
	 */
	private static boolean usePerforce = false;
	/**
	 * Without this flag every edit stays in memory and the run only reports what it would change.
	 */
	private static boolean modifySource = false;
	/**
	 * When set, protocol text also goes to standard output, and the direct stderr error prints are
	 * skipped so errors are not shown twice.
	 */
	private static boolean protocolStdOut = false;
	/**
	 * Enables the per-token trace that protocolAnalysis writes through protocolMessage.
	 */
	private static boolean protocolAnalysis = false;
	/**
	 * Canonical paths of the files to resolve, or absolute paths where canonical resolution
	 * failed, in the order they were found.
	 */
	private static Collection sourceFiles = new ArrayList();
    /**
     * One compiler and one matcher serve every pattern and every file.
     */
    private static PatternCompiler compiler = new Perl5Compiler();
    private static PatternMatcher matcher = new Perl5Matcher();
	/**
	 * Last match from matcher; each new match overwrites it, so its groups must be read before the
	 * next contains call.
	 */
	private static MatchResult result = null;
	/**
	 * Used in FILE and CLASS state; resolveSource reads group 2 as the package, 5 as the class
	 * name, 7 and 9 as the location variable and its argument, 19 as a static block, 21 as a
	 * method name, and 22 to 27 as comment, quote and brace starts.
	 */
	private static Pattern patternFor_PackStat_ClassBegin_MethodBegin_LocInit_QuotBegin_BlockBegin_ClassMethodBlockEnd = null;
	/**
	 * Used in METHOD state: group 2 is the logging method name, 3 its first argument, 10 the ','
	 * or ';' after it, and 11 to 16 are comment, quote and brace starts.
	 */
	private static Pattern patternFor_LocStat_QuoteBegin_BlockBegin_MethodBlockEnd = null;
	/**
	 * A // comment ends at the next newline.
	 */
	private static Pattern patternFor_SRemarkEnd = null;
	private static Pattern patternFor_CRemarkEnd = null;
	/**
	 * Inside a char literal the escape alternatives come first, so a backslash-quote pair is
	 * consumed as one match and does not close the literal.
	 */
	private static Pattern patternFor_SQuotEsc_SQuotEnd = null;
	/**
	 * Inside a string literal the same three cases apply, each escape alternative also swallowing
	 * the plain characters before it.
	 */
	private static Pattern patternFor_CQuotEsc_CQuotEnd = null;
	
    /**
     * Runs in a fixed order: parse arguments, open the protocol, collect sources, compile
     * patterns, resolve each file, close the protocol; any failure before the protocol opens
     * prints the usage text and exits with -1.
     */
    public static void main(String[] args)
    {
		try
		{
			StringTokenizer arg = null;
			String key = null;
			String val = null;
			
			// Arguments containing '=' are name=value parameters; all others are switches.
			for (int i = 0; i < args.length; i++)
			{
				// Try parameter.
				if (args[i].indexOf("=") != -1)
				{
					// Splits on '=', so in /SRC=a=b the value is only a; a missing value makes
					// nextToken throw, which ends in the usage text.
					arg = new StringTokenizer(args[i], "=");
					key = arg.nextToken();
					val = arg.nextToken();
					
					// Matches any key containing SRC, ignoring case, such as /SRC or -src;
					// clearing key marks the parameter as consumed for the check below.
					if ((key != null) && key.toUpperCase().indexOf("SRC") != -1)
					{
						key = null;
						sourceFileDirectory = new File(val);
						
						if (!(sourceFileDirectory.exists()))
						{
							throw new Exception("Java source file/directory path invalid!");
						}
					}
					
					if ((key != null) && key.toUpperCase().indexOf("LOG") != -1)
					{
						key = null;
						// Opening the stream truncates an existing protocol file.
						protocolFile = new PrintWriter(new FileOutputStream(new File(val)));
					}
					
					// A key that is still set matched neither SRC nor LOG.
					if (key != null)
					{
						throw new Exception("Invalid parameter " + key + " specified!");
					}
				}
				
				// Try switch.
				else
				{
					// The first character is dropped before comparing, so any single prefix works,
					// for example /MODIFY or -modify; setting args[i] to null marks the switch as
					// consumed so the later tests skip it.
					if (args[i] != null && args[i].substring(1, args[i].length()).equalsIgnoreCase("PERFORCE"))
					{
						usePerforce = true;
						args[i] = null;
					}
					
					if (args[i] != null && args[i].substring(1, args[i].length()).equalsIgnoreCase("MODIFY"))
					{
						modifySource = true;
						args[i] = null;							
					}
					
					if (args[i] != null && args[i].substring(1, args[i].length()).equalsIgnoreCase("STDOUT"))
					{
						protocolStdOut = true;
						args[i] = null;							
					}

					if (args[i] != null && args[i].substring(1, args[i].length()).equalsIgnoreCase("ANALYSIS"))
					{
						protocolAnalysis = true;
						args[i] = null;							
					}
					
					if (
						(args[i] != null)
						&&
						(
							args[i].substring(1, args[i].length()).equalsIgnoreCase("HELP")
							||
							args[i].substring(1, args[i].length()).equalsIgnoreCase("H")
							||
							args[i].substring(1, args[i].length()).equalsIgnoreCase("?")
						)
					)
					{
						// Help is signalled as an exception only to reach the usage text below.
						throw new Exception("Help requested!");
					}
					
					// Anything not consumed above is unknown.
					if (args[i] != null)
					{
						throw new Exception("Invalid parameter " + args[i] + " specified!");
					}
				}
			}	
			
			// SRC is the only mandatory parameter.
			if (sourceFileDirectory == null)
			{
				throw new Exception("Mandatory parameter for java source file/dir path not provided!");
			}
		}
		
		catch (Exception exception)
		{
			exception.printStackTrace(System.err);
			System.err.println();
			System.err.println("Usage: java <package>.LoggingResolver /SRC=<java source file/dir path>");
			System.err.println("                                     [/LOG=<protocol file path>]");
			System.err.println("                                     [/PERFORCE] [/MODIFY]");
			System.err.println("                                     [/STDOUT] [/ANALYSIS]");
			System.err.println();
			System.err.println("Either the specified source file or all *.java files inside the specified source");
			System.err.println("directory will be parsed for location constructions and statements. If no or an");
			System.err.println("illegal class/method name is found, the class/method name will be fixed.");
			System.err.println("If the PERFORCE flag is set, the file will be checked out from Perforce (no sync");
			System.err.println("will be done; just edit). If and only if the MODIFY flag is set, the file will");
			System.err.println("be modified and written back to disk.");
			System.err.println("The program will print out a list of all modified files. A protocol file, if the");
			System.err.println("the parameter is provided, will contain a more verbose protocol. If the ANALYSIS");
			System.err.println("flag is set, a detailed parse protocol will be written. Using the STDOUT flag,");
			System.err.println("all output will also be written to your console.");
			// Exit code -1 for any argument error, including a help request.
			System.exit(-1);
		}
		
		// Kickoff parsing.
		openProtocol();
		
		try
		{
			// A directory is scanned recursively; a single path is added as is, whether or not it
			// ends in .java.
			if (sourceFileDirectory.isDirectory())
			{
				protocolMessage("");
				protocolMessage("Identifying java sources:");
				scanDirectory(sourceFileDirectory);
			}
			else
			{
				protocolMessage("");
				protocolMessage("Requested java source:");
				String fileName = null;
				try
				{
					// The canonical path is preferred; the absolute path is the fallback when
					// resolving it fails.
					fileName = sourceFileDirectory.getCanonicalPath();
				}
				catch (IOException exception)
				{
					fileName = sourceFileDirectory.getAbsolutePath();
				}
				sourceFiles.add(new File(fileName));
				protocolMessage(fileName);
			}
		}
		
		catch (Exception exception)
		{
			protocolMessage("Failed to locate java source files in given path " + sourceFileDirectory.getAbsolutePath() + ": " + exception);
			if (!protocolStdOut)
			{
				System.err.println("Failed to locate java source files in given path " + sourceFileDirectory.getAbsolutePath() + ": " + exception);
			}
			System.exit(-1);
		}
		
		// Patterns are compiled before the loop because resolveSource reads these static fields
		// and needs them set.
		try
		{
			// An argument takes parentheses and braces up to two levels deep whole, so a comma inside
			// them does not end it; a bracket nested deeper is taken one character at a time.
			patternFor_PackStat_ClassBegin_MethodBegin_LocInit_QuotBegin_BlockBegin_ClassMethodBlockEnd = compiler.compile("(package\\s*([_$a-zA-Z][\\._$a-zA-Z0-9]*)\\s*;)|(\\s*(interface|class)\\s+([^\\s=;\"\\{]+)\\s*[^=;\"\\{]*\\{)|(([_$a-zA-Z][_$a-zA-Z0-9]*)\\s*=\\s*(new\\s+Location|[^;]+\\.getLocation)\\s*\\(\\s*((('([^\\\\']*|\\\\'|\\\\[^'])*')|(\"([^\\\\\"]*|\\\\\"|\\\\[^\"])*\")|[({][^(){}'\";]*(?:(?:'[^\\\\']*(?:\\\\.[^\\\\']*)*'|\"[^\\\\\"]*(?:\\\\.[^\\\\\"]*)*\"|[({][^(){}'\";]*(?:(?:'[^\\\\']*(?:\\\\.[^\\\\']*)*'|\"[^\\\\\"]*(?:\\\\.[^\\\\\"]*)*\")[^(){}'\";]*)*[)}])[^(){}'\";]*)*[)}]|([^,;'\"({])*|[({])*)\\s*(,|;))|(\\s*((static)\\s*|(([_$a-zA-Z][_$a-zA-Z0-9]*)\\s*\\([^\\)]*\\)[^=;\"\\{]*))\\{)|(//)|(/\\*)|(')|(\")|(\\{)|(\\})");
			patternFor_LocStat_QuoteBegin_BlockBegin_MethodBlockEnd = compiler.compile("([_$a-zA-Z][_$a-zA-Z0-9]*\\.(entering|debugT|infoT|warningT|errorT|fatalT|assertion|throwing)\\s*\\(\\s*((('([^\\\\']*|\\\\'|\\\\[^'])*')|(\"([^\\\\\"]*|\\\\\"|\\\\[^\"])*\")|[({][^(){}'\";]*(?:(?:'[^\\\\']*(?:\\\\.[^\\\\']*)*'|\"[^\\\\\"]*(?:\\\\.[^\\\\\"]*)*\"|[({][^(){}'\";]*(?:(?:'[^\\\\']*(?:\\\\.[^\\\\']*)*'|\"[^\\\\\"]*(?:\\\\.[^\\\\\"]*)*\")[^(){}'\";]*)*[)}])[^(){}'\";]*)*[)}]|([^,;'\"({])*|[({])*)\\s*(,|;))|(//)|(/\\*)|(')|(\")|(\\{)|(\\})");
			patternFor_SRemarkEnd = compiler.compile("\\n");
			patternFor_CRemarkEnd = compiler.compile("\\*/");
			patternFor_SQuotEsc_SQuotEnd = compiler.compile("(\\\\\\\\)|(\\\\')|(')");
			patternFor_CQuotEsc_CQuotEnd = compiler.compile("([^\\\\\\\"]*\\\\\\\\)|([^\\\\\\\"]*\\\\\")|(\")");
			
			protocolMessage("");
			protocolMessage("Resolving java sources:");
			Iterator iter = sourceFiles.iterator();
			// resolveSource catches and logs its own failures, so one malformed file does not stop
			// the loop; only exceptions escaping it end the run here.
			while (iter.hasNext())
			{
				File sourceFile = (File)(iter.next());
				resolveSource(sourceFile);
			}
		}
		
		catch (Exception exception)
		{
			protocolMessage("Failed to resolve java source files: " + exception);
			if (!protocolStdOut)
			{
				System.err.println("Failed to resolve java source files: " + exception);
			}
			System.exit(-1);
		}
		
		// Finish parsing.
		closeProtocol();
    }
    
    /**
     * Writes content over sourceFile only in modify mode; otherwise it does nothing, which makes a
     * run without /MODIFY a simulation. Failures are logged and not rethrown, so resolveSource and
     * the file loop continue.
     */
    public static void storeSource(File sourceFile, StringBuffer content)
    {
		if (modifySource)
		{
			try
			{
				if (usePerforce)
				{
					try
					{
						// p4 edit must succeed before the write; a non-zero exit code or an exec
						// failure is logged, rethrown and caught below, so the file is then left
						// unwritten.
						Process perforceProcess = Runtime.getRuntime().exec("p4 edit " + sourceFile.getAbsolutePath());
						perforceProcess.waitFor();
						if (perforceProcess.exitValue() != 0)
						{
							 throw new Exception("Process error code " + perforceProcess.exitValue() + " not ok.");
						}
					}
					
					catch (Exception exception)
					{
						protocolMessage("  Failed to checkout java source file " + sourceFile.getAbsolutePath() + " from perforce: " + exception);
						throw new Exception("Failed to checkout java source file " + sourceFile.getAbsolutePath() + " from perforce: " + exception);
					}
				}
				
				// Uses the platform default encoding, as the read in resolveSource does, and
				// truncates the file before writing the whole buffer.
				BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sourceFile)));
				outWriter.write(content.toString());
				outWriter.close();
			}
			
			catch (Exception exception)
			{
				protocolMessage("Failed to store java source file " + sourceFile.getAbsolutePath() + ": " + exception);
				if (!protocolStdOut)
				{
					System.err.println("Failed to store java source file " + sourceFile.getAbsolutePath() + ": " + exception);
				}
			}
		}
	}

	/**
	 * Advances a line count incrementally by adding the newlines found in the buffer between
	 * lastOffset and offset to lastLine. Example: lastLine 10 with two newlines between the
	 * offsets returns 12. Callers pass the previous match end as lastOffset, so each character is
	 * counted once and lastOffset never exceeds offset.
	 */
	private static int getLine(char[] patternMatcherBuffer, int lastLine, int lastOffset, int offset)
	{
		for (int i = lastOffset; i < offset; i++)
		{
			if (patternMatcherBuffer[i] == '\n')
			{
				lastLine++;
			}
		}
		
		return lastLine;
	}
	
	/**
	 * Depth-first walk that adds every regular file whose name ends in .java; subdirectories are
	 * entered as listFiles returns them.
	 */
	private static void scanDirectory(File directory)
	{
		File[] filesArray = directory.listFiles();
		String fileName = null;
		File file = null;
		
		// listFiles returns null when the directory cannot be read; such a directory is skipped
		// silently.
		if (filesArray != null)
		{
			for (int i = 0; i < filesArray.length; i++)
			{
				file = filesArray[i];
				
				if (file.isDirectory())
				{
					scanDirectory(file);
				}
				
				if (file.isFile() && file.getName().endsWith(".java"))
				{
					fileName = null;
					try
					{
						fileName = file.getCanonicalPath();
					}
					catch (IOException exception)
					{
						fileName = file.getAbsolutePath();
					}
					sourceFiles.add(new File(fileName));
					protocolMessage(fileName);
				}
			}
		}
	}
	
	/**
	 * Scans one file as a state machine: the top of the stack picks which pattern to search next,
	 * each match pushes or pops states, and location constructions and logging calls are rewritten
	 * in content as they are met. Exceptions are logged per file and never propagate, and nothing
	 * is written for a file that fails partway.
	 */
	private static void resolveSource(File sourceFile)
	{
		final int FILE = 0;
		final int CLASS = 1;
		final int METHOD = 2;
		final int SREMARK = 3;
		final int CREMARK = 4;
		final int SQUOT = 5;
		final int CQUOT = 6;
				
		try
		{
			// Read the source file.	
			StringBuffer content = new StringBuffer();
			
	  		InputStreamReader inStream = new InputStreamReader(new FileInputStream(sourceFile));
	  		char[] buf = new char[4096];		
	  		int len = 0;
			
	  		while ((len = inStream.read(buf)) != -1)
			{
				content.append(buf, 0, len);
			}
	  		inStream.close();
	  		
	  		// The trailing newline guarantees that a // comment on the last line finds its end;
	  		// without it the SREMARK search would fail and the file would be reported as
	  		// malformed.
	  		if ((content.length() > 0) && (content.charAt(content.length()-1) != '\n'))
	  		{
		  		content.append("\n");
			}
	  		
			// Matching runs over this snapshot of the original text while edits go into content,
			// so all match offsets are in original coordinates and delta holds how far content has
			// shifted from them.
			PatternMatcherInput patternMatcherInput = new PatternMatcherInput(content.toString());
			char[] patternMatcherBuffer = patternMatcherInput.getBuffer();
	  		boolean modified = false;
	  		int delta = 0;
	  		// line and offset carry the line count up to the last match end, so getLine only scans
	  		// the new stretch each time.
	  		int line = 1;
	  		int offset = 0;
	  		String pack = null;
			StateStack stack = new StateStack();
	  		// FILE is the bottom of the stack; an empty stack means the file is finished.
	  		stack.pushState(FILE);

			while (true)
			{
				// quit programm if stack is empty			
				if (stack.isEmpty())
				{
		  			// If we are still here something is missing.
					if (modified)
					{
						// Reached with modified still set only when a block end popped the FILE
						// state itself, that is on a surplus '}'; the edits are then dropped and
						// the file is reported. After a normal finish, modified has already been
						// reset.
						throw new Exception("Java source malformed. Mismatch of undefined reason at undefined line!");
					}
					else
					{
						return;
					}
				}

		  		// Each branch ends in continue or throw, so no case runs into the next; FILE and
		  		// CLASS share one branch.
		  		switch (stack.peekStateID())
		  		{
		  		case FILE:
		  		case CLASS:
		  			if (matcher.contains(patternMatcherInput, patternFor_PackStat_ClassBegin_MethodBegin_LocInit_QuotBegin_BlockBegin_ClassMethodBlockEnd))
		  			{
			  			// The reported line is the one containing the end of the match.
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
			  			
			  			result = matcher.getMatch();
	
			  			// package statement
			  			if ((result.group(2) != null))
			  			{	
			  				pack = result.group(2);
			  				protocolAnalysis("Line " + line + ": package statement (" + pack + ")");
						}
			  			
			  			// class begin
			  			if ((result.group(5) != null))
			  			{
							// A nested class is qualified with its enclosing class, any other with
							// the package seen so far; with no package it is the bare name. The '{'
							// is part of the class match, so the matching '}' pops this state.
							stack.pushState(CLASS, ((stack.peekStateID() == CLASS) ? (stack.peekStateArg() + ".") : ((pack == null) ? "" : (pack + "."))) + result.group(5));
			  				protocolAnalysis("Line " + line + ": class begin (" + stack.peekStateArg() + ")");
			  			}
				
			  			// location construction
			  			if ((result.group(7) != null) && (result.group(9) != null))
			  			{
							protocolAnalysis("Line " + line + ": location construction (" + result.group(7) + ")");
							
							// The expected constructor argument is the qualified class name from
							// the CLASS state plus '.class ' with a trailing space, so an argument
							// lacking exactly that text is rewritten, including one written
							// without the space. Example: in class a.b.Outer the new text is
							// a.b.Outer.class followed by a space.
							String classString = stack.peekStateArg() + ".class ";
							
							if (result.group(9).indexOf(classString) == -1)
							{
								// Group 9 runs up to the ',' or ';', so it includes the closing
								// parenthesis, and only the part before the last ')' is replaced.
								// Example: for new Location(Foo.class); group 9 is Foo.class) and
								// closingBracketPos is 9, so the nine characters Foo.class are
								// replaced.
								int closingBracketPos = result.group(9).lastIndexOf(')');
								if (closingBracketPos != -1)
								{
									// Positions in this trace are original-text offsets, without
									// delta.
									protocolAnalysis("Line " + line + ": replacing class name " + result.group(9).substring(0, closingBracketPos) + " in between positions " + result.beginOffset(9) + "-" + (result.endOffset(9) - (result.group(9).length() - closingBracketPos)) +" with " + classString);
									
									// The file path is logged once, at its first edit; in modify
									// mode without STDOUT it is also printed, so standard output
									// lists the modified files.
									if (!modified)
                                    {
                                         modified = true;
                                         protocolMessage(sourceFile.getAbsolutePath());
                                         if (modifySource && !protocolStdOut)
                                         {
                                             System.out.println(sourceFile.getAbsolutePath());
                                         }
                                    }
                                    protocolMessage("  Modifying " + result.group(7) + " construction class name " +  result.group(9).substring(0, closingBracketPos) + " to " +  classString); 
									
									// delta maps the original offsets into the already edited
									// buffer; afterwards it grows by the length difference.
									// Example: replacing nine characters with the ten-character
									// a.B.class plus space adds 1.
									content.replace(result.beginOffset(9) + delta, (result.endOffset(9) - (result.group(9).length() - closingBracketPos)) + delta, classString);
									delta += classString.length() - closingBracketPos;
								}
							}
			  			}

			  			// method begin (static initializer)
			  			if ((result.group(19) != null))
			  			{
							// A static initializer gets the name <cinit>, which then appears in
							// inserted logging names.
							stack.pushState(METHOD, "<cinit>");
			  				protocolAnalysis("Line " + line + ": method begin (" + stack.peekStateArg() + ")");
			  			}

			  			// method begin
			  			if ((result.group(21) != null))
			  			{
							stack.pushState(METHOD, result.group(21));
			  				protocolAnalysis("Line " + line + ": method begin (" + stack.peekStateArg() + ")");
			  			}

			  			// simple remark begin
			  			if (result.group(22) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": simple remark begin");
			  				stack.pushState(SREMARK);
			  			}
			  			
			  			// complex remark begin
			  			if (result.group(23) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": complex remark begin");
			  				stack.pushState(CREMARK);
			  			}
			  			
			  			// simple quotation begin
			  			if (result.group(24) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": simple quotation begin");
			  				stack.pushState(SQUOT);
			  			}
			  			
			  			// complex quotation begin
			  			if (result.group(25) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": complex quotation begin");
			  				stack.pushState(CQUOT);
			  			}
			  			
			  			// block begin
			  			if (result.group(26) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": block begin");
							// A plain '{' pushes a copy of the current state, so nested blocks
							// keep the class or method name on top and the matching '}' pops just
							// the copy. The '{' of a class or method header is part of that match
							// and pushes no copy, so its '}' pops the CLASS or METHOD state.
							stack.pushState(stack.peekState());		
			  			}
			  			
			  			// block end
			  			if (result.group(27) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": block end");
							stack.popState();
			  			}
						
						continue;
		  			}
		  			else
		  			{
		  				// No further structural match is valid only when FILE is the sole state
		  				// left: popping it empties the stack and the edited buffer is stored. A
		  				// still-open class leaves FILE below it and is reported as malformed.
		  				stack.popState();
						if (stack.isEmpty())
						{
							if (modified)
							{
								// Try to store the file.
								storeSource(sourceFile, content);
								// Resetting modified lets the next loop pass return normally
								// through the empty-stack check.
								modified = false;
							}
							continue;
						}
						else
						{
							throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
						}
		  			}
		  			
		  		case METHOD:
		  			// Logging calls are looked for only in METHOD state, and location
		  			// constructions only in FILE and CLASS state.
		  			if (matcher.contains(patternMatcherInput, patternFor_LocStat_QuoteBegin_BlockBegin_MethodBlockEnd))
		  			{
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
			  			
			  			result = matcher.getMatch();
	
			  			// location statement
			  			if ((result.group(2) != null) && (result.group(3) != null) && (result.group(10) != null))
			  			{
							protocolAnalysis("Line " + line + ": location statement (" + result.group(2) + ")");
			  				
							String methodString = "\"" + stack.peekStateArg() + "(" + line + ")\"";
							
							if (!result.group(3).trim().startsWith(methodString))
							{
								if (result.group(10).equals(";") && result.group(2).endsWith("T"))
								{
									protocolAnalysis("Line " + line + ": inserting method name " + methodString + " at position " + result.beginOffset(3));
									
									if (!modified)
                                    {
                                         modified = true;
                                         protocolMessage(sourceFile.getAbsolutePath());
                                         if (modifySource && !protocolStdOut)
                                         {
                                             System.out.println(sourceFile.getAbsolutePath());
                                         }
                                    }
                                    protocolMessage("  Modifying " + result.group(2) + " location statement method name " +  methodString); 
                                    
                                    methodString = methodString + ", ";                                    
                                    content.insert(result.beginOffset(3) + delta, methodString);
									delta += methodString.length();
								}
			  				
								// When more arguments follow, the first argument is replaced up to
								// the comma and the comma is kept; whitespace before it is
								// dropped. Example: entering("old", x) becomes
								// entering("doIt(42)", x).
								if (result.group(10).equals(","))
								{
									protocolAnalysis("Line " + line + ": replacing method name " + result.group(3) + " in between positions " + result.beginOffset(3) + "-" + result.endOffset(3) +" with " + methodString);
									
									if (!modified)
                                    {
                                         modified = true;
                                         protocolMessage(sourceFile.getAbsolutePath());
                                         if (modifySource && !protocolStdOut)
                                         {
                                             System.out.println(sourceFile.getAbsolutePath());
                                         }
                                    }
                                    protocolMessage("  Modifying " + result.group(2) + " location statement method name " +  result.group(3) + " to " + methodString); 
                                    
									content.replace(result.beginOffset(3) + delta, result.beginOffset(10) + delta, methodString);
									// delta changes by the new length minus the replaced span,
									// which runs from group 3 up to the comma.
									delta += methodString.length() - (result.beginOffset(10) - result.beginOffset(3));
								}
							}
			  			}
	
			  			// simple remark begin
			  			if (result.group(11) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": simple remark begin");
			  				stack.pushState(SREMARK);
			  			}
			  			
			  			// complex remark begin
			  			if (result.group(12) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": complex remark begin");
			  				stack.pushState(CREMARK);
			  			}
			  			
			  			// simple quotation begin
			  			if (result.group(13) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": simple quotation begin");
			  				stack.pushState(SQUOT);
			  			}
			  			
			  			// complex quotation begin
			  			if (result.group(14) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": complex quotation begin");
			  				stack.pushState(CQUOT);
			  			}

			  			// block begin
			  			if (result.group(15) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": block begin");
							// The method's own closing '}' later pops the METHOD state and returns
							// to class-level matching.
							stack.pushState(stack.peekState());		
			  			}

			  			// block end
			  			if (result.group(16) != null)
			  			{
			  				protocolAnalysis("Line " + line + ": block end");
							stack.popState();
			  			}

						continue;
		  			}
		  			else
		  			{
		  				// A method must close before the text ends; running out of matches here
		  				// means braces, comments or literals are unbalanced.
		  				throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
		  			}
		  			
		  		case SREMARK:
		  			// Searching only for the newline skips everything inside the comment,
		  			// including braces and quotes.
		  			if (matcher.contains(patternMatcherInput, patternFor_SRemarkEnd))
		  			{
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
							  			
			  			protocolAnalysis("Line " + line + ": simple remark end");
			  			stack.popState();
			  			
						continue;
		  			}
		  			else
		  			{
		  				throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
		  			}

		  		case CREMARK:
		  			if (matcher.contains(patternMatcherInput, patternFor_CRemarkEnd))
		  			{
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
							  			
			  			protocolAnalysis("Line " + line + ": complex remark end");
			  			stack.popState();
					
						continue;
		  			}
		  			else
		  			{
		  				throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
		  			}
		  					  			
		  		case SQUOT:
					// Escape matches are only traced and leave the state unchanged; only a bare
					// quote pops SQUOT, and the same holds for CQUOT below.
					if (matcher.contains(patternMatcherInput, patternFor_SQuotEsc_SQuotEnd))
		  			{
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
			  			
			  			result = matcher.getMatch();
			  			
			  			// escaped simple quotation escape
				  		if (result.group(1) != null)
				  		{
				  			protocolAnalysis("Line " + line + ": escaped simple quotation escape");
				  		}
				  			
				  		// escaped simple quotation
				  		if (result.group(2) != null)
				  		{
				  			protocolAnalysis("Line " + line + ": escaped simple quotation");
				  		}
					
						// simple quotation end
						if (result.group(3) != null)
						{
				  			protocolAnalysis("Line " + line + ": simple quotation end");
							stack.popState();	
						}
						
						continue;
		  			}
		  			else
		  			{
		  				throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
		  			}
					  			
		  		case CQUOT:
		  			if (matcher.contains(patternMatcherInput, patternFor_CQuotEsc_CQuotEnd))
		  			{
			  			line = getLine(patternMatcherBuffer, line, offset, patternMatcherInput.getCurrentOffset());
			  			offset = patternMatcherInput.getCurrentOffset();
			  			
			  			result = matcher.getMatch();
			  					  			
			  			// escaped complex quotation escape
				  		if (result.group(1) != null)
				  		{
				  			protocolAnalysis("Line " + line + ": escaped complex quotation escape");
				  		}
				  			
				  		// escaped complex quotation
				  		if (result.group(2) != null)
				  		{
				  			protocolAnalysis("Line " + line + ": escaped complex quotation");
				  		}
					
						// complex quotation end
						if (result.group(3) != null)
						{
				  			protocolAnalysis("Line " + line + ": complex quotation end");
							stack.popState();	
						}
						
						continue;
		  			}
		  			else
		  			{
		  				throw new Exception("Java source malformed in or past line " + line + " and position " + patternMatcherInput.getCurrentOffset());
		  			}
		  					  			
		  		default:
		  		}
		  	}
		}
		
		catch (Exception exception)
        {
            protocolMessage("Failed to resolve java source file " + sourceFile.getAbsolutePath() + ": " + exception);
			if (!protocolStdOut)
			{
				System.err.println("Failed to resolve java source file " + sourceFile.getAbsolutePath() + ": " + exception);
			}
        }
	}
	
	/**
	 * Writes the message only when the ANALYSIS switch is set.
	 */
	private static void protocolAnalysis(String analysis)
	{
		if (protocolAnalysis)
		{
			protocolMessage(analysis);
		}
	}
	
	/**
	 * With neither LOG nor STDOUT the message is dropped; errors then reach the user only through
	 * the stderr prints at the call sites.
	 */
	private static void protocolMessage(String message)
	{
		if (protocolFile != null)
		{
			protocolFile.println(message);
		}
		
		if (protocolStdOut)
		{
			System.out.println(message);
		}
	}
	
	/**
	 * Names Perforce only when modify mode is on as well, since storeSource runs p4 only when it
	 * writes; the bracketed tag tells whether files will be changed.
	 */
	private static void openProtocol()
	{
		protocolMessage(
			"Protocol opened on " + new Date()
			+ " to resolve file/directory " + sourceFileDirectory.getAbsolutePath()
			+ (usePerforce && modifySource ? " using Perforce" : "")
			+ " [" + (modifySource ? "WARNING: MODIFY MODE ACTIVATED" : "SIMULATION ONLY") + "]."
			);
	}
	
	/**
	 * Must come last: closing the protocol file flushes its writer, and output sent to it
	 * afterwards would be lost.
	 */
	private static void closeProtocol()
	{
		protocolMessage("");
		protocolMessage("Protocol closed on " + new Date() + ".");
        protocolMessage("");
		if (protocolFile != null)
		{
			protocolFile.close();
		}
	}
}
