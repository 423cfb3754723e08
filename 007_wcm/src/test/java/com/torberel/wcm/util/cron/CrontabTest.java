package com.torberel.wcm.util.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.uri.URL;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CrontabTest {

  static final List RUNS = Collections.synchronizedList(new ArrayList());

  /** An action a crontab line names. */
  public static class Record implements ICronAction {
    public void execute(String theParam) {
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
    assertEquals(Collections.singletonList("every minute"), RUNS);
    crontab.run();
    assertEquals(2, RUNS.size());
    // an action registered to run once is gone after its run
    assertEquals(Collections.singletonList("once"), repeated);

    try {
      new CrontabDataURL(new URL(new File(tab.getPath() + ".missing").toURI().toString()));
      fail();
    } catch (WcmException expected) {
    }
  }
}
