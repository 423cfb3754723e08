/*
 * Checks that repository exceptions built around a framework exception take their message, RID and
 * stack trace from it, that an exception without one uses its own message and RID, and that
 * exceptions chain. It then drives the static interpreter helpers for locks, lock properties,
 * property definitions, supported options and link exceptions. The test expects a null argument to
 * be refused with IllegalArgumentException and other values to come back as given.
 */
package com.torberel.wcm.repository;

import static org.junit.Assert.*;

import com.torberel.wcm.repository.enums.LinkType;
import com.torberel.wcm.repository.enums.LockDepth;
import com.torberel.wcm.repository.enums.LockScope;
import com.torberel.wcm.repository.enums.LockType;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.repository.enums.SupportedOption;
import com.torberel.wcm.util.uri.RID;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Repository exceptions wrapping the framework exceptions, and the interpreters.
 */
public class ExceptionsAndEnumsTest {

  @Test
  public void wrappedExceptionsAndInterpreters() throws Exception {
    // a wrapped framework exception gives message, RID and stack trace
    com.sap.netweaver.bc.rf.common.exception.ResourceNotFoundException modern =
        new com.sap.netweaver.bc.rf.common.exception.ResourceNotFoundException("gone", "/documents/a.txt");
    // The wrapping constructor takes only the framework exception, yet the assertions below expect
    // its message and its path, turned into a RID, to be reported.
    ResourceException wrapped = new ResourceNotFoundException(modern);
    assertEquals("gone", wrapped.getMessage());
    assertEquals(RID.getRID("/documents/a.txt"), wrapped.getRID());
    StringWriter trace = new StringWriter();
    wrapped.printStackTrace(new PrintWriter(trace));
    // The printed trace is expected to start with the framework exception's class name, so the
    // wrapped trace is printed rather than the wrapper's own.
    assertTrue(trace.toString(), trace.toString().startsWith(modern.getClass().getName()));
    // without a wrapped exception the own RID is used
    ResourceException own = new ResourceNotFoundException("missing", RID.getRID("/documents/b.txt"));
    assertEquals("missing", own.getMessage());
    assertEquals("/documents/b.txt", own.getRID().toString());
    // chained exceptions
    own.setNextResourceException(wrapped);
    // assertSame checks that the chained exception is kept as the same object, not an equal copy.
    assertSame(wrapped, own.getNextResourceException());

    // interpreters refuse null and pass everything else through
    try {
      // getType on a null lock info must throw IllegalArgumentException; reaching fail() means it
      // returned normally.
      LockInfoInterpreter.getType(null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    LockInfo lock = LockInfoInterpreter.newInstance_LockInfo(LockType.WRITE, LockScope.EXCLUSIVE, LockDepth.DEEP, "jdoe", 60, "opaquelocktoken:1");
    assertEquals(LockDepth.DEEP, LockInfoInterpreter.getDepth(lock));
    // The timeout of 60 is taken as seconds: expiration minus creation is expected to be 60 * 1000
    // = 60000 milliseconds.
    assertEquals(60000L, lock.getExpiration().getTime() - lock.getCreated().getTime());
    LockProperties lp = LockPropertiesInterpreter.newInstance_LockProperties(LockType.WRITE, LockScope.SHARED, LockDepth.SHALLOW, -1);
    // Setting the scope on a properties object created SHARED must replace it, so the getter reads
    // EXCLUSIVE back.
    LockPropertiesInterpreter.setScope(lp, LockScope.EXCLUSIVE);
    assertEquals(LockScope.EXCLUSIVE, LockPropertiesInterpreter.getScope(lp));
    assertEquals(PropertyType.LONG, PropertyDefInterpreter.getType(PropertyDefInterpreter.valueOf(PropertyType.LONG, true)));
    SupportedOptionSet options = new SupportedOptionSet();
    SupportedOptionSetInterpreter.add(options, SupportedOption.LOCKING);
    assertTrue(SupportedOptionSetInterpreter.isSupported(options, SupportedOption.LOCKING));
    assertFalse(SupportedOptionSetInterpreter.isSupported(options, SupportedOption.RENAME));
    ResourceIsLinkException link = ResourceIsLinkExceptionInterpreter.newInstance_ResourceIsLinkException(
        RID.getRID("/documents/l"), LinkType.EXTERNAL, "http://127.0.0.1/");
    assertEquals(LinkType.EXTERNAL, ResourceIsLinkExceptionInterpreter.getLinkType(link));
    try {
      ResourceInterpreter.getLinkType(null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
