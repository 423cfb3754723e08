/*
 * Names the attributes that controls read from an IFormControl through getAttribute; the string
 * value, not the constant name, is what gets looked up, and implementing the interface lets
 * classes use the names unqualified.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

public interface ControlConstants {
   /**
    * Fields of an interface are implicitly public, static and final, so each is a compile-time
    * constant inlined into the classes that use it, which must be recompiled after a value
    * changes.
    */
   final static String FCATTR_CAPTION = "caption";
   final static String FCATTR_NAME ="name";
   /**
    * propertyRef and schemaRef hold the paths Control turns into property and data XPaths;
    * genErrorNode and ControlFactory look them up by the same literal strings, so changing these
    * values alone would make the two disagree.
    */
   final static String FCATTR_PROPREF ="propertyRef";
   final static String FCATTR_REF ="schemaRef";
   final static String FCATTR_ACTION = "action";
   /**
    * The id attribute is kept in Control's idProp, apart from the form control's own getID value.
    */
   final static String FCATTR_ID = "id";
   final static String FCATTR_PROPID = "propid";
   final static String FCATTR_LANG = "lang";
   /**
    * The class attribute is also read by its literal name: "counter" selects Counter in
    * ControlFactory, and a value starting with "ts" widens the error test in genErrorNode.
    */
   final static String FCATTR_CLASS = "class";
   final static String FCATTR_LINK = "href";
   final static String FCATTR_URL = "url";
   final static String FCATTR_STYLE = "style";
   final static String FCATTR_ERRORSTYLE = "errorstyle";
   final static String FCATTR_WIDTH= "width";
   final static String FCATTR_HEIGHT= "height";
   final static String FCATTR_DISPLAY = "display";
   final static String FCATTR_BORDER = "border";
   final static String FCATTR_CAPTION_STYLE = "caption-style";
   final static String FCATTR_HINT = "hint";
   final static String FCATTR_ONEVENT = "onevent";
   final static String FCATTR_DEFAULT = "default";
   final static String FCATTR_VALUE = "value";
   final static String FCATTR_COLSPAN = "colspan";
   final static String FCATTR_ROWSPAN = "rowspan";
   final static String FCATTR_COLS = "cols";
   final static String FCATTR_ROWS = "rows";
   final static String FCATTR_WRAP = "wrap";
   final static String FCATTR_PIXWIDTH = "pixwidth";
   final static String FCATTR_PIXHEIGHT = "pixheight";
   final static String FCATTR_XPOS="x";
   final static String FCATTR_YPOS="y";
   final static String FCATTR_TABLESTYLE= "tablestyle";
   final static String FCATTR_ROWSTYLE = "rowstyle";
   final static String FCATTR_COLSTYLE = "colstyle";
   final static String FCATTR_SIZE= "size";
   final static String FCATTR_SORTING = "sorting";
   final static String FCATTR_MAXLENGTH = "maxlength";
   final static String FCATTR_DECORATION = "decoration";
   final static String FCATTR_FONT = "font";
   final static String FCATTR_COLOR = "color";
   final static String FCATTR_ALTERNATE = "alternate";
   final static String FCATTR_ALIGN = "align";
   final static String FCATTR_VALIGN = "valign";
   final static String FCATTR_POSITIONING = "positioning";
   final static String FCATTR_BREAK = "breaks";
   final static String FCATTR_OUTPUTLINK = "link";
   final static String FCATTR_CONTROLLINK = "linkedControl";
   final static String FCATTR_EMPTY = "empty";
   final static String FCATTR_FRAME = "frame";
   final static String FCATTR_HEADER = "header";
   final static String FCATTR_MANDATORY = "mandatory";
   final static String FCATTR_ERRORMESSAGE = "errormessage";
   final static String FCATTR_HTMLFRAGMENT = "htmlfragment";
   final static String FCATTR_AUTOBUTTONS = "autobuttons";
   final static String FCATTR_FORMTAG = "formtag";
   final static String FCATTR_CONDITION = "condition";
   final static String FCATTR_BUTTONSTYLE = "buttonstyle";
   final static String FCATTR_BUTTONIMAGE = "buttonimage";
   final static String FCATTR_BACKGROUND_IMAGE = "background-image";
   final static String FCATTR_BACKGROUND_REPEAT = "background-repeat";
   final static String FCATTR_COMBOBOX_MODE ="mode";
   final static String FCATTR_CAPTION_DATE="caption_date";
   final static String FCATTR_CAPTION_TIME="caption_time";
   final static String FCATTR_BUTTONTEXT_DATE="buttontext_date";
   final static String FCATTR_BUTTONTEXT_TIME="buttontext_time";
   final static String FCATTR_BUTTONIMAGE_DATE="buttonimage_date";
   final static String FCATTR_BUTTONIMAGE_TIME="buttonimage_time";
   final static String FCATTR_SIZE_DATE="size_date";
   final static String FCATTR_SIZE_TIME="size_time";
   final static String FCATTR_MAXLENGTH_DATE="maxlength_date";
   final static String FCATTR_MAXLENGTH_TIME="maxlength_time";
   final static String FCATTR_UNCHECKED_VALUE = "uncheckedvalue";
   final static String FCATTR_DISPLAY_AS ="displayAs";
   final static String FCATTR_STARTIN = "startin";
   final static String FCATTR_ABSOLUTETABLESIZE = "absolute_tabelsize";
   final static String FCATTR_DISPLAY_HTML = "displayHtml";
}
