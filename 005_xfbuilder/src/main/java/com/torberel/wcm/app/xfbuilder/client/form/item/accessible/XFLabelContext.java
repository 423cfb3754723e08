package com.torberel.wcm.app.xfbuilder.client.form.item.accessible;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.text.MessageFormat;

import javax.accessibility.AccessibleRole;

/** 
 * @see FormItemAccessibleContext
 */
public class XFLabelContext extends FormItemAccessibleContext {

    /** 
     * Constructor
     */
    public XFLabelContext(FormItem item) {
        // This public one-argument constructor is required by the reflective factory.
        super(item);
    }

    /**
     * return the accessible role
     */
    public AccessibleRole getAccessibleRole() {
        return FormItemAccessibleRole.XFLABEL;
    }
    
    /**
     * @see FormItemAccessibleContext
     */
     public String getAccessibleName(){
        String  parentName = null;
        //get the parent
        if(item.getParent() != null){
        parentName = item.getParent().getClass().getName();
        //delete the packagename of the className to get the name of the parent
        int idx = parentName.lastIndexOf('.');
        parentName = parentName.substring(idx+1);
        }
        // Inside an XFGroupControl the name has no coordinates. An empty caption selects a key
        // that takes no arguments.
        if(parentName != null && "XFGroupControl".equals(parentName)){
          String key="";
          String caption = item.getProperty("caption").getStringValue();
          //It depends on stored string properties that key is set correctly
          if("".equals(caption)){//caption is not set
            key = PREFIX + "XFLabel_nopos_nocapti";
            return names.getString(key);
          }
          else{
            key = PREFIX + "XFLabel_nopos";
            String val = names.getString(key);
            // The caption is passed as {0}.
            val = MessageFormat.format(val, new Object[] {caption});
            return val;
          }
        }
        else{
        String caption = item.getProperty("caption").getStringValue();
        //It depends on stored string properties that key is set correctly
        String x = item.getProperty("x").getStringValue();
        String y = item.getProperty("y").getStringValue();
        String key="";
        if("".equals(caption)){//caption is not set
          key = PREFIX + "XFLabel_nocaption";
          String val = names.getString(key);
          // Without a caption, the text receives {0}=x and {1}=y.
          val = MessageFormat.format(val, new Object[] {x,y});
          return val;
        }
        else{
          key = PREFIX + "XFLabel";
          String val = names.getString(key);
          // With a caption, the text receives {0}=caption, {1}=x and {2}=y, and the bundle text
          // must use these positions.
          val = MessageFormat.format(val, new Object[] {caption, x,y});
          return val;
        }
        }
    }
}
