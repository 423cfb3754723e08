/*
 * Tests EventBroker: receivers register with a template event, and Ev.isLike decides which sent
 * events reach them, with type 0 as a wildcard. Rec records the parameter and the delivering
 * thread of each event and counts down a latch for asynchronous delivery. The broker is an
 * instance field, so each test gets a fresh one, and tearDown stops it.
 */
package com.torberel.wcm.util.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class EventBrokerTest {

  /** An event of a type; a template of type 0 matches every event. */
  static class Ev implements IEvent {
    final int type;
    final Object param;
    Ev(int type, Object param) { this.type = type; this.param = param; }
    public int getType() { return type; }
    public Object getParameter() { return param; }
    public boolean isLike(IEvent template) { return template.getType() == 0 || template.getType() == type; }
    public String getDescription() { return "ev" + type; }
    public String getDescription(Locale locale) { return getDescription(); }
    public String toString() { return type + ":" + param; }
  }

  static class Rec implements IEventReceiver {
    final List got = Collections.synchronizedList(new ArrayList());
    final List threads = Collections.synchronizedList(new ArrayList());
    /**
     * A count of 0 makes countDown a no-op for tests that do not wait.
     */
    CountDownLatch latch = new CountDownLatch(0);
    public void received(IEvent event) {
      got.add(event.getParameter());
      threads.add(Thread.currentThread());
      latch.countDown();
    }
  }

  private final EventBroker broker = new EventBroker();
  private final IEventSender sender = new IEventSender() {
    public IEventList getEvents() { return null; }
  };

  @After
  public void tearDown() {
    broker.stop();
  }

  @Test
  public void deliversMatchingEventsAndHonoursHoldSuspendResume() throws Exception {
    Rec rec = new Rec();
    // The sender is registered before it sends anything.
    broker.register(sender);
    broker.register(rec, new Ev(1, null));

    broker.send(new Ev(1, "a"), sender);
    broker.send(new Ev(2, "not for rec"), sender);
    // The type-2 event matches no template of rec, so only a arrives.
    assertEquals(Collections.singletonList("a"), rec.got);
    // Synchronous delivery: the receiver runs on the sending thread.
    assertEquals(Thread.currentThread(), rec.threads.get(0));

    broker.hold(rec, true);
    assertEquals(SenderMode.HOLD, broker.getMode(rec));
    broker.send(new Ev(1, "b"), sender);
    broker.send(new Ev(1, "c"), sender);
    assertEquals(1, rec.got.size());
    // While on hold, events are queued rather than delivered; resume then delivers them in the
    // order sent.
    assertEquals(2, broker.getHoldEvents(rec).size());
    broker.resume(rec);
    assertEquals(java.util.Arrays.asList("a", "b", "c"), rec.got);

    // Suspension drops events: after resume nothing arrives, and nothing was queued.
    broker.suspend(rec);
    broker.send(new Ev(1, "dropped"), sender);
    broker.resume(rec);
    assertEquals(3, rec.got.size());
    assertEquals(0, broker.getHoldEvents(rec).size());
  }

  @Test
  public void asyncReceiverGetsEventsOnItsOwnThreadInOrder() throws Exception {
    Rec rec = new Rec();
    rec.latch = new CountDownLatch(3);
    // The last argument true asks for asynchronous delivery; the template of type 0 matches the
    // type-5 events.
    broker.register(rec, new Ev(0, null), 10, true);
    for (int i = 0; i < 3; i++) {
      broker.send(new Ev(5, Integer.valueOf(i)), sender);
    }
    // Waits at most five seconds for all three deliveries.
    assertTrue(rec.latch.await(5, TimeUnit.SECONDS));
    assertEquals(java.util.Arrays.asList(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)), rec.got);
    // The events arrive in order on a thread other than the test's.
    assertNotSame(Thread.currentThread(), rec.threads.get(0));
  }

  @Test
  public void heldEventsOfAMappedReceiverAreMappedOnce() throws Exception {
    Rec rec = new Rec();
    IEventMapper mapper = new IEventMapper() {
      public String getID() { return "m"; }
      public String getDescription() { return "m"; }
      public String getDescription(Locale locale) { return "m"; }
      public IEvent map(IEvent event) { return new Ev(event.getType(), "m(" + event.getParameter() + ")"); }
      public IEventList getEvents(IEventBroker eventBroker) { return null; }
    };
    // Registers rec with a mapper that wraps each parameter as m(...).
    broker.register(rec, new Ev(1, null), mapper);
    broker.hold(rec, true);
    broker.send(new Ev(1, "a"), sender);
    broker.resume(rec);
    broker.send(new Ev(1, "b"), sender);
    // The held event is mapped once, giving m(a) rather than m(m(a)).
    assertEquals(java.util.Arrays.asList("m(a)", "m(b)"), rec.got);
  }
}
