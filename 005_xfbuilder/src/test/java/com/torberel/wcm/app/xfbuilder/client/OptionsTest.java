package com.torberel.wcm.app.xfbuilder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Dialog;

import javax.swing.JTextField;

import org.junit.Test;

/** Job 7: project details and client settings in the options dialog; cancel rolls back. */
public class OptionsTest {

  private static void fill(Dialog d, String key, String value) {
    JTextField tf = (JTextField) ClientStart.findNamed(d, key);
    tf.setText(value);
    tf.postActionEvent();
  }

  @Test
  public void setsProjectDetailsAndClientSettings() throws Exception {
    final EditorManager em = ClientStart.start();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
    final int[] result = new int[2];
    ClientStart.hook = new ClientStart.DialogHook() {
      public void dialogShown(Dialog d) {
        fill(d, "title", "Press Release");
        fill(d, "ServerTimeout", "55");
      }
    };
    ClientStart.answer = "button_yes";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        result[0] = em.getEditorView().showProjectDetail();
      }});
      ClientStart.hook = new ClientStart.DialogHook() {
        public void dialogShown(Dialog d) {
          fill(d, "title", "Discarded");
        }
      };
      ClientStart.answer = "button_no";
      ClientStart.onEdt(new Runnable() { public void run() {
        result[1] = em.getEditorView().showProjectDetail();
      }});
    } finally {
      ClientStart.hook = null;
      ClientStart.answer = null;
    }
    assertEquals(3, result[0]);
    assertFalse(result[1] == 3);
    assertEquals("Press Release", em.getEditorModel().getProjectProperty("title"));
    assertEquals("55", em.getEditorModel().getUserSettings().getProperty("ServerTimeout"));
  }
}
