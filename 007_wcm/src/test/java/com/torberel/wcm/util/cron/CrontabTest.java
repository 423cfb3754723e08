/*
 * Tests Crontab. A crontab line holds tab-separated fields for weekday, day, month, year, hour and
 * minute, followed by the class name of an ICronAction and its parameter; each run executes the
 * lines whose date fields match. Record appends each parameter to the static RUNS list, so tests
 * clear it before running. Repeated actions registered on the crontab run on its ticks too,
 * whether or not there is crontab data.
 */
package com.torberel.wcm.util.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.URL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CrontabTest {

  /**
   * Static because a crontab line names the action only by class, so the test has no instance of
   * its own to read results from.
   */
  static final List RUNS = Collections.synchronizedList(new ArrayList());

  /** An action a crontab line names. */
  public static class Record implements ICronAction {
    public void execute(String theParam) {
      // Trimmed because the parameter text can carry the whitespace around it.
      RUNS.add(theParam.trim());
    }
  }

  @Test
  public void crontabReadThroughUrlRunsMatchingLinesAndRepeatedActions() throws Exception {
    File tab = File.createTempFile("crontab", ".txt");
    tab.deleteOnExit();
    FileWriter w = new FileWriter(tab);
    String action = Record.class.getName();
    w.write("# weekday day month year hour minute action parameter\n");
    w.write("*\t*\t*\t*\t*\t*\t" + action + "\tevery minute\n");
    // The year 1999 can never match, so this line must never run.
    w.write("*\t*\t*\t1999\t*\t*\t" + action + "\tlong ago\n");
    w.close();

    Crontab crontab = new Crontab(new CrontabDataURL(new URL(tab.toURI().toString())));
    crontab.read();
    final List repeated = new ArrayList();
    crontab.registerRepeatedAction(new IRepeatedAction() {
      public void executeRepeatedAction(Object theParam) {
        repeated.add(theParam);
      }
    }, 0, 0, "once");

    RUNS.clear();
    crontab.run();
    // Only the all-wildcard line matches; each later run checks the lines again and adds one more
    // entry.
    assertEquals(Collections.singletonList("every minute"), RUNS);
    crontab.run();
    assertEquals(2, RUNS.size());
    // an action registered to run once is gone after its run
    assertEquals(Collections.singletonList("once"), repeated);

    try {
      // A URL whose file does not exist is refused with WcmException when the crontab data is
      // created.
      new CrontabDataURL(new URL(new File(tab.getPath() + ".missing").toURI().toString()));
      fail();
    } catch (WcmException expected) {
    }
  }

  @Test
  public void repeatedActionsRunWithoutCrontabDataUntilDeregistered() throws Exception {
    // Null crontab data: only repeated actions run.
    Crontab crontab = new Crontab(null);
    final List repeated = new ArrayList();
    IRepeatedAction action = new IRepeatedAction() {
      public void executeRepeatedAction(Object theParam) {
        repeated.add(theParam);
      }
    };
    crontab.registerRepeatedAction(action, 0, 1, "tick");
    crontab.run();
    assertEquals(Collections.singletonList("tick"), repeated);
    crontab.deregisterRepeatedAction(action);
    crontab.run();
    // After deregistration, further runs no longer call the action.
    assertEquals(1, repeated.size());
  }

  @Test
  public void catchUpRunsEveryLineOfTheLatestPastMinute() throws Exception {
    // Two hours before now, wrapping past midnight: at 01:15 it is (1 + 22) % 24 = 23.
    String hour = "\t" + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 22) % 24 + "\t";
    String action = "\t" + Record.class.getName() + "\t";
    final String lines = "*\t*\t*\t*" + hour + "0,59" + action + "A\n"
        + "*\t*\t*\t*" + hour + "30" + action + "B\n"
        + "*\t*\t*\t*" + hour + "59" + action + "C\n";
    Crontab crontab = new Crontab(new ICrontabData() {
      public String getName() { return "two hours ago"; }
      public InputStream getInputStream() { return new ByteArrayInputStream(lines.getBytes()); }
      // A constant modification time; the first run still reads the data because nothing has been
      // read before.
      public long lastModified() { return 1; }
    });

    RUNS.clear();
    // the first tick reads the new data and catches up on the lines of the latest past minute
    crontab.run();
    // For hour 23 the latest past minute is 23:59, so A (0,59) and C (59) run while B (30) does
    // not.
    assertEquals(java.util.Arrays.asList("A", "C"), RUNS);
  }

  @Test
  public void rangeFollowedByValueMatchesOnlyThose() {
    Crontab crontab = new Crontab(null);
    Calendar at = Calendar.getInstance();
    at.set(Calendar.MINUTE, 5);
    // Minute 5 is neither in the range 1-3 nor the value 7, so the line does not match and null
    // comes back.
    assertNull(crontab.matchDate("*\t*\t*\t*\t*\t1-3,7\tAction", at));
    at.set(Calendar.MINUTE, 7);
    // On a match, matchDate returns the rest of the line after the minute field, separator
    // included.
    assertEquals("\tAction", crontab.matchDate("*\t*\t*\t*\t*\t1-3,7\tAction", at));
  }
}
