/*
 * Tests the logging utilities through their public entry points: the formatter's line layout, the
 * initializer reading severities from a file, a file URL or a class path resource and noticing
 * file changes by polling, the resolver rewriting location and method names inside Java sources,
 * and the counters of the catch-block handler. Locations and the LoggingInitializer singleton are
 * shared across the JVM, so each initializer test configures a location name of its own. The
 * resolver tests go through resolveModified, which writes a temporary source, runs
 * LoggingResolver.main with /MODIFY and reads the file back.
 */
package com.torberel.wcm.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

public class LoggingTest {

  @Test
  public void formatterShortensLocationAndFillsArguments() {
    Location loc = Location.getLocation("com.torberel.test.logging.Cls");
    // errorT takes the sub-location "m(int)", a pattern with {0} and {1} placeholders and an
    // argument array, and returns the LogRecord that the formatter turns into one line.
    LogRecord rec = loc.errorT("m(int)", "value {0} of {1}", new Object[] {"a", Integer.valueOf(2)});
    String line = new LoggingFormatter().format(rec);
    // The expected location column is the last segment of the location name, "Cls", joined to the
    // sub-location and followed by the current thread's name in brackets.
    String head = "Cls.m(int) [" + Thread.currentThread().getName() + "]";
    int at = line.indexOf(head);
    // The line has to start with a date, two spaces and a time with milliseconds; (?s) lets .*
    // match across line breaks, so a trailing newline does not stop the match.
    assertTrue(line, line.matches("(?s)\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d\\.\\d{3}.*"));
    // The timestamp takes 24 characters (10 for the date, 2 spaces and 12 for the time), so the
    // location column starts two characters after it, at index 26.
    assertEquals(26, at);
    // the location column is padded to 80 characters
    assertTrue(line, line.substring(at + 80).startsWith(" Error: value a of 2"));
    // The text from extractCallstack opens with the throwable's toString form: the class name,
    // then ": " and the message.
    assertTrue(LoggingFormatter.extractCallstack(new IllegalStateException("x"))
        .startsWith("java.lang.IllegalStateException: x"));
  }

  @Test
  public void initializerConfiguresFromFileAndPollsForChanges() throws Exception {
    File conf = File.createTempFile("logging", ".properties");
    conf.deleteOnExit();
    write(conf, "com.torberel.test.logging.polled.severity=Debug\n");
    Location loc = Location.getLocation("com.torberel.test.logging.polled");

    // registerConfiguration applies the file at once, so Debug is in force right after the call.
    LoggingInitializer.getInstance().registerConfiguration(conf);
    assertTrue(loc.beDebug());

    write(conf, "com.torberel.test.logging.polled.severity=Error\n");
    // The modification time is moved 5 s ahead, so the poller sees a newer timestamp even when
    // both writes fall within the file system's timestamp resolution.
    conf.setLastModified(System.currentTimeMillis() + 5000);
    long end = System.currentTimeMillis() + 10000;
    // The loop waits at most 10 s, checking every 100 ms, and stops as soon as the new severity is
    // in force.
    while (loc.beDebug() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertFalse(loc.beDebug());
    // Severity Error turns Debug off but leaves Error on.
    assertTrue(loc.beError());
  }

  @Test
  public void initializerTakesFileUrlWithEscapedSpace() throws Exception {
    // The directory name holds a space, so the URL built through toURI carries it as %20 and the
    // initializer has to decode it to reach the file.
    File dir = java.nio.file.Files.createTempDirectory("logging conf").toFile();
    File conf = new File(dir, "logging.properties");
    conf.deleteOnExit();
    // deleteOnExit deletes in reverse order of registration, so the file goes before its
    // directory, which is then empty.
    dir.deleteOnExit();
    write(conf, "com.torberel.test.logging.url.severity=Debug\n");
    Location loc = Location.getLocation("com.torberel.test.logging.url");

    LoggingInitializer.getInstance().registerConfiguration(conf.toURI().toURL());
    assertTrue(loc.beDebug());
  }

  @Test
  public void initializerFindsResourceInClassPathEntry() {
    // not beside LoggingTest.class, but at the root of the test classes
    LoggingInitializer.getInstance().registerConfiguration(LoggingTest.class, "loggingtest.properties");
    // A name containing a slash is also resolved from the class path root.
    LoggingInitializer.getInstance().registerConfiguration(LoggingTest.class, "loggingtest/nested.properties");
    assertTrue(Location.getLocation("com.torberel.test.logging.cproot").beDebug());
    assertTrue(Location.getLocation("com.torberel.test.logging.cpnested").beDebug());
  }

  @Test
  public void resolverRewritesLocationNamesInSource() throws Exception {
    String text = resolveModified("Foo", "package com.example.demo;\n"
        + "public class Foo {\n"
        + "  private static Location log = Location.getLocation(\"wrong.Name\");\n"
        + "  public void bar(int x) {\n"
        + "    log.debugT(\"oldName\", \"hello\");\n"
        + "    log.errorT(\"something\");\n"
        + "  }\n"
        + "}\n");
    // The string argument of getLocation becomes the class literal of the package-qualified class,
    // written with a space before the closing parenthesis.
    assertTrue(text, text.contains("Location.getLocation(com.example.demo.Foo.class )"));
    // The method-name argument is replaced by the enclosing method and the call's line in the
    // source, which here are bar and 5.
    assertTrue(text, text.contains("log.debugT(\"bar(5)\", \"hello\")"));
    // A call that has only a message gets a method-name argument inserted before it, carrying its
    // own line, 6.
    assertTrue(text, text.contains("log.errorT(\"bar(6)\", \"something\")"));
  }

  @Test
  public void resolverTakesBracedFirstArgumentWhole() throws Exception {
    String text = resolveModified("Braced", "public class Braced {\n"
        + "  void bar(int a, int b) {\n"
        + "    log.entering(new Object[] {a, \"b,\" + b});\n"
        + "    log.errorT(\"done\");\n"
        + "  }\n"
        + "}\n");
    assertTrue(text, text.contains("log.entering(new Object[] {a, \"b,\" + b});\n    log.errorT(\"bar(4)\", \"done\")"));
  }

  @Test
  public void resolverQualifiesNestedClassWithOuterClass() throws Exception {
    String text = resolveModified("Outer", "package com.example.demo;\n"
        + "public class Outer {\n"
        + "  static class Inner {\n"
        + "    private static Location log = Location.getLocation(\"wrong.Name\");\n"
        + "  }\n"
        + "}\n");
    // A class nested in another is named through its outer class.
    assertTrue(text, text.contains("Location.getLocation(com.example.demo.Outer.Inner.class )"));
  }

  @Test
  public void resolverClosesSourceThatNeedsNoChange() throws Exception {
    File src = File.createTempFile("Same", ".java");
    src.deleteOnExit();
    write(src, "public class Same {\n}\n");
    // Without /MODIFY the resolver only reads the source, and the test then checks that no handle
    // to the file stays open.
    LoggingResolver.main(new String[] {"/SRC=" + src.getPath()});
    // Each entry under /proc/self/fd is a link for one descriptor open in this process, and
    // getCanonicalPath follows it to the file it points at.
    File[] fds = new File("/proc/self/fd").listFiles();
    for (int i = 0; i < fds.length; i++) {
      assertFalse(src.getCanonicalPath().equals(fds[i].getCanonicalPath()));
    }
  }

  @Test
  public void resolverKeepsCharacterAcrossReadChunks() throws Exception {
    String head = "public class Wide {\n  Location log = Location.getLocation(\"x\");\n  // ";
    // with a multibyte default charset the character starts at the last byte of the first chunk
    String note = new String("\u00e9".getBytes());
    // The head plus the padding of x characters make exactly 4095 single-byte characters, so the
    // encoded character starts at byte index 4095, the last byte of a 4096-byte chunk, and a
    // two-byte encoding spills into the next chunk.
    String text = resolveModified("Wide", head + new String(new char[4095 - head.length()]).replace('\0', 'x') + note + "\n}\n");
    // Both the rewritten getLocation and the unbroken character after the padding must appear in
    // the result.
    assertTrue(text, text.contains("getLocation(Wide.class )") && text.contains("x" + note + "\n"));
  }

  @Test
  public void catchBlockHandlerCountsHandledThrowables() {
    // The counters are static and shared across the JVM, so the test compares against the count
    // taken before it instead of an absolute number.
    long before = CatchBlockHandler.getNumNotEmptySuppressed();
    for (int i = 0; i < 3; i++) {
      CatchBlockHandler.handle("LoggingTest.catch", "ignored", new IllegalArgumentException("m"), false, true);
    }
    assertEquals(before + 3, CatchBlockHandler.getNumNotEmptySuppressed());
    // The per-type count is checked with >= because other handled IllegalArgumentExceptions in the
    // same JVM also add to it.
    assertTrue(((Counter)CatchBlockHandler.getThrowableTypes().get("IllegalArgumentException")).getCount() >= 3);
    // The statistic counts per key, and this key is used only here, so its count is exactly 3.
    assertTrue(CatchBlockHandler.getStatistic(), CatchBlockHandler.getStatistic().contains("LoggingTest.catch: 3"));
  }

  /** Writes the source to a new file, resolves it with /MODIFY and returns what it became. */
  private static String resolveModified(String name, String source) throws Exception {
    File src = File.createTempFile(name, ".java");
    src.deleteOnExit();
    write(src, source);
    LoggingResolver.main(new String[] {"/SRC=" + src.getPath(), "/MODIFY"});
    // The file is read back with the default charset, the same one FileWriter used in write.
    return new String(java.nio.file.Files.readAllBytes(src.toPath()));
  }

  private static void write(File f, String text) throws Exception {
    // FileWriter encodes with the platform default charset.
    Writer w = new FileWriter(f);
    w.write(text);
    w.close();
  }
}
