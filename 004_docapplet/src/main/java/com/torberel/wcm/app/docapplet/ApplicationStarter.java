/*
 * Launches the program that the Windows registry associates with a document. The extension is
 * taken first from the content type, via the registry's MIME database, and otherwise from the file
 * name. That extension's class key is then followed to its shell\edit\command value, or failing
 * that its shell\open\command value. The command is split into an argument array, with the
 * document substituted for %1, and run through Runtime.exec. The other public methods read the
 * same registry keys to list a file's shell verbs, its content type, or a content type's
 * extension.
 */
package com.torberel.wcm.app.docapplet;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ApplicationStarter
{
	/**
	 * Starts the application associated with the given document.
	 * 
	 */
	public static Process start(String documentFileName)
	{
		// A null content type makes startEx derive the extension from the file name alone.
		return (startEx(documentFileName, null));
	}
	public static Process startEx(String documentFileName, String contentType)
	{
		DocApplet.addTraceLine("startEx of " + documentFileName + " contentType= " + contentType);
		Runtime r = Runtime.getRuntime();
		Process p = null;
		String commandLine = null;
		String[] command = null;
		String extension = getExtensionFromContentType(contentType);
		String application = null;
		if (extension != null)
			application = findApplicationEx(extension);
		// Runs when the content type gave no extension, or that extension led to no command, so
		// the file name's own extension is the fallback.
		if (application == null)
		    application = findApplication(documentFileName);
		if (application != null)
		{
		    // commandLine is only tested for null and traced. The array built next is what
		    // actually gets executed.
		    commandLine = makeCommandLine(application, documentFileName);
		    command = makeCommandArray(application, documentFileName);
		}
	    if (commandLine != null)
	    {
	        try
	        {
	            // Passing an array avoids a second tokenization by exec. If exec throws, p stays
	            // null, so callers get null both when nothing was found and when the launch
	            // failed.
	            p = r.exec(command);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    else
		{
			System.out.println("Could not find application for: " + documentFileName);
			}
		return p;
	}

	private static String findApplication(String fileName)
	{
		DocApplet.addTraceLine("Finding application for " + fileName);
	    String extension = getExtension(fileName);
	    return findApplicationEx(extension);
	}
	private static String findApplicationEx(String extension)
	{
		String app = null;
	    if (extension != null)
	    {
			Win32RegistryValueReader r = null;
			String value = null;
			r = new Win32RegistryValueReader(extension);
			// The default value of the extension key names a class key, under which the shell
			// verbs are stored.
			app = r.getValue("");
			// Open associated application
			// Where can I find the command?
			if (app != null)
			{
				// Can I find an executable with edit command?
				r = new Win32RegistryValueReader(app + "\\shell\\edit\\command");
				value = r.getValue("");
				// The edit verb is preferred over open. If neither has a value, null is returned
				// even though a class key exists.
				if (value == null)
				{
                    // Can I find an executable with open command?
                    r = new Win32RegistryValueReader(app + "\\shell\\open\\command");
                    value = r.getValue("");
                }
                if (value != null)
                {
				    app = value;
				}
				else
					app = null;
			}
		}
DocApplet.addTraceLine("Found ApplicationEx " + app);
	    return app;
	}

	private static String makeCommandLine(String application, String fileName)
	{
DocApplet.addTraceLine("Make cmdline " + application + " fileName=" + fileName);
        String commandLine = null;
        // Example: `"C:\p.exe" "%1"` with `C:\d.doc` gives `"C:\p.exe" "C:\d.doc"`. Only the first
        // %1 is replaced, and without %1 the quoted name is appended.
        int parmPos = application.indexOf("%1");
        if (parmPos > -1)
        {
        	commandLine = application.substring(0, parmPos);
        	commandLine = commandLine + fileName;
        	commandLine = commandLine + application.substring(parmPos + 2);
        }
        else
        {
        	commandLine = application + " " + "\"" + fileName + "\"";
        }
DocApplet.addTraceLine("commandLine=" + commandLine);
		return commandLine;
	}

	private static String[] makeCommandArray(String application, String fileName)
	{
		Vector args = new Vector();
		StringBuffer current = new StringBuffer();
		boolean inQuotes = false;
		boolean hasToken = false;
		boolean hasParm = false;
		// Quotes toggle quoted mode and are dropped, and whitespace outside quotes ends a token.
		// Example: `"C:\a b\x.exe" /e "%1"` yields [C:\a b\x.exe, /e, fileName]. A quote sets
		// hasToken, so `""` produces an empty argument.
		for (int i = 0; i < application.length(); i++)
		{
			char c = application.charAt(i);
			if (c == '"')
			{
				inQuotes = !inQuotes;
				hasToken = true;
			}
			else if (!inQuotes && Character.isWhitespace(c))
			{
				if (hasToken)
				{
					hasParm |= addArgument(args, current.toString(), fileName);
					current.setLength(0);
					hasToken = false;
				}
			}
			else
			{
				current.append(c);
				hasToken = true;
			}
		}
		if (hasToken)
			hasParm |= addArgument(args, current.toString(), fileName);
		// When no token held %1, the document is passed as the last argument.
		if (!hasParm)
			args.addElement(fileName);
		String[] result = new String[args.size()];
		args.copyInto(result);
		return result;
	}

	private static boolean addArgument(Vector args, String token, String fileName)
	{
		// Replaces only the first %1 in the token and reports whether it did, so makeCommandArray
		// knows not to append the file name.
		int parmPos = token.indexOf("%1");
		if (parmPos > -1)
			token = token.substring(0, parmPos) + fileName + token.substring(parmPos + 2);
		args.addElement(token);
		return parmPos > -1;
	}
	/**
	 * Returns the extension from the given filename.
	 * The extension must start with the '.' (dot) character.
	 * 
	 */
	public static String getExtension(String fileName)
	{
	    String name = null;
	    String extension = null;
	    // The directory part is cut at the last platform separator before the dot is searched. So
	    // `C:\x.y\readme` gives null, `a.b.doc` gives `.doc`, and `a.` gives `.`.
	    int filepos = fileName.lastIndexOf(File.separator);
		if (filepos > -1)
		{
			name = fileName.substring(filepos + 1);
		}
		else
			name = fileName;
		int extpos = name.lastIndexOf(".");
		if (extpos > -1)
		    extension = name.substring(extpos);
		else
		    extension = null;
	    return extension;
	}
	public static Vector getOpenWithVerbs(String fileName)
	{
		String extension = getExtension(fileName);
	    return getOpenWithVerbsEx(extension);
	 }
	public static Vector getOpenWithVerbsEx(String extension)
	{
		Vector verbs = new Vector();
		// Returns null when there is no extension or no native library, and an empty vector when
		// the extension has no class key.
		if (extension != null && Win32RegistryValueReader.isLoaded())
		{
		    Win32RegistryValueReader r = new Win32RegistryValueReader(extension);
			String application = r.getValue("");
			if (application != null)
			{
			    r = new Win32RegistryValueReader(application + "\\shell");
			    String verbList = r.getKeys();
			    // getKeys returns the subkey names of the class key's shell key, joined by the
			    // separator.
			    StringTokenizer tokenizer = new StringTokenizer(verbList, Win32RegistryValueReader.VERBSEPARATOR);
			    while (tokenizer.hasMoreElements())
			    {
			        verbs.addElement(tokenizer.nextElement());
			     }
			   }
            return verbs;
		}
		else
		{
		    return null;
		}
	}


    /**
     * Returns the content type from the given filename.
     * The extension is extracted from the filename and then the content type is looked up in the registry.
     * 
     */
    public static String getContentType(String fileName)
    {
        String extension = getExtension(fileName);
        if (extension != null && Win32RegistryValueReader.isLoaded())
        {
            Win32RegistryValueReader r = new Win32RegistryValueReader(extension);
            return r.getValue("Content Type");
		 }
		else
		 {
		    return null;
		}
	}
    /**
     * Returns the extension for the given content type.
     * The extension is looked up in the registry.
     * 
     */
	public static String getExtensionFromContentType(String contentType)
	{
	    if (contentType != null && Win32RegistryValueReader.isLoaded())
	    {
	        Win32RegistryValueReader r = 
	        	new Win32RegistryValueReader("Mime\\Database\\Content Type\\" + contentType);
	        return r.getValue("Extension");
	    }
		else
		 {
	        return null;
	    }
	}
}
