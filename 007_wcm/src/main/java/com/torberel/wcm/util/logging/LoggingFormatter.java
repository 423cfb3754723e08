/*
 * Turns logging records into fixed-column text lines and offers a helper that renders a
 * throwable's stack trace as a string. format builds seven columns (timestamp, location with
 * thread, severity and message, separated by single spaces) and hands them to TraceFormatter's
 * align. main reads a list-formatted log file, rebuilds each record with a ListFormatter parser
 * and prints it through format.
 */
package com.torberel.wcm.util.logging;

import com.sap.tc.logging.ListFormatter;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LoggingFormatter extends TraceFormatter {
	public static String extractCallstack(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter(sw);

        e.printStackTrace(writer);
		
		return sw.toString();
	}
	
    /**
     * Convert the given LogRecord to a String.
     * 
     * @param rec
     * @return String
     */
    public String format( LogRecord rec ) {
      	String[] col = new String[7];
		int[] width = new int[7];
		int[] adjust = new int[7];

		// A new SimpleDateFormat per call, since that class is not safe to share across threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSS");
        
		col[0] = formatter.format(rec.getTime());
		width[0] = 25;
		adjust[0] = 1;

		col[1] = " ";		
		adjust[1] = 0;

		String loc = rec.getLocation();
      	// Keeps the last two dotted segments before any parameter list: "com.a.b.MyClass.run(int)"
      	// yields "MyClass.run(int)", "com.a.b.MyClass" yields "b.MyClass", and a name with fewer
      	// than two dots is kept whole.
      	int l = loc.lastIndexOf("(");
      	if (l < 0) l = loc.length();
      	l = loc.lastIndexOf(".", l);
      	l = loc.lastIndexOf(".", l - 1);
      	
      	col[2] = loc.substring(l + 1)
      			+ " [" + (rec.getThread() != null? rec.getThread().getName(): rec.getThreadName()) + "]";;
		width[2] = Math.max(80, col[2].length());
		adjust[2] = 1;

		col[3] = " ";		
		adjust[3] = 0;

		col[4] = Severity.toString(rec.getSeverity()) + ":";
		adjust[4] = 0;

		col[5] = " ";		
		adjust[5] = 0;

		// Type 0 is plain text, type 1 a MessageFormat pattern filled from the record's arguments;
		// any other type leaves the message column null.
		switch(rec.getMsgType()) {
			case 0:
				col[6] = rec.getMsgClear();
				break;
			case 1:
				col[6] = MessageFormat.format(rec.getMsgClear(), rec.getArgs().toArray());
				break;
		}
		adjust[6] = 0;

		String messageContent = super.align( col, width, adjust);

        return messageContent;
    }
    
    public static void main ( String[] argv ) {
    	if (argv.length != 1) {
    		System.err.println();
    		System.err.println("Usage: java <package>.LoggingFormatter <log file name>");
    		System.exit(-1);
    	}
    	
    	BufferedReader fileIn = null;
    	try {
    		fileIn = new BufferedReader(new FileReader(new File(argv[0])));
    	}
    	catch (Exception e) {
    		System.err.println();
    		System.err.println("Failed to open file named " + argv[0] + ": " + e);
    		System.exit(-2);
    	}
    	
    	LoggingFormatter formatter = new LoggingFormatter();
    	TransientListFormatter parser = new TransientListFormatter();
    	StringBuffer strBuff = new StringBuffer();
    	
    	try {
    		String line;
    		while ((line = fileIn.readLine()) != null) {
    			strBuff.append(line);
    			// A record ends at a line whose last character is an unescaped #; earlier lines
    			// are joined with CRLF, and trailing text without that terminator is never
    			// printed.
    			if (line.endsWith("#") && !line.endsWith("\\#")) {
    				LogRecord rec = parser.parseMsg(strBuff.toString());
    				System.out.print(formatter.format(rec));
    				strBuff.setLength(0);
    			}
    			else {
    				strBuff.append("\r\n");
    			}
    		}
    	}
    	catch (Exception e) {
    		System.err.println();
    		System.err.println("Failed to read file named " + argv[0] + ": " + e);    		
    		System.exit(-3);
    	}
    }
    
    /**
     * Gives main a public parseMsg that delegates to ListFormatter's.
     */
    private static class TransientListFormatter extends ListFormatter {
    	public LogRecord parseMsg(String msg) throws ParseException {
    		return super.parseMsg(msg);
    	}    		
    }
  
 }
