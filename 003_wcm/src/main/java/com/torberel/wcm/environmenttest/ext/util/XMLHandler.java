/*
 * Builds an XML report string for a test environment. startEnvironment writes the declaration, a
 * stylesheet instruction, the opening results element, and then the optional links, description
 * and times. Each test becomes a test element holding its testresult, and suites nest their
 * children inside a subtests element. endEnvironment closes results. All free text passes through
 * toCData, which lets only letters, digits, space and underscore through, turns newlines into br
 * elements and writes everything else as numeric character references.
 */
package com.torberel.wcm.environmenttest.ext.util;

import com.torberel.wcm.environmenttest.base.env.ITestEnvironment;
import com.torberel.wcm.environmenttest.base.test.ITest;
import com.torberel.wcm.environmenttest.base.test.ITestSuite;
import com.torberel.wcm.environmenttest.base.test.TestResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class XMLHandler extends AbstractResultHandler
{
	/** 
	 * A boolean parameter. Default: true. If true, then the 
	 * localized methods of Tests and Test environments will be used, instead
	 * of the non-localized ones.
	 */
	public static final String PARAM_OUTPUT_LOCALIZED = "output_localized";
	
	/** 
	 * A Vector parameter containing hyperlinks. The Vector will contain 2 Strings
	 * for every hyperlink. So the size of the Vector must be a multiple of 2.
	 * The first String contains the destination anchor, the second contains the
	 * text that will appear. The links are written in the order of the Vector.
	 */
	public static final String PARAM_HYPERLINKS = "hyperlinks";
	
	private DateFormat xmlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Characters that toCData copies as they are: 26 lower-case letters, 26 upper-case letters, 10
	 * digits, space and underscore.
	 */
	private static BitSet cdata;
	
	static
	{
		initCData();
	}
	
	private static void initCData()
	{
		cdata = new BitSet();
	
		for (int c = 'a'; c <= 'z'; c++)
			cdata.set(c);
	
		for (int c = 'A'; c <= 'Z'; c++)
			cdata.set(c);
	
		// Covers digits 1 to 9; '0' is set separately just below.
		for (int c = '1'; c <= '9'; c++)
			cdata.set(c);
			
		cdata.set('0');
		cdata.set(' ');
		cdata.set('_');
	}

	/**
	 * Null until startEnvironment creates it, so that call has to come before any other callback.
	 */
	private StringBuffer result;
	private ITestEnvironment env;

	public XMLHandler()
	{
		super();
	}


    public void startEnvironment(ITestEnvironment env, Date start, Date end)
	{
		result = new StringBuffer();
		this.env = env;
		
    	boolean localized = ((Boolean)getParameter(PARAM_OUTPUT_LOCALIZED, Boolean.TRUE)).booleanValue();
		Vector links = (Vector)getParameter(PARAM_HYPERLINKS);
		
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		result.append("<?xml-stylesheet type=\"text/xsl\" href=\"result.xsl\"?>");
		result.append("<results>");
		
		if(links != null)
		{
			// Reads two elements per pass, the destination and then the link text, and escapes
			// both.
			for(Enumeration en = links.elements(); en.hasMoreElements(); )
			{
			  String dst = (String)en.nextElement();
			  String text = (String)en.nextElement();
			  result.append("<link linkdst=\"" + toCData(dst) + "\">" + toCData(text) + "</link>");
			}
		}
		
		String desc = localized ? env.getLocalizedDescription() : env.getDescription();
		if(desc != null)
			result.append("<description>" + toCData(desc) + "</description>");
		
		if(start != null)
			result.append("<start>" + xmlDateTimeFormat.format(start) + "</start>");
		if(end != null)
			result.append("<end>" + xmlDateTimeFormat.format(end) + "</end>");
   	}
    
    public void endEnvironment(ITestEnvironment env)
    {
    	result.append("</results>");
    }
    
    public void startTest(ITest t)
    {
    	boolean localized = ((Boolean)getParameter(PARAM_OUTPUT_LOCALIZED, Boolean.TRUE)).booleanValue();

        TestResult res = env.getResult(t);
    	
		// toCData returns null only for a null input, so the null check below covers a test
		// without a name.
		String name = localized ? toCData(t.getLocalizedName()) : toCData(t.getName());
		if(name == null)
			name = "";
		
		//gather all available data
		String msg;
		if(localized)
		{
			if(res.getDetailedLocalizedMessage() != null)
				msg = toCData(res.getDetailedLocalizedMessage());
			else
				msg = toCData(res.getLocalizedMessage());
		}
		else
			msg = toCData(res.getMessage());
		if(msg == null)
			msg = "";
			
		Throwable thr = res.getCause();
		String thrString = null;
		// Escaping the stack trace turns its line breaks into br elements and its tabs, dots and
		// brackets into character references.
		if(thr != null)
			thrString = toCData(serializeThrowable(thr));
			
		// The result is written as its numeric id rather than a label.
		String resStr = toCData(String.valueOf(res.getId()));
		if(resStr == null)
			resStr = String.valueOf(TestResult.NOT_STARTED.getId());
		String startTimeStr = null;
		if(res.getStart() != null)
			startTimeStr = xmlDateTimeFormat.format(res.getStart());
		String endTimeStr = null;
		if(res.getEnd() != null)
			endTimeStr = xmlDateTimeFormat.format(res.getEnd());

		result.append("<test id=\"" + t.getId() + "\">");
		result.append("<name>" + name + "</name>");
		result.append("<testresult>");
		if(startTimeStr != null)
			result.append("<start>" + startTimeStr + "</start>");
		if(endTimeStr != null)
			result.append("<end>" + endTimeStr + "</end>");
		result.append("<result>" + resStr + "</result>");
		result.append("<message>" + msg + "</message>");
		if(thrString != null)
			result.append("<throwable>" + thrString + "</throwable>");
		
		result.append("</testresult>");
    }
    
    public void endTest(ITest t)
    {
    	result.append("</test>");
    }
    
    public void startTestSuite(ITestSuite t)
    {
    	boolean localized = ((Boolean)getParameter(PARAM_OUTPUT_LOCALIZED, Boolean.TRUE)).booleanValue();

		// The suite's own test element and testresult are opened first, so its children end up
		// nested as test, then subtests, then the child tests.
		startTest(t);
		
		result.append("<subtests>");
    }
    
    public void endTestSuite(ITestSuite t)
    {
		// Must close subtests before endTest closes the suite's test element, or the elements
		// would overlap.
		result.append("</subtests>");
		
    	endTest(t);
    }
    
    public Object getResult()
    {
    	return result.toString();
    }

	private static String serializeThrowable(Throwable t)
	{
		StringBuffer ret = new StringBuffer();
		
		//serialize the stack trace
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		t.printStackTrace(pw);
		pw.flush();
		pw.close();
		ret.append(w.getBuffer().toString());
		
		return ret.toString();
	}

	/**
	 * Escapes text for element content or attribute values. For example, "a<b" becomes "a&#60;b"
	 * and "x\ny" becomes "x<br/>y".
	 */
	private static String toCData(String str)
	{
		if(str == null)
			return null;
			
	    StringBuffer ret = new StringBuffer();
	    for(int i = 0; i < str.length(); i++)
	    {
	    	char ch = str.charAt(i);
	    	if(ch == '\n')
	      		ret.append("<br/>");
	    	else
	    	{
	      		if(cdata.get(ch))
					ret.append(ch);
				else
				{
					// emit a numeric character reference built from the character's code point
					long val = str.codePointAt(i);
					// For a surrogate pair, codePointAt joins both chars into one code point, and
					// the loop skips the low surrogate, so one reference stands for the whole
					// character.
					i += Character.charCount((int) val) - 1;
					ret.append("&#");
					ret.append(String.valueOf(val));
					ret.append(';');
				}
			}
	    }
	    return ret.toString();
	}


}
