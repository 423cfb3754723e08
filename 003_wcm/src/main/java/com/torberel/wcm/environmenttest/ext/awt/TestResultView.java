/*
 * Read-only text area, five rows by 100 columns, with a vertical scrollbar, showing a test
 * result's localized message.
 */
package com.torberel.wcm.environmenttest.ext.awt;

class TestResultView extends java.awt.TextArea {
  public TestResultView() {
    super("", 5, 100, java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY);
    setEditable(false);
    setEnabled(true);
    setForeground(java.awt.Color.black);
  }

  public void setResult(com.torberel.wcm.environmenttest.base.test.TestResult res) {
    if (res != null) {
      setText(res.getLocalizedMessage());
    }
    else {
      // Given null, the area is cleared instead of showing an old message.
      setText(null);
    }
  }

  /**
   * Prints the throwable's full stack trace into an in-memory writer and returns that text.
   */
  private String serializeThrowable(Throwable t) {
    StringBuffer ret = new StringBuffer();
    java.io.StringWriter w = new java.io.StringWriter();
    java.io.PrintWriter pw = new java.io.PrintWriter(w);
    t.printStackTrace(pw);
    pw.flush();
    pw.close();
    ret.append(w.getBuffer().toString());
    return ret.toString();
  }
}
