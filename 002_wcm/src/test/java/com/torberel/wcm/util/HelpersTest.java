/*
 * Exercises the small util helpers through their public calls: Name parsing, AbstractEnum
 * equality, string splitting, replacing, encoding and tokenizing, locale date formatting, resource
 * bundles, and the reader-writer lock, semaphore and thread helpers. Each test builds its own
 * objects, so the tests share no state. The thread tests order their events with sleeps, joins and
 * thread-state polling.
 */
package com.torberel.wcm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

import org.junit.Test;

import com.torberel.wcm.util.enums.AbstractEnum;
import com.torberel.wcm.util.factories.ThreadUtils;
import com.torberel.wcm.util.map.SoftHashMap;
import com.torberel.wcm.util.name.Name;
import com.torberel.wcm.util.resource.ResourceBundles;
import com.torberel.wcm.util.string.KMCDateFormat;
import com.torberel.wcm.util.string.StrTokenizer;
import com.torberel.wcm.util.string.StrUtil;
import com.torberel.wcm.util.threads.ReaderWriterLock;
import com.torberel.wcm.util.threads.Semaphore;

/**
 * The small helpers of the util library as their callers use them.
 */
public class HelpersTest
{
	/**
	 * A minimal enum subclass. The assertions below show that two instances with the same code are
	 * equal even when their descriptions differ, and that toString gives the description.
	 */
	private static final class Color extends AbstractEnum
	{
		static final Color RED = new Color(1, "red");

		Color(int code, String description)
		{
			super(code, description);
		}
	}

	@Test
	public void namesEnumsAndStrings() throws Exception
	{
		Name n = Name.get("{DAV:}getetag");
		assertEquals("DAV:", n.getNamespace());
		assertEquals("getetag", n.getName());
		assertEquals(Name.get("DAV:", "getetag"), n);
		try
		{
			// A name without a braced namespace must be refused; any exception type satisfies the
			// catch.
			Name.get("getetag");
			fail("name without {namespace} accepted");
		}
		catch (Exception expected)
		{
		}

		assertEquals(Color.RED, new Color(1, "rouge"));
		assertNotEquals(Color.RED, new Color(2, "red"));
		assertEquals("red", Color.RED.toString());

		assertArrayEquals(new String[] { "a", "b", "c" }, StrUtil.extractStringComponentsToArray(" a, b ,c", ',', true));
		assertEquals("x-y-z", StrUtil.replace("x.y.z", ".", "-", true));
		String[] values = { "a/b", "c;d", "" };
		assertArrayEquals(values, StrUtil.decodeStrings(StrUtil.encodeStrings(values)));

		// Multi-character delimiters split "oneANDtwoORthree" into one, two and three, so the
		// third token is "three".
		StrTokenizer tok = new StrTokenizer("oneANDtwoORthree", new String[] { "AND", "OR" });
		List tokens = new ArrayList();
		while (tok.hasMoreTokens())
			tokens.add(tok.nextToken());
		assertEquals(3, tokens.size());
		assertEquals("three", tokens.get(2));

		String de = KMCDateFormat.formatDateTime(new Date(0), Locale.GERMANY);
		// The German pattern may print the year of the epoch with four digits or with two, so
		// either form passes.
		assertTrue(de, de.contains("1970") || de.contains("70"));
	}

	@Test
	public void bundlesFormatAndReportMissingKeys()
	{
		ResourceBundles b = ResourceBundles.getBundle("com.torberel.wcm.util.config.ConfigPropertyDefRes");
		assertTrue(b.exists("err_required"));
		assertFalse(b.exists("no_such_key"));
		String text = b.getString("err_not_integer", Locale.ENGLISH, new Object[] { "Port", "x" });
		assertTrue(text, text.contains("Port") && text.contains("x"));
		try
		{
			b.getString("no_such_key");
			fail("missing key not reported");
		}
		catch (MissingResourceException expected)
		{
		}
	}

	@Test
	public void locksAndThreads() throws Exception
	{
		final ReaderWriterLock lock = new ReaderWriterLock();
		final StringBuffer order = new StringBuffer();
		lock.acquireRead();
		Thread writer = ThreadUtils.daemonize(new Runnable()
		{
			public void run()
			{
				lock.acquireWrite();
				order.append("w");
				lock.releaseWrite();
			}
		}, "writer");
		// The writer should be blocked in acquireWrite during this sleep. The result "rw" holds
		// only if it waited for the read lock, and it also shows that daemonize started the
		// thread.
		Thread.sleep(100);
		order.append("r");
		lock.releaseRead();
		writer.join(2000);
		assertTrue(writer.isDaemon());
		assertEquals("rw", order.toString());

		Semaphore s = new Semaphore();
		s.acquire();
		// A fresh semaphore can be taken once; a second acquire, even from the same thread, waits
		// 50 ms and returns false.
		assertFalse(s.acquire(50));
		s.release();
		assertTrue(s.acquire(50));

		SoftHashMap map = new SoftHashMap(2);
		map.put("k", "v");
		assertEquals("v", map.get("k"));
	}

	/** A held semaphore asked for with no time to wait is refused at once. */
	@Test(timeout = 10000)
	public void heldSemaphoreIsRefusedAtZeroTimeout()
	{
		Semaphore s = new Semaphore();
		s.acquire();
		assertFalse(s.acquire(0));
	}

	/** A waiter whose timeout ends while the semaphore is being released takes it. */
	@Test(timeout = 10000)
	public void semaphoreReleasedAsTheTimeoutEndsIsTaken() throws Exception
	{
		final Semaphore s = new Semaphore();
		final boolean[] taken = new boolean[1];
		s.acquire();
		Thread waiter = ThreadUtils.daemonize(new Runnable()
		{
			public void run()
			{
				taken[0] = s.acquire(50);
			}
		}, "waiter");
		// Spins until the waiter is parked inside its timed acquire, so the monitor block below
		// starts only after the wait has begun.
		while (waiter.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		// Holding the semaphore object's monitor for 200 ms lets the waiter's 50 ms timeout run
		// out before release is called; the waiter must still come back with the semaphore taken.
		synchronized (s)
		{
			Thread.sleep(200);
			s.release();
		}
		waiter.join();
		assertTrue(taken[0]);
	}
}
