/*
 * Offers a text field that takes only digits and reads back a bounded integer string, or the
 * default when the field is empty. Input is filtered when it is inserted, but min and max apply
 * only when the value is read, so the shown text may lie outside them.
 */
package com.torberel.wcm.app.xfbuilder.client.util.optionui;

import com.torberel.wcm.app.xfbuilder.client.OptionActions;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
    This class extends a StringValTextField to allow inserting non-negative
    integers only.
*/
public class StringValNonNegativeIntegerField extends StringValTextField
{
    // string value for minimum, maximum, default: integer as string
    
    private static class PositiveIntegerDocument extends PlainDocument
    {
        public void insertString(int offs,
                                 String str,
                                 AttributeSet attributes)
                                    throws BadLocationException
        {
            if(str == null) return;

            // A single non-digit rejects the whole insertion, so pasting "12a" inserts nothing.
            char[] ch = str.toCharArray();
            
            // test if str is a sequence of digits only
            for(int i = 0; i < ch.length; i++)
                if(!Character.isDigit(ch[i])) return;
            
            super.insertString(offs, str, attributes);
        }
    }
    
    private int min;
    private int max;
    
    public String getStringValue()
    {
        // if empty, use default value
        
        String str = super.getStringValue();
        if("".equals(str)) return getDefault();
        
        // A negative min or max turns that bound off. With min 1 and max 10, "0" reads as "1" and
        // "25" reads as "10".
        if(min >= 0 || max >= 0)
        {
            try
            {
                int i = Integer.parseInt(str);

                // consider minimum
                if(min >= 0 && i < min) str = String.valueOf(min);
                
                // consider maximum
                if(max >= 0 && i > max) str = String.valueOf(max);
            }
            catch(NumberFormatException e)
            {
                // Digits too long for an int, such as "99999999999", end up here, and the text is
                // returned without clamping.
                e.printStackTrace();
            }
        }
        
        return str;
    }

    public StringValNonNegativeIntegerField(String key, String defaultVal,
            int minimum, int maximum, OptionActions.SetPropertyAction action)
    {
        // The default text also passes through the digit-only document, so a non-digit default
        // leaves both the field and getDefault empty.
        super(key, defaultVal, new PositiveIntegerDocument(), action);
        this.min = minimum;
        this.max = maximum;
    }
}
