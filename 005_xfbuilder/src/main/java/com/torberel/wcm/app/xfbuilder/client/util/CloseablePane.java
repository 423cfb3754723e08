/*
 * A panel with a header bar, holding a replaceable title component and a close button, above a
 * replaceable content component. The close icon is loaded once into a static field by init, which
 * must run before panels are built for their buttons to show it. The pane itself does nothing on
 * close, so callers attach the behaviour with addCloseButtonListener.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.PropertyResourceHandler;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class CloseablePane
    extends JPanel
{
    private static Category log=
        Category.getInstance (CloseablePane.class.getName ());

    private static Icon         closeIcon;

    /**
     * init closeIcon
     */
    public static void init (PropertyResourceHandler resH)
    {
        // The icon path is the global IconPath property plus /close.gif. If loading fails, the
        // error is logged and closeIcon keeps its previous value.
        String s= Global.getProperty ("IconPath") + "/close.gif";
        byte[] b= null;
        try
        {
            b= resH.getResource (s);
        }
        catch (XFormsException e)
        {
            log.error ("could not load icon: " + s);
        }
        if (b != null)
        {
            closeIcon= new ImageIcon (b);
        }
    }

    private JComponent c=
        null;

    private JPanel       topPanel;

    private JComponent   titleComp= null;

    private JButton      closeButton;

    public CloseablePane ()
    {
        super (new BorderLayout ());
        topPanel= new JPanel (new BorderLayout ());
        topPanel.setBorder (BorderFactory.createEtchedBorder ());
        closeButton= new JButton (closeIcon);
        closeButton.setMargin (new Insets (1, 1, 1, 1));
        topPanel.add (closeButton, BorderLayout.EAST);
        add (topPanel, BorderLayout.NORTH);
    }

    public CloseablePane (JComponent content)
    {
        this ();
        setContentPane (content);
    }

    public void setContentPane (JComponent c)
    {
        // The old content is removed first, so at most one component occupies the center; passing
        // null just clears it.
        if (this.c != null)
        {
            remove (this.c);
            this.c= null;
        }
        if (c != null)
        {
            this.c= c;
            add (c, BorderLayout.CENTER);
        }
    }

    public JComponent getContentPane ()
    {
        // Never returns null: when no content was set, an empty JPanel is created and installed.
        if (c == null)
        {
            setContentPane (new JPanel ());
        }
        return c;
    }

    public JComponent getTitleComponent ()
    {
        if (titleComp == null)
        {
            // The default title is a left-aligned flow panel with 1-pixel gaps, installed through
            // setTitleComponent so it is also added to the header.
            JComponent titleComp= new JPanel (new FlowLayout (FlowLayout.LEFT, 1, 1));
            setTitleComponent (titleComp);
        }
        return titleComp;
    }
    /**
     * utility function returning the title component as a JPanel.
     * use getTitleComponent() wherever possible.
     */
    public JPanel getTitlePanel(){
    	// Throws ClassCastException if a title component other than a JPanel was set.
    	return (JPanel) getTitleComponent();
    }

    public void setTitleComponent (JComponent c)
    {
        if (titleComp != null)
        {
            topPanel.remove (titleComp);
            titleComp= null;
        }
        if (c != null)
        {
            titleComp= c;
            topPanel.add (c, BorderLayout.CENTER);
        }
    }


    public void addCloseButtonListener (ActionListener l)
    {
        closeButton.addActionListener (l);
    }

    public void removeCloseButtonListener (ActionListener l)
    {
        closeButton.removeActionListener (l);
    }

}
