package com.torberel.wcm.app.xfbuilder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.server.XFBuilderServerTest;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.awt.Dialog;
import java.net.HttpURLConnection;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

/** Project details and client settings in the options dialog; cancel rolls back; a global value is saved on the server. */
public class OptionsTest {

  private static volatile AssertionError failure;

  private static void fill(java.awt.Container d, String key, String value) {
    JTextField tf = (JTextField) ClientStart.findNamed(d, key);
    assertNotNull("no field " + key, tf);
    tf.setText(value);
    tf.postActionEvent();
  }

  /** fills fields of the dialog with the given title; a failure is kept for the test, as the hook runs on the event thread */
  private static ClientStart.DialogHook filler(final String title, final String... fields) {
    return new ClientStart.DialogHook() {
      public void dialogShown(Dialog d) {
        try {
          for (int i = 0; d.getTitle().equals(title) && i < fields.length; i += 2) fill(d, fields[i], fields[i + 1]);
        } catch (AssertionError e) {
          failure = e;
        }
      }
    };
  }

  @Test
  public void setsProjectDetailsAndClientSettings() throws Exception {
    final EditorManager em = ClientStart.start();
    final ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", em.getUserLocale());
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
    final int[] result = new int[2];
    ClientStart.hook = filler(res.getString("xtit_Project_Options"), "title", "Press Release", "ServerTimeout", "55");
    ClientStart.answer = "button_yes";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        result[0] = em.getEditorView().showProjectDetail();
      }});
      ClientStart.hook = filler(res.getString("xtit_Project_Options"), "title", "Discarded");
      ClientStart.answer = "button_no";
      ClientStart.onEdt(new Runnable() { public void run() {
        result[1] = em.getEditorView().showProjectDetail();
      }});
    } finally {
      ClientStart.hook = null;
      ClientStart.answer = null;
    }
    if (failure != null) throw failure;
    assertEquals(3, result[0]);
    assertFalse(result[1] == 3);
    assertEquals("Press Release", em.getEditorModel().getProjectProperty("title"));
    assertEquals("55", em.getEditorModel().getUserSettings().getProperty("ServerTimeout"));

    // a value on the global settings pane is saved at once into the repository's
    // Global-Settings.xml on the server the options dialog names; the client logs on when asked
    XFBuilderServerTest.startServer();
    final String base = XFBuilderServerTest.base;
    final String login = res.getString("xtit_login");
    ClientStart.hook = new ClientStart.DialogHook() {
      public void dialogShown(Dialog d) {
        if (!d.getTitle().equals(login)) return;
        ((JTextField) ((JDialog) d).getContentPane().getComponent(1)).setText("administrator");
        ((JTextField) ((JDialog) d).getContentPane().getComponent(3)).setText("admin");
      }
    };
    String settings = "";
    // a global save still running would refuse the next one
    for (int i = 0; i < 100 && em.isAction(EditorManager.ACTION_SAVE); i++) Thread.sleep(100);
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        fill(em.getEditorView().ProjectDetail.getGeneralPane(), "server", base + "/");
        fill(em.getEditorView().ProjectDetail.getGeneralPane(), "preview", "servlet/preview?XMLFormID=$projectname");
      }});
      for (int i = 0; i < 100 && !settings.contains("servlet/preview"); i++) {
        Thread.sleep(100);
        HttpURLConnection con = XFBuilderServerTest.open("/docs/etc/xmlforms/XFBuilderConfig/Global-Settings.xml", true);
        if (con.getResponseCode() == 200) settings = new String(XFBuilderServerTest.read(con.getInputStream()), "UTF-8");
      }
    } finally {
      ClientStart.hook = null;
      // offline again for the other client tests: one request to the closed port, as at the start
      em.setServerConnection("http://127.0.0.1:1/");
      em.send(new Message("getServerVersion", "empty", "empty"));
      em.showCouldNotConnect();
      XFBuilderServerTest.stopServer();
    }
    assertTrue(settings, settings.contains("<preview>servlet/preview?XMLFormID=$projectname</preview>"));
  }
}
