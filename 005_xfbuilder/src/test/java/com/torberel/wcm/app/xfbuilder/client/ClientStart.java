package com.torberel.wcm.app.xfbuilder.client;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Starts the XML Forms Builder once per test JVM the way its main method does (no server: the
 * server URL points at a closed port on 127.0.0.1), with user.home in a temporary folder, and
 * closes every modal dialog the program opens, remembering its title.
 */
public class ClientStart {

  private static EditorManager editorManager;
  private static File home;
  private static final List closedDialogs = new ArrayList();
  /** name of the button the closer presses (e.g. "button_yes"), null to just close */
  public static volatile String answer = null;
  /** called on the event thread with each modal dialog before it is answered, may be null */
  public static volatile DialogHook hook = null;

  public interface DialogHook {
    void dialogShown(Dialog d);
  }

  public static java.awt.Component findNamed(java.awt.Container c, String name) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      java.awt.Component ch = c.getComponent(i);
      if (name.equals(ch.getName())) return ch;
      if (ch instanceof java.awt.Container) {
        java.awt.Component b = findNamed((java.awt.Container) ch, name);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** The first component of the class below c, depth first. */
  public static java.awt.Component findComponent(java.awt.Container c, Class cls) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      java.awt.Component ch = c.getComponent(i);
      if (cls.isInstance(ch)) return ch;
      if (ch instanceof java.awt.Container) {
        java.awt.Component t = findComponent((java.awt.Container) ch, cls);
        if (t != null) return t;
      }
    }
    return null;
  }

  private static javax.swing.AbstractButton findButton(java.awt.Container c, String name) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      java.awt.Component ch = c.getComponent(i);
      if (ch instanceof javax.swing.AbstractButton && name.equals(ch.getName())) return (javax.swing.AbstractButton) ch;
      if (ch instanceof java.awt.Container) {
        javax.swing.AbstractButton b = findButton((java.awt.Container) ch, name);
        if (b != null) return b;
      }
    }
    return null;
  }

  public static synchronized EditorManager start() throws Exception {
    if (editorManager == null) {
      home = Files.createTempDirectory("xfbhome").toFile();
      System.setProperty("user.home", home.getPath());
      // with the translations tab
      System.setProperty("showtranslation", "true");
      Thread closer = new Thread(new Runnable() {
        public void run() {
          while (true) {
            try {
              Thread.sleep(150);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  Window[] ws = Window.getWindows();
                  for (int i = 0; i < ws.length; i++) {
                    if (ws[i] instanceof Dialog && ws[i].isShowing() && ((Dialog) ws[i]).isModal()) {
                      synchronized (closedDialogs) {
                        closedDialogs.add(((Dialog) ws[i]).getTitle());
                      }
                      if (hook != null) hook.dialogShown((Dialog) ws[i]);
                      javax.swing.AbstractButton b = answer != null ? findButton((java.awt.Container) ws[i], answer) : null;
                      if (b != null) b.doClick(); else ws[i].dispose();
                    }
                  }
                }
              });
            } catch (Exception e) {
              return;
            }
          }
        }
      }, "dialog closer");
      closer.setDaemon(true);
      closer.start();
      XFormsBuilder.main(new String[] {"SERVER=http://127.0.0.1:1/",
          "helpLink=http://127.0.0.1:1/help.html", "useSystemLaf=false"});
      editorManager = XFormsBuilder.getInstance().getEditorManager();
      onEdt(new Runnable() { public void run() { } });
    }
    return editorManager;
  }

  public static File getHome() {
    return home;
  }

  /** titles of the modal dialogs closed so far; clears the list */
  public static List takeClosedDialogs() {
    synchronized (closedDialogs) {
      List ret = new ArrayList(closedDialogs);
      closedDialogs.clear();
      return ret;
    }
  }

  /** waits until a modal dialog was closed, up to the given milliseconds; returns the titles */
  public static List waitForDialog(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      synchronized (closedDialogs) {
        if (!closedDialogs.isEmpty()) break;
      }
      Thread.sleep(50);
    }
    return takeClosedDialogs();
  }

  public static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }
}
