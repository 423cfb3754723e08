/*
 * Stand-in for the portal page toolkit's text design (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb.enums;

public final class TextViewDesign {
  public static final TextViewDesign STANDARD = new TextViewDesign("span");
  public static final TextViewDesign HEADER1 = new TextViewDesign("h1");
  public static final TextViewDesign HEADER2 = new TextViewDesign("h2");
  public static final TextViewDesign HEADER3 = new TextViewDesign("h3");

  private final String tag;

  private TextViewDesign(String tag) {
    this.tag = tag;
  }

  /** The HTML element the text is written in. */
  public String getTag() {
    return tag;
  }
}
