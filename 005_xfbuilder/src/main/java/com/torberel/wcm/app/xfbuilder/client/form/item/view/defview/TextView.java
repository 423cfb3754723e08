/*
 * Paints one line of text inside a framed box, showing only the part before the first line break.
 * When that part fits it is aligned left, centre or right; otherwise it is cut to the longest
 * prefix that leaves room for an ellipsis. A 2-pixel inset clip is applied for the drawing and the
 * previous clip restored afterwards.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A single-line text view that cuts overflowing text off with an ellipsis.
 */
public class TextView extends JComponent implements Accessible {

    private static final Font DEFAULT_FONT = new JLabel().getFont().deriveFont(Font.PLAIN, 12f);
    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int RIGHT = 3;
    private static final String ellipsis = "...";
    private String text;
    /**
     * One of LEFT, CENTER or RIGHT; set through setTextAlignment and read only when the whole text
     * fits.
     */
    private int align = LEFT;

    public TextView() {
        setFont(DEFAULT_FONT);
    }

    public void destroy() {
        text = null;
    }

    public void paint(Graphics g) {
        super.paint(g);

        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(Color.black);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        int x = 2;
        int y = fm.getMaxAscent();
        int xmax = getWidth() - 2;
        String ttext = (text != null) ? text : "";
        ttext = replaceLF(ttext);
        // trim off at first newline
        int idx;
        if ((idx = ttext.indexOf('\n')) >= 0) {
            ttext = ttext.substring(0, idx);
        }

        Rectangle oldClip = g.getClipBounds();
        g.clipRect(2, 2, getWidth() - 4, getHeight() - 4);
        int w = fm.stringWidth(ttext);
        // Fits when the text width is at most getWidth() minus 4; CENTER centres on the full
        // width, RIGHT ends at the right inset.
        if (x + w <= xmax) {
            switch (align) {
                case LEFT:
                    g.drawString(ttext, x, y);
                    break;
                case CENTER:
                    g.drawString(ttext, (getWidth() - w) / 2, y);
                    break;
                case RIGHT:
                    g.drawString(ttext, xmax - w, y);
                    break;
            }
        }
        else {
            int pw = fm.stringWidth(ellipsis);
            // Room for the ellipsis is reserved before the loop grows the prefix one char at a
            // time while it stays strictly inside. Example: width 60 and ellipsis width 9 give
            // xmax 49, so the prefix must stay under 47 pixels; if no char fits, w stays 0 and
            // only the ellipsis shows.
            xmax -= pw;
            String s2;
            String s = "";
            w = 0;
            int i = 0;
            while (i < ttext.length() && x + fm.stringWidth(s2 =
                    s + ttext.charAt(i)) < xmax) {
                s = s2;
                w = fm.stringWidth(s);
                i++;
            }
            g.drawString(s, x, y);
            g.drawString(ellipsis, x + w, y);
        }

        g.setClip(oldClip);
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setTextAlignment(int alignment) {
        align = alignment;
    }

    /**
     * Turns each CR LF pair into a single LF, so such a line break also ends the shown line; a
     * lone CR is left as is.
     */
    private String replaceLF(String s) {
        StringBuffer buffer = new StringBuffer();
        int idx;
        while ((idx = s.indexOf("\r\n")) >= 0) {
            buffer.append(s.substring(0, idx));
            buffer.append("\n");
            s = s.substring(idx + 2);
        }
        buffer.append(s);
        return buffer.toString();
    }

    public AccessibleContext getAccessibleContext() {
        return super.getAccessibleContext();
    }
}
