/*
 * Builds a plain-text report of a test environment in a StringBuffer. startEnvironment must run
 * first, because it creates the buffer, remembers the environment whose results are looked up and
 * resets the line prefix. It then writes a star-framed header box. Each test adds a block framed
 * by dashed lines, starting with the current prefix. Suites write their own block and then push a
 * tab onto the prefix, so their children appear one level deeper. Localization and the line break
 * string are read from the parameters on each call.
 */
package com.torberel.wcm.environmenttest.ext.util;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;
import com.torberel.wcm.environmenttest.base.test.TestResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlainTextHandler extends AbstractResultHandler
{
	/** 
	 * A boolean parameter. Default: true. If true, then the 
	 * localized methods of Tests and Test environments will be used, instead
	 * of the non-localized ones.
	 */
	public static final String PARAM_OUTPUT_LOCALIZED = "output_localized";
	
	/** 
	 * A String parameter. Default: "\n".
	 */
	public static final String PARAM_LINEBREAK = "string_linebreak";

  
	private static final String DEFAULT_LINEBREAK = "\n";

	/**
	 * Always yields 19 characters, which is why a line holding a start or end time needs a box
	 * width of at least 31.
	 */
	private DateFormat xmlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Report state shared by every callback; it stays null until startEnvironment has run.
	 */
	private StringBuffer result;
	private ITestEnvironment env;
	/**
	 * Prefix for every line of a test block: "- " at top level, with one extra leading tab per
	 * enclosing suite.
	 */
	private String indent;

	public PlainTextHandler()
	{
		super();
	}

	public void startEnvironment(ITestEnvironment env, Date start, Date end)
	{
		result = new StringBuffer();
		this.env = env;

		boolean localized = ((Boolean)getParameter(PARAM_OUTPUT_LOCALIZED, Boolean.TRUE)).booleanValue();
		String linebr = (String)getParameter(PARAM_LINEBREAK, DEFAULT_LINEBREAK);
		String desc = localized ? env.getLocalizedDescription() : env.getDescription();
		// Box width is 18 for "Test Environment: " plus the description length, so "Demo" gives
		// 22. Any date widens it to at least 31, making each border line l + 4 = 35 stars.
		int l = desc != null ? desc.length() + "Test Environment: ".length() : 0;
		// "Start Time: " is 12 characters plus the 19-character date, so 31 is the shortest width
		// that fits a time line; "End Time: " lines are shorter and only get padded.
		if((start != null || end != null) && l < 31)
			l = 31;

		if(l > 0)
		{
			for(int i = 0; i < l + 4; i++)
				result.append('*');
			result.append(linebr);
		}

		if(desc != null)
		{
			String str = "Test Environment: " + desc;
			result.append("* " + str);
			// Pads the text to l characters so the closing " *" lines up with the border, which is
			// l + 4 wide to allow for "* " and " *".
			for(int i = str.length(); i < l; i++)
				result.append(" ");
			result.append(" *" + linebr);
		}

		if(start != null)
		{
			String str = "Start Time: " + xmlDateTimeFormat.format(start);
			result.append("* " + str);
			for(int i = str.length(); i < l; i++)
				result.append(" ");
			result.append(" *" + linebr);
		}

		if(end != null)
		{
			String str = "End Time: " + xmlDateTimeFormat.format(end);
			result.append("* " + str);
			for(int i = str.length(); i < l; i++)
				result.append(" ");
			result.append(" *" + linebr);
		}

		// The bottom border is written even when l is 0, so a header with no description and no
		// dates still comes out as four stars.
		for(int i = 0; i < l + 4; i++)
			result.append('*');
		result.append(linebr);

		result.append(linebr);
		// Reset for every environment, so a second startEnvironment call on the same handler
		// starts again at top level with an empty buffer.
		indent = "- ";
	}


	public void endEnvironment(ITestEnvironment env)
	{
		//nothing to do (so far)
	}

	public void startTest(ITest t)
	{
		boolean localized = ((Boolean)getParameter(PARAM_OUTPUT_LOCALIZED, Boolean.TRUE)).booleanValue();
		String linebr = (String)getParameter(PARAM_LINEBREAK, DEFAULT_LINEBREAK);

		// Results come from the environment stored by startEnvironment, not from the test itself.
		TestResult res = env.getResult(t);

		String name = localized ? t.getLocalizedName() : t.getName();
		if(name == null)
			name = "";

		result.append(indent + "----------------------------------------------------------------------------------------------------" + linebr);

		result.append(indent + "Test: " + name + linebr);

		//gather all available data
		String msg;
		// When localized, the detailed localized message is preferred and the short one is used
		// only if it is null; the non-localized path uses only getMessage.
		if(localized)
		{
			if(res.getDetailedLocalizedMessage() != null)
				msg = res.getDetailedLocalizedMessage();
			else
				msg = res.getLocalizedMessage();
		}
		else
			msg = res.getMessage();
		if(msg == null)
			msg = "";

		Throwable thr = res.getCause();
		String thrString = null;
		if(thr != null)
			thrString = serializeThrowable(thr, indent + "\t");

		// Maps the result to a label, and any result that is not one of the five named constants
		// prints as "Not Started".
		String resStr = getResultString(res);
		if(resStr == null)
			resStr = getResultString(TestResult.NOT_STARTED);
		String startTimeStr = null;
		if(res.getStart() != null)
			startTimeStr = xmlDateTimeFormat.format(res.getStart());
		String endTimeStr = null;
		if(res.getEnd() != null)
			endTimeStr = xmlDateTimeFormat.format(res.getEnd());


		//output the result
		result.append(indent + resStr + linebr);
		if(startTimeStr != null)
			result.append(indent + "\t" + "Start Time: " + startTimeStr + linebr);
		if(endTimeStr != null)
			result.append(indent + "\t" + "End Time: " + endTimeStr + linebr);
		result.append(indent + "\t" + linebr);
		// The message line is written even when it is empty, which keeps the block shape the same
		// for every test.
		result.append(indent + "\t" + msg + linebr );
		if(thrString != null)
		{
			result.append(indent + "\t" + linebr);
			result.append(indent + "\t" + "Throwable: " + linebr );

			result.append(thrString + linebr);
		}
	}

	public void endTest(ITest t)
	{
		String linebr = (String)getParameter(PARAM_LINEBREAK, DEFAULT_LINEBREAK);
		// Closes the block opened by startTest and adds a blank line before the next block.
		result.append(indent + "----------------------------------------------------------------------------------------------------" + linebr + linebr);
	}

	public void startTestSuite(ITestSuite t)
	{
		String linebr = (String)getParameter(PARAM_LINEBREAK, DEFAULT_LINEBREAK);
		// A suite reports its own result as an ordinary test block, still at the parent's indent.
		startTest(t);
		result.append(linebr);
		// Children then print one tab deeper; for example, "- " becomes "\t- ".
		indent = "\t" + indent;
	}

	public void endTestSuite(ITestSuite t)
	{
		String linebr = (String)getParameter(PARAM_LINEBREAK, DEFAULT_LINEBREAK);
		result.append(linebr);
		// Drops the tab that startTestSuite added, so "\t\t- " returns to "\t- " and the suite's
		// closing dashed line matches its opening one; this only holds while suite start and end
		// calls are balanced.
		indent = indent.substring(1);
		endTest(t);
	}

	public Object getResult()
	{
		return result.toString();
	}
	
	private String getResultString(TestResult res)
	{
		// The checks run in order and fall through to "Not Started" for anything else, including
		// NOT_STARTED itself.
		if(TestResult.OK.equals(res))
			return "OK";
		if(TestResult.INIT_FAILED.equals(res))
			return "! Init Failed !";
		if(TestResult.TEST_FAILED.equals(res))
			return "! Test Failed !";
		if(TestResult.FINISH_FAILED.equals(res))
			return "! Finish Failed !";
		if(TestResult.RUNNING.equals(res))
			return "Running";
		else
			return "Not Started";
	}

	private static String serializeThrowable(Throwable t, String indent)
	{
		StringBuffer ret = new StringBuffer();
		
		//serialize the stack trace
		StringWriter w = new StringWriter();
		// printStackTrace writes the whole trace through this writer, and flush pushes everything
		// into the StringWriter before its buffer is read.
		IndentWriter pw = new IndentWriter(w,indent);
		t.printStackTrace(pw);
		pw.flush();
		pw.close();
		ret.append(w.getBuffer().toString());
		return ret.toString();
	}

	/**
	 * PrintWriter that writes the indent string before the first character of every line. The
	 * newline flag is raised by each println overload and cleared by the first later write.
	 */
	private static class IndentWriter extends PrintWriter
	{
	  private String indent;
	  private boolean newline;
	  
	  IndentWriter(Writer w, String indent)
	  {
	    super(w);
	    this.indent = indent;
	    // Starts true, so even the first line written gets the indent.
	    newline = true;
	  }
	  
	  public void println()
	  {
	    super.println();
	    // The flag is raised only after the super call returns, so the next write, not the rest of
	    // this call, starts the new indented line.
	    newline = true;
	  }
	  
	  public void println(boolean value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(char value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(char[] value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(double value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(float value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(int value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(long value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(Object value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void println(String value)
	  {
	    super.println(value);
	    newline = true;
	  }
	  
	  public void write(char[] buf, int off, int len)
	  {
	    if(newline)
	    {
	      // Cleared before the indent is written because PrintWriter's own write(String) forwards
	      // to the overridden write(String, int, int); clearing first stops that nested call from
	      // adding a second indent.
	      newline = false;
	      super.write(indent);
	    }
	    super.write(buf, off, len);
	  }
	  
	  public void write(char[] buf)
	  {
	    if(newline)
	    {
	      newline = false;
	      super.write(indent);
	    }
	    super.write(buf);
	  }
	  
	  public void write(int c)
	  {
	    if(newline)
	    {
	      newline = false;
	      super.write(indent);
	    }
	    super.write(c);
	  }
	  
	  public void write(String s, int off, int len)
	  {
	    if(newline)
	    {
	      newline = false;
	      super.write(indent);
	    }
	    super.write(s, off, len);
	  }
	  
	  public void write(String s)
	  {
	    if(newline)
	    {
	      newline = false;
	      super.write(indent);
	    }
	    super.write(s);
	  }
	}

}
