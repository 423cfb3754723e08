/*
 * Checks the regex wrapper on group capture, match positions, repeated find, replaceAll and syntax
 * errors. It also checks PathPatternMatcher, first on single patterns and then on a list of two.
 * In these patterns ** spans any number of segments, while * and ? stay within one segment. The
 * list matches a path that either of its patterns covers.
 */
package com.torberel.wcm.util.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The regex wrapper and the ANT-style path patterns the repository filters are configured with.
 */
public class PatternTest
{
	@Test
	public void patternAndMatcher()
	{
		Pattern p = Pattern.compile("(\\w+)@(\\w+)\\.com", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher("mail ANN@Host.COM and bob@x.com");
		assertTrue(m.find());
		assertEquals("ANN", m.group(1));
		assertEquals(5, m.start());
		assertTrue(m.find());
		assertEquals("x", m.group(2));
		assertFalse(m.find());
		assertEquals("a-b-c", Pattern.compile(",").matcher("a,b,c").replaceAll("-"));
		try
		{
			Pattern.compile("(unclosed");
			fail("syntax error not reported");
		}
		catch (PatternSyntaxException expected)
		{
		}
	}

	@Test
	public void pathPatterns()
	{
		PathPatternMatcher docs = new PathPatternMatcher("/documents/**");
		assertTrue(docs.matches("/documents/a/b.txt"));
		// The segment after the leading slash must be exactly documents, so a longer name such as
		// documentsX does not match.
		assertFalse(docs.matches("/documentsX/a"));

		PathPatternMatcher txt = new PathPatternMatcher("/documents/*.txt");
		assertTrue(txt.matches("/documents/a.txt"));
		assertFalse(txt.matches("/documents/sub/a.txt"));

		PathPatternMatcher any = new PathPatternMatcher("**/tmp/?.log");
		assertTrue(any.matches("/var/x/tmp/1.log"));
		assertTrue(any.matches("tmp/2.log"));
		// ? stands for exactly one character, so 12.log fails; the leading ** also matches zero
		// segments, as tmp/2.log shows.
		assertFalse(any.matches("/var/tmp/12.log"));

		PathPatternMatcher oneMore = new PathPatternMatcher("/tmp/log?");
		assertTrue(oneMore.matches("/tmp/log1"));
		// ? does not match the path separator, so a trailing slash cannot fill it.
		assertFalse(oneMore.matches("/tmp/log/"));

		PathPatternMatcher several = new PathPatternMatcher(new String[] { "*.doc", "/a/**/z*" });
		assertTrue(several.matches("x.doc"));
		assertTrue(several.matches("/a/b/c/zeta"));
		assertFalse(several.matches("/a/b/c/eta"));
	}
}
