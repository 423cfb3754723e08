/*
 * Paints free text as several lines inside a framed box. paint splits the text at line breaks, and
 * drawLine word-wraps each piece to the component width and passes the baseline y back so the next
 * piece starts below. Drawing stops once the baseline passes the bottom, and a 2-pixel inset clip
 * keeps glyphs off the border.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class MultiLineTextView extends JComponent implements Accessible {
	private static final Font DEFAULT_FONT = new JLabel().getFont().deriveFont(Font.PLAIN, 12f);
	private String text;

	public MultiLineTextView() {
		setFont(DEFAULT_FONT);
	}
	public void destroy() {
		text = null;
	}
	/**
	 * Holds each char of the scanned range that Character.isWhitespace accepts, and serves both as
	 * the tokenizer delimiters and as the set isDelim checks.
	 */
	private static String delim="";
	static {
		for (int i=0;i<65565;++i) {
			if (Character.isWhitespace((char)i)) {
				delim+=(char)i;
			}
		}	
	}

	private int drawLine(Graphics g,String text,int y) {
			final int x1 = 2;
			int x,xmax;
			x = x1;
			xmax = getWidth() - 2;
			g.setFont(getFont());
			FontMetrics fm = g.getFontMetrics();
			// Delimiters are returned as tokens too, so the original spacing is drawn, while
			// whitespace that would open a wrapped line is dropped. Example: width 100 gives xmax
			// 98; after hello (40) and a space (4) x is 46, so world (60) would reach 106 and
			// moves to x 2 one line lower.
			StringTokenizer words = new StringTokenizer(text,delim,true);
			boolean newLine = true;
			while (words.hasMoreTokens()) {
				String word = words.nextToken();
				int ww = fm.stringWidth(word);
				if (!newLine && x + ww >= xmax) {
					x = x1;
					y += fm.getHeight();
					newLine = true;
				}
				if (newLine && isDelim(word.charAt(0))) {
					continue;
				}
				g.drawString(word,x,y);
				x+=ww;	
				newLine = false;
			}
			return y;
	}
	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(getBackground());
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(Color.black);
		g.drawRect(0,0,getWidth()-1,getHeight()-1);
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int y = fm.getMaxAscent();
		String ttext = (text != null) ? text : "";
		ttext = replaceLF(ttext);
		
		Rectangle oldClip = g.getClipBounds();
		g.clipRect(2,2,getWidth() - 4,getHeight() - 4);

		StringTokenizer lines = new StringTokenizer(ttext,"\n");
		while(y < getHeight() - 1 && lines.hasMoreTokens()) {
			String line = lines.nextToken();
			y = drawLine(g,line,y);
			y += fm.getHeight();
		}				
		
		g.setClip(oldClip);
	}
	public void setText(String text) {
		this.text = text;
		repaint();
	}
 	private String replaceLF(String s) {
 	  StringBuffer buffer = new StringBuffer();
 	  int idx;
 	  while ((idx = s.indexOf("\r\n")) >= 0) {
 	   buffer.append(s.substring(0,idx));
 	   buffer.append("\n");
 	   s = s.substring(idx + 2);	   
 	  }
 	  buffer.append(s);
 	  return buffer.toString();			
 	}
 	private boolean isDelim(char c) {
		return delim.indexOf(c) >= 0;
	 	}

}
