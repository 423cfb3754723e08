/*
 * Maps a form control's type to the chain of controls that renders it, through a single lazily
 * created factory.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.controls;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;

public class ControlFactory {
   private static ControlFactory instance = null;

   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public static synchronized ControlFactory getInstance() {
      if (instance == null) {
         instance = new ControlFactory();
      }
      return instance;
   }

   private ControlFactory () {
   }

   public IControl getControl (IFormControl fc) {
      Control con, td;
      TextValue tv;

      // Types other than output, button and image yield null, which callers must handle.
      switch (fc.getType()) {
      case IFormControl.TYPE_OUTPUT:
         String cl = fc.getAttribute("class");
         boolean hasSchemaLink = !Control.isEmpty(fc.getAttribute("schemaRef"));
         boolean hasPropLink = !Control.isEmpty(fc.getAttribute("propertyRef"));
         // A class of "counter", in any letter case, wins over schema or property refs; Output
         // needs either ref, and otherwise the value is a Label.
         if ("counter".equalsIgnoreCase(cl))
            tv = new Counter(fc);
         else if (hasSchemaLink || hasPropLink)
            tv = new Output(fc);
         else
            tv = new Label(fc);
         // TYPE_OUTPUT builds the chain Text, Link, TextDecoration, then the value; TYPE_IMAGE is a single
         // Line.
         td = new TextDecoration (tv);
         con = new Link(td);
         return new Text(con);
      case IFormControl.TYPE_BUTTON:
         tv = new Label(fc);
         con = new Link(tv);
         return new Button (con);
      case IFormControl.TYPE_IMAGE:
         return new Line(fc);
      default:
         return null;
      }
   }
}
