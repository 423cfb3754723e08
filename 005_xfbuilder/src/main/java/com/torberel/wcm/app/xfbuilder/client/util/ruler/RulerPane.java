/*
 * Adds rulers to a scroll pane: a horizontal ruler can sit in the column header and a vertical
 * ruler in the row header, each drawing numbers and major and minor ticks up to a per-axis pixel
 * limit called max. The pane's setters keep a copy of each value and pass it to the ruler for each
 * axis concerned, which stores its own copy and reads it when it paints. The tick, orientation,
 * prefix and postfix setters only store, so their changes show at the next repaint, such as the
 * ones that setStyle, repaintX and repaintY request. Each ruler carries a small marker panel at
 * max: pressing it records the grab point, dragging paints a dark preview strip, and releasing
 * commits the new max. That change fires a MarginEvent through the pane's listener list, with
 * orientation 1 for the horizontal ruler or 2 for the vertical one. Labels are percentages from 0
 * to 100 spread over max unless the style is STYLE_ABSOLUTE, which labels pixel offsets instead.
 */
package com.torberel.wcm.app.xfbuilder.client.util.ruler;

import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.client.util.AbsoluteConstraints;
import com.torberel.wcm.app.xfbuilder.client.util.AbsoluteLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Extends JScrollPane so the rulers can live in its column and row headers, which scroll together
 * with the view; margin listeners are kept in the listenerList inherited from JComponent.
 */
public class RulerPane extends JScrollPane
{
	/**
	 * Bit flags for setRulersEnabled: bit 1 is the horizontal ruler and bit 2 the vertical one, so
	 * BOTH (3) turns on both. The rulers also test the tick orientation against these same two
	 * bits.
	 */
	public static final int NONE = 0;
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int BOTH = 3;
	
	/**
	 * Orientations are read as HORIZONTAL and VERTICAL bits: SOUTH and EAST (1) share the
	 * HORIZONTAL bit and put labels and ticks at the bottom or right edge, CENTER (2) has the
	 * VERTICAL bit and centers them, NORTH and WEST (0) have neither and use the top or left edge.
	 * The two axes' values overlap, so one number means the matching edge on either ruler.
	 */
	public static final int ORIENTATION_NORTH = 0;
	public static final int ORIENTATION_SOUTH = 1;
	public static final int ORIENTATION_WEST = 0;
	public static final int ORIENTATION_EAST = 1;
	public static final int ORIENTATION_CENTER = 2;
	
	/**
	 * Only STYLE_ABSOLUTE switches the rulers to pixel labels; STYLE_NONE and STYLE_RELATIVE both
	 * give percentage labels, because setStyle passes s != STYLE_ABSOLUTE as the percentage flag.
	 */
	public static final int STYLE_NONE = 0;
	public static final int STYLE_RELATIVE = 1;
	public static final int STYLE_ABSOLUTE = 2;
	
	/**
	 * Last values passed to the setters. The rulers keep their own copies, and those are what
	 * painting and layout read; of these fields only rulerWidth, numberPrefix, numberPostfix and
	 * style are returned by getters.
	 */
	private int xticks;
	private int yticks;
	private int minxticks;
	private int minyticks;
	private int numxticks;
	private int numyticks;
	private int rulersEnabled;
	private int orientationx;
	private int orientationy;
	private Color disabledBackground;
	private Color markerColor;
	private Border rulerBorder;
	private int rulerWidth;
	private String numberPrefix;
	private String numberPostfix;
	private int style;
	
	/**
	 * Created once in init; they exist even while hidden, and setRulersEnabled decides whether
	 * they sit in the headers.
	 */
	private HRuler hruler;
	private VRuler vruler;
		
	/**
	 * Set at the end of init so its body runs only once per instance.
	 */
	private boolean initialized = false;

	/**
	 * Creates a <code>RulerPane</code> that displays the view 
	 * component in a viewport  
	 * whose view position can be controlled with a pair of scrollbars.
	 * 
	 * @param view the component to display in the scrollpanes viewport
	 * 
	 * @see JViewport#setView
	 */	
	public RulerPane(Component view, int vsbPolicy, int hsbPolicy) 
	{
		// The JScrollPane constructor installs the look and feel, which can call the overridden
		// setFont, setForeground and setBackground before init has built the rulers; that is why
		// the forwarding setters check the rulers for null.
		super(view, vsbPolicy, hsbPolicy);
		init();
	}

	/**
	 * Creates a <code>RulerPane</code> that displays the view 
	 * component in a viewport  
	 * whose view position can be controlled with a pair of scrollbars.
	 * 
	 * @param view the component to display in the scrollpanes viewport
	 * 
	 * @see JViewport#setView
	 */	
	public RulerPane(Component view)
	{
		// As in the other constructors, init then applies the ruler defaults over whatever the
		// look and feel installed.
		super(view);
		init();
	}
	
	/**
	 * Creates an empty (no viewport view) <code>RulerPane</code> with 
	 * the specified scrollbar policies.  The available policy settings
	 * are listed at {@link #setVerticalScrollBarPolicy} and 
	 * {@link #setHorizontalScrollBarPolicy}.
	 * 
	 * @param vsbPolicy an integer that specifies the vertical scrollbar policy
	 * @param hsbPolicy an integer that specifies the horizontal scrollbar policy
	 * 
	 * @see #setViewport
	 */
	public RulerPane(int vsbPolicy, int hsbPolicy) 
	{
		super(vsbPolicy, hsbPolicy);
		init();
	}

	/**
	 * Creates an empty (no viewport view) <code>RulerPane</code> where 
	 * both horizontal and vertical scrollbars 
	 * appear when needed.
	 */	
	public RulerPane() 
	{
		// The implicit super() has already run at this point, so init works here exactly as in the
		// other constructors.
		init();	
	}
		
	private void init()
	{
		if(!initialized)
		{
			// Both rulers must exist before the defaults below, since each setter forwards only to
			// rulers that are non-null.
			hruler = new HRuler(this);
			vruler = new VRuler(this);
	
			// Set default settings
			setNumTicksX(20);
			setNumTicksY(20);
			setMajorTicksX(10);
			setMajorTicksY(10);
			setMinorTicksX(5);
			setMinorTicksY(5);
			// These go through each ruler's setMax, which fires a MarginEvent from 0 to 500; no
			// listener can have been added yet, so nobody receives it.
			setMaxX(500);
			setMaxY(500);
			// Rulers start hidden; a caller must pass HORIZONTAL, VERTICAL or BOTH to show them.
			setRulersEnabled(NONE);
			setTickOrientationX(ORIENTATION_CENTER);
			setTickOrientationY(ORIENTATION_CENTER);
			setFont(Font.decode("Dialog-plain-10"));
			// Copying into a plain Color drops any UIResource type, so a later look-and-feel
			// install, which replaces only null or UIResource colors, leaves these values in
			// place.
			setForeground(new Color(UIManager.getColor("Label.foreground").getRGB()));
			setBackground(Color.white);
			setDisabledBackground(new Color(UIManager.getColor("Panel.background").getRGB()));
			setMarkerColor(new Color(UIManager.getColor("Label.foreground").getRGB()));
			setRulerBorder(null);
			// Set after setMaxX/setMaxY; setting the width lays the markers out again with it.
			setRulerWidth(20);
			// STYLE_RELATIVE gives percentage labels: with the defaults above the horizontal
			// labels read 0, 20 ... 100 at x = 0, 100 ... 500, major ticks fall every 50 pixels
			// and minor ticks every 25.
			setStyle(STYLE_RELATIVE);
			
			initialized = true;
		}
	}
	
	/**
	 * Paints the pane first, then picks the ruler colors from the selected theme. Because this
	 * runs on every paint of the pane, the foreground and background given to the rulers through
	 * setForeground and setBackground are overwritten here; the disabled background and the marker
	 * color are left alone.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		
		// LOW_VISION_INVERTED gets white-on-black rulers; any other theme gets black-on-white.
		if(XFLafHighContrast.SELECTED_THEME==XFLafHighContrast.LOW_VISION_INVERTED)
		{
			if(hruler!=null)
			{
				hruler.setBackground(Color.black); 
				hruler.setForeground(Color.white);
			}
			if(vruler!=null)
			{
				vruler.setBackground(Color.black); 
				vruler.setForeground(Color.white);
			}
		}
		else
		{
			if(hruler!=null)
			{
				hruler.setBackground(Color.white); 
				hruler.setForeground(Color.black);
			}
			if(vruler!=null)
			{
				vruler.setBackground(Color.white); 
				vruler.setForeground(Color.black);
			}
		}
	}
	
	/**
	 * Adds a <code>MarginListener</code> to the Ruler's Margin.
	 */
	public void addMarginListener(MarginListener l) 
	{
	    // Stored in the inherited listenerList under the MarginListener.class key, which is how
	    // fireMarginEvent finds them among any other listener types kept there.
	    listenerList.add(MarginListener.class, l);
	}

	/**
	 * Removes a <code>MarginListener</code> from the Ruler's Margin.
	 */
	public void removeMarginListener(MarginListener l) 
	{
	    listenerList.remove(MarginListener.class, l);
	}
	
	/**
	 * Called by the rulers' setMax only when max really changes; orientation is 1 from the
	 * horizontal ruler and 2 from the vertical one, matching HORIZONTAL and VERTICAL. One event
	 * object is shared by every listener, and it is created even when none are registered.
	 */
	protected void fireMarginEvent(int orientation, int old, int margin)
	{
	    // Guaranteed to return a non-null array
	    Object[] listeners = listenerList.getListenerList();
	    MarginEvent event = new MarginEvent(this, orientation, old, margin);

	    // Process the listeners last to first, notifying
	    // those that are interested in this event
	    for(int i = listeners.length-2; i>=0; i-=2)           
	    {
	    	// The array alternates class and listener, so index i holds a class and i+1 its
	    	// listener; pairs of any other class are passed over.
	    	if(listeners[i] == MarginListener.class)
	    	{
	    		((MarginListener)listeners[i+1]).marginChanged(event);
	    	}
	    }	
	}
	
	/**
	 * Sets the interval between ticks with associated numerical values.
	 * 
	 * @param tx Interval between numbered ticks for X axis
	 */
	public void setNumTicksX(int tx)
	{
		// Zero or less turns the numbers off, because the ruler draws labels only when numticks >
		// 0. In percentage style the step is in percent (20 gives 0, 20 ... 100); in absolute
		// style it is in pixels. Nothing is repainted here.
		numxticks = tx;
		if(hruler != null)
			hruler.setNumTicks(tx);
	}
	
	/**
	 * Sets the interval between ticks with associated numerical values.
	 * 
	 * @param ty Interval between numbered ticks for Y axis
	 */
	public void setNumTicksY(int ty)
	{
		// Same rules as setNumTicksX, applied to the vertical ruler.
		numyticks = ty;
		if(vruler != null)
			vruler.setNumTicks(ty);
	}
	
	/**
	 * Set the major ticks for the X axis.
	 * 
	 * @param tx Number of logical units between major ticks for X axis
	 */
	public void setMajorTicksX(int tx)
	{
		// Zero or less turns the major ticks off; like the other tick setters this only stores the
		// value, so call repaintX to show the change.
		xticks = tx;
		if(hruler != null)
			hruler.setTicks(tx);
	}
	
	/**
	 * Set the major ticks for the Y axis.
	 * 
	 * @param ty Number of logical units between major ticks for Y axis
	 */
	public void setMajorTicksY(int ty)
	{
		yticks = ty;
		if(vruler != null)
			vruler.setTicks(ty);
	}

	/**
	 * Set the minor ticks for the X axis.
	 * 
	 * @param tx Number of logical units between minor ticks for X axis
	 */
	public void setMinorTicksX(int tx)
	{
		// Minor ticks are drawn before the major ticks, so where the two coincide the longer major
		// tick covers the minor one; zero or less turns minor ticks off.
		minxticks = tx;
		if(hruler != null)
			hruler.setMinticks(tx);
	}
	
	/**
	 * Set the minor ticks for the Y axis.
	 * 
	 * @param ty Number of logical units between minor ticks for Y axis
	 */
	public void setMinorTicksY(int ty)
	{
		minyticks = ty;
		if(vruler != null)
			vruler.setMinticks(ty);
	}
	
	/**
	 * Get the maximum x limit.
	 * 
	 * @return The maximum x limit
	 */
	public int getMaxX()
	{
		// Reads the ruler's field directly; returns 0 only when the ruler does not exist.
		if(hruler != null)
			return hruler.max;
		return 0;
	}
	
	/**
	 * Get the maximum y limit.
	 * 
	 * @return The maximum y limit
	 */
	public int getMaxY()
	{
		if(vruler != null)
			return vruler.max;
		return 0;
	}
	
	/**
	 * Set the maximum x limit.
	 * 
	 * @param mx The maximum x limit
	 */
	public void setMaxX(int mx)
	{
		// No copy is kept here. The ruler stores the value, lays its marker out again and fires a
		// MarginEvent with orientation 1 when the value differs from its current one.
		if(hruler != null)
			hruler.setMax(mx);
	}
	
	/**
	 * Set the maximum y limit.
	 * 
	 * @param my The maximum y limit
	 */
	public void setMaxY(int my)
	{
		// Same as setMaxX for the vertical ruler, with orientation 2 in the event.
		if(vruler != null)
			vruler.setMax(my);
	}
	
	/**
	 * Sets the visibility of the rulers.
	 * 
	 * @param ruler Specifies visiblity of rulers. Possible values is: 
	 * <code>RulerPane.NONE</code>, <code>RulerPane.HORIZONTAL</code>, <code>RulerPane.VERTICAL</code>
	 * and <code>RulerPane.BOTH</code>
	 */
	public void setRulersEnabled(int ruler)
	{
		// Each ruler is tested by its own bit: BOTH (3) installs both, HORIZONTAL (1) only the
		// column header. A cleared bit removes the whole header viewport, not just its view.
		rulersEnabled = ruler;
		if(hruler != null && (ruler & HORIZONTAL) != 0)
		{
			setColumnHeaderView(hruler);
		}
		else
		{
			setColumnHeader(null);
		}
		if(vruler != null && (ruler & VERTICAL) != 0)
		{
			setRowHeaderView(vruler);
		}	
		else
		{
			setRowHeader(null);
		}
	}
	
	/**
	 * Set the orientation of the ticks in the horizontal ruler
	 * 
	 * @param o The orientation. Possible values is: 
	 * <code>RulerPane.ORIENTATION_NORTH</code>, <code>RulerPane.ORIENTATION_SOUTH</code> and <code>RulerPane.ORIENTATION_CENTER</code>
	 */
	public void setTickOrientationX(int o)
	{
		// Stored only; the ruler reads the orientation bits when it next paints, so the change
		// shows after repaintX.
		orientationx = o;
		if(hruler != null)
			hruler.setOrientation(o);
	}
	
	/**
	 * Set the orientation of the ticks in the vertical ruler
	 * 
	 * @param o The orientation. Possible values is: 
	 * <code>RulerPane.ORIENTATION_WEST</code>, <code>RulerPane.ORIENTATION_EAST</code> and <code>RulerPane.ORIENTATION_CENTER</code>
	 */
	public void setTickOrientationY(int o)
	{
		orientationy = o;
		if(vruler != null)
			vruler.setOrientation(o);
	}
	
	/**
	 * Set the background color painted beyond the maximum limit of a ruler
	 * 
	 * @param bg The background color
	 */
	public void setDisabledBackground(Color bg)
	{
		// The rulers fill their whole area with this color and then paint the part up to max with
		// the background, so this color shows only beyond max.
		disabledBackground = bg;
		if(hruler != null)
			hruler.setDisabledBackground(bg);
		if(vruler != null)
			vruler.setDisabledBackground(bg);		
	}
	
	/**
	 * Set the font used in the rulers.
	 * 
	 * @param f The font
	 */
	public void setFont(Font f)
	{
	    // Also runs from the superclass constructor, while the rulers are still null.
	    super.setFont(f);
	    if(hruler != null)
	    	hruler.setFont(f);
	    if(vruler != null)
	    	vruler.setFont(f);
	}

	/**
	 * Sets the foreground color.
	 * 
	 * @param c The color
	 */
	public void setForeground(Color c)
	{
	    super.setForeground(c);
	    if(hruler != null)
	    	hruler.setForeground(c);
	    if(vruler != null)
	    	vruler.setForeground(c);
	}
	
	/**
	 * Sets the background color of the rulers.
	 * 
	 * @param c The color
	 */
	public void setBackground(Color c)
	{
	    super.setBackground(c);
	    if(hruler != null)
	    	hruler.setBackground(c);
	    if(vruler != null)
	    	vruler.setBackground(c);
	}
	
	/**
	 * Set the color of the marker used to identify the maximum limit.
	 * 
	 * @param c The color
	 */
	public void setMarkerColor(Color c)
	{
		// The marker panel takes this as its background, so it is the color the user sees and
		// grabs at max.
		markerColor = c;
		if(hruler != null)
			hruler.setMarkerColor(c);
		if(vruler != null)
			vruler.setMarkerColor(c);
	}
	
	/**
	 * Set the border used in the rulers.
	 * 
	 * @param b The border
	 */
	public void setRulerBorder(Border b)
	{
		rulerBorder = b;
		if(hruler != null)
			hruler.setBorder(b);
		if(vruler != null)
			vruler.setBorder(b);
	}
	
	/**
	 * Set the width of the rulers.
	 * 
	 * @param w The width
	 */
	public void setRulerWidth(int w)
	{
		// The width is the ruler's thickness: the horizontal ruler's preferred height, the
		// vertical ruler's preferred width, and the marker's length across each ruler. Each ruler
		// lays its marker out again at once.
		rulerWidth = w;
		if(hruler != null)
			hruler.setRulerWidth(w);
		if(vruler != null)
			vruler.setRulerWidth(w);
	}
	
	/**
	 * Get the width of the rulers.
	 * 
	 * @return The width
	 */
	public int getRulerWidth()
	{
		return rulerWidth;
	}
	
	/**
	 * Get the suffix string placed after the numbers in the rulers.
	 * 
	 * @return The suffix string
	 */
	public String getNumberPostfix()
	{
		return numberPostfix;
	}

	/**
	 * Get the prefix string placed before the numbers in the rulers.
	 * 
	 * @return The prefix string
	 */
	public String getNumberPrefix()
	{
		return numberPrefix;
	}

	/**
	 * Set the suffix string placed after the numbers in the rulers.
	 * 
	 * @param p The suffix sting
	 */
	public void setNumberPostfix(String p)
	{
		// Null means no suffix. The rulers append it to every label, so it also widens each label
		// and the band where centered ticks are skipped.
		numberPostfix = p;
		if(hruler != null)
			hruler.setNumberPostfix(p);
		if(vruler != null)
			vruler.setNumberPostfix(p);
	}
	
	/**
	 * Set the prefix string placed before the numbers in the rulers.
	 * 
	 * @param p The prefix sting
	 */
	public void setNumberPrefix(String p)
	{
		// Null, the initial value, means no prefix.
		numberPrefix = p;
		if(hruler != null)
			hruler.setNumberPrefix(p);
		if(vruler != null)
			vruler.setNumberPrefix(p);
	}
	
	/**
	 * Get the style used in the rulers
	 * 
	 * @return The style
	 */
	public int getStyle()
	{
		return style;
	}
	
	/**
	 * Set the style used in the rulers
	 * 
	 * @param s The style. Possible values is: 
	 * <code>RulerPane.STYLE_NONE</code>, <code>RulerPane.STYLE_RELATIVE</code> and <code>RulerPane.STYLE_ABSOLUTE</code>
	 */
	public void setStyle(int s)
	{
		// Anything other than STYLE_ABSOLUTE turns on percentage labels. Unlike the other setters,
		// this one repaints both rulers at once.
		style = s;
		if(hruler != null)
		{
			hruler.setPercentage(s!=STYLE_ABSOLUTE);
			hruler.repaint();
		}
		if(vruler != null)
		{
			vruler.setPercentage(s!=STYLE_ABSOLUTE);
			vruler.repaint();
		}
	}
	
	/**
	 * Get the horizontal ruler.
	 * 
	 * @return The horizontal ruler
	 */
	public JComponent getTopRuler()
	{
		// Returns the ruler even when setRulersEnabled has taken it out of the header.
		return hruler;
	}
	
	/**
	 * Get the vertical ruler.
	 * 
	 * @return The vertical ruler
	 */
	public JComponent getLeftRuler()
	{
		return vruler;
	}
	
	/**
	 * Requests that the horizontal ruler paints itself. 
	 */
	public void repaintX()
	{
		if(hruler != null)
			hruler.repaint();
	}
	
	/**
	 * Requests that the vertical ruler paints itself. 
	 */
	public void repaintY()
	{
		if(vruler != null)
			vruler.repaint();
	}
	
	/**
	 * Builds an int from the decimal digits at the start of s and stops at the first non-digit:
	 * "17-ea" gives 17, "4" gives 4, and a string that begins with a non-digit gives 0.
	 */
	private static int leadingInt(String s)
	{
		int n = 0;
		for(int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
			n = n*10 + (s.charAt(i) - '0');
		return n;
	}

	/**
	 * Sets the language-sensitive orientation of this component's layout.
	 * 
	 * @param o The component's orientation, one of the following constants:
	 * <code>ComponentOrientation.LEFT_TO_RIGHT</code>, <code>ComponentOrientation.RIGHT_TO_LEFT</code> or <code>ComponentOrientation.UNKNOWN</code>
	 */	
	public void setComponentOrientation(ComponentOrientation o) 
	{
	    // Only a change of direction swaps the corners; setting the same direction again leaves
	    // them alone, but the rulers are still updated below.
	    if(getComponentOrientation().isLeftToRight() != o.isLeftToRight()) 
	    {
	      // Swap the left and right corners to match the new orientation
		  Component ul = getCorner(UPPER_LEFT_CORNER);
		  Component ur = getCorner(UPPER_RIGHT_CORNER);
		  Component ll = getCorner(LOWER_LEFT_CORNER);
		  Component lr = getCorner(LOWER_RIGHT_CORNER);
		  
		  String ver = System.getProperty("java.version");
		  int idx = ver.indexOf('.');
		  // Worked example: "1.4.2" gives major 1, then "4.2" gives minor 4, so the corners are
		  // cleared. The clearing happens when the first number is above 1 or the second is at
		  // least 4.
		  int major = leadingInt(ver);

		  // leadingInt returns 0 when the version does not begin with a digit; the clearing is
		  // then skipped and the corners are swapped directly.
		  if(major >= 1)
		  {
			  // When there is no dot, idx is -1 and substring(0) keeps the whole string, so a bare
			  // "17" also yields 17 as the second number.
			  ver = ver.substring(idx+1);
			  idx = ver.indexOf('.');
			  if(idx < 0)
			  {
				  idx = ver.length();
			  }
			  int minor = leadingInt(ver.substring(0, idx));
			  
			  if(major > 1 || minor >= 4)	// clear the corners first on version 1.4 and above
			  {
				  // With all four slots empty, each swap below replaces null, so
				  // JScrollPane.setCorner does not remove a component that an earlier swap in this
				  // method has just moved into its new corner.
				  setCorner(UPPER_LEFT_CORNER, null);
				  setCorner(UPPER_RIGHT_CORNER, null);
				  setCorner(LOWER_LEFT_CORNER, null);
				  setCorner(LOWER_RIGHT_CORNER, null);
			  }
		  }
		  // Upper-left and upper-right trade places, as do lower-left and lower-right, using the
		  // components read before any slot was cleared.
		  setCorner(UPPER_LEFT_CORNER, ur);
		  setCorner(UPPER_RIGHT_CORNER, ul);
		  setCorner(LOWER_LEFT_CORNER, lr);
		  setCorner(LOWER_RIGHT_CORNER, ll);
	    }
	    
	    // Component.setComponentOrientation does not pass the value to children, so the rulers
	    // receive it explicitly below.
	    super.setComponentOrientation(o);
	    
	    if(hruler != null)
	    {
	    	// From here on the horizontal ruler mirrors its label and tick positions, and its
	    	// filled area, whenever the orientation is right-to-left.
	    	hruler.setComponentOrientation(o);
	    	hruler.updateMaxMarker(); // calls doLayout, no need to call it here
	    }
	    if(vruler != null)
	    {
	    	vruler.setComponentOrientation(o);
	    	vruler.updateMaxMarker();
	    }
	    // Both rulers repaint so their labels and ticks are drawn for the new direction.
	    repaintX();
	    repaintY();
	}

	
	/**
	 * Closed interval of x or y positions covered by a drawn label; contains is true at both ends.
	 */
	static class Range
	{
		private int min, max;
		
		Range(int min, int max)
		{
			this.min = min;
			this.max = max;
		}
		
		public boolean contains(int i)
		{
			return i>=min && i<=max;
		}
	}
	
	/**
	 * Holds what both rulers share: tick and label settings, the limit max, the draggable marker
	 * panel and the drag state. Subclasses place the marker and draw along their own axis. The
	 * mouse handlers are attached only to the marker, so each event they receive comes from it.
	 */
	abstract static class Ruler extends JPanel implements MouseMotionListener, MouseListener
	{
		/**
		 * Thickness in pixels of the marker strip along the ruler's axis.
		 */
		protected static final int MARKER_SIZE = 3;
	
		protected RulerPane rulerPane;
		protected AbsoluteLayout layout;
		protected int ticks;
		protected int minticks;
		protected int numticks;
		/**
		 * Limit in pixels from the ruler's start; labels, ticks and the background fill are
		 * measured against it.
		 */
		protected int max;
		protected int orientation;
		protected int rulerWidth;
		protected JPanel maxMarker;
	    protected Color disabledBackground;
	    protected Color markerColor;
	    protected boolean percentage;
	    /**
	     * Drag state: initMaxOffset is where the press landed inside the marker, maxOffset is the
	     * distance moved since then, and maxDragging is true from the first drag event until
	     * release.
	     */
	    protected boolean maxDragging;
	    protected int maxOffset;
	    protected int initMaxOffset;
	    protected String numberPrefix;
	    protected String numberPostfix;

	
	    Ruler(RulerPane rulerPane)
	    {
			super();
			this.rulerPane = rulerPane;
			// AbsoluteLayout places children by explicit bounds, which updateMaxMarker supplies
			// for the marker.
			layout = new AbsoluteLayout();
			setLayout(layout);
			
			maxDragging = false;
			maxMarker = new JPanel();
			maxMarker.putClientProperty("DoNotFrog", Boolean.TRUE);
			// Added with zero size. The subclass constructor then calls updateMaxMarker, but the
			// marker gets a visible size only once rulerWidth is above zero.
			add(maxMarker,new AbsoluteConstraints(0,0,0,0));
			
			// Listening on the marker rather than on the ruler means the handlers get coordinates
			// relative to the marker.
			maxMarker.addMouseListener(this);
			maxMarker.addMouseMotionListener(this);
	    }
	    
		public void setDisabledBackground(Color c)
	    {
	    	disabledBackground = c;
	    }
	    
		public void setMarkerColor(Color c)
		{
			markerColor = c;
			maxMarker.setBackground(c);
		}
	    
	    /**
	     * Fills the whole ruler with the disabled color; the subclasses then paint 0 to max with
	     * the background, so only the part past max keeps this color.
	     */
	    protected void paintComponent(Graphics g)
	    {
	        super.paintComponent(g);
	        g.setColor(disabledBackground);
	        g.fillRect(0, 0, getWidth(), getHeight());
	    }
	    
	    protected abstract void updateMaxMarker();
	
	    /**
	     * The base version always stores the value and lays the marker out again; the subclass
	     * overrides add the change check and the MarginEvent.
	     */
	    public void setMax(int i)
	    {
	    	max = i;
	    	updateMaxMarker();
	    }
	    public void setMinticks(int i)
	    {
	    	minticks = i;
	    }
	    /**
	     * Only stores the value; nothing repaints here.
	     */
	    public void setOrientation(int i)
	    {
	    	orientation = i;
	    }
	    public void setTicks(int i)
	    {
	    	ticks = i;
	    }
	    public void setNumTicks(int i)
	    {
	    	numticks = i;
	    }
	    /**
	     * Stores the width and lays the marker out again with it.
	     */
	    public void setRulerWidth(int w)
	    {
	    	rulerWidth = w;
	    	updateMaxMarker();
	    }
	    public void setNumberPostfix(String p)
	    {
	    	numberPostfix = p;
	    }
	    public void setNumberPrefix(String p)
	    {
	    	numberPrefix = p;
	    }
	    /**
	     * True gives labels from 0 to 100 spread over max, false gives pixel values; read at paint
	     * time.
	     */
	    public void setPercentage(boolean b)
	    {
	    	percentage=b;
	    }
	}

	/**
	 * Draws along x, mirrors positions for right-to-left orientation, and reports changes of max
	 * with orientation 1.
	 */
	private static class HRuler extends RulerPane.Ruler
	{
	    HRuler(RulerPane rulerPane)
	    {
	        super(rulerPane);
	        maxMarker.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			// Lays the marker out with max and rulerWidth, which are both still 0 at this point.
			updateMaxMarker();
	    }
	    
	    protected void updateMaxMarker()
	    {
			// The marker is a MARKER_SIZE-wide strip whose left edge is at max, as tall as
			// rulerWidth.
			layout.setConstraints(maxMarker, new AbsoluteConstraints(max, 0, MARKER_SIZE, rulerWidth));
			// doLayout applies the new constraints at once, without waiting for a revalidate.
			doLayout();
	    }
	    
        public Dimension getPreferredSize()
        {
            // As wide as the viewport's view so the header spans the whole content, and rulerWidth
            // tall.
            return new Dimension(rulerPane.getViewport().getViewSize().width, rulerWidth);
        }
        
	    protected void paintComponent(Graphics g)
	    {
	        super.paintComponent(g);
	        
	        int offset=0;
	
			// The background covers 0 to max only when max is positive. In right-to-left mode it
			// is measured from the right edge: with width 600 and max 500 the fill runs from x =
			// 100 to 600.
			if(0 < max)
			{
				g.setColor(getBackground());
				if(getComponentOrientation().isLeftToRight())
				{
					g.fillRect(0, 0, max, getHeight());
				}
				else
				{
					g.fillRect(getWidth()-max, 0, max, getHeight());
				}
			}
			
			// Filled only in centered mode, where labels sit on the same line as the ticks; the
			// tick loops below skip any tick whose x falls inside one of these label spans.
			final Vector numRanges = new Vector();
			
	        // A step of zero or less would never advance the loops, so labels are drawn only for a
	        // positive step.
	        if(numticks > 0)
	        {
	        	g.setColor(getForeground());
	        	g.setFont(getFont());
	        	FontMetrics fm = g.getFontMetrics();
	        	int dw;
	
	        	// HORIZONTAL bit (ORIENTATION_SOUTH): labels run along the bottom with their
	        	// baseline 5 pixels above the bottom edge.
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
		        	int iy = getHeight() - 5;
		        	if(percentage)
		        	{
		        		// Percentage labels run from 0 to 100 inclusive, so one label lands
		        		// exactly on max; with max 500 and numticks 20 the label 40 goes at x =
		        		// (int)(0.01 * 40 * 500) = 200.
		        		for(int xper=0; xper<=100; xper+=numticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
			        		// Right-to-left measures from the right edge: with width 600, x = 200
			        		// becomes 400.
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}
			        		
		        			// Prefix and postfix wrap the number when set; null skips them.
		        			String numstr = String.valueOf(xper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			// Half the text width, so the label is centered on its position.
		        			dw = fm.stringWidth(numstr)/2;
		        			g.drawString(numstr, ix-dw-offset, iy);
		        		}
		        	}
		        	else
		        	{
		        		// Pixel labels stop before max: with max 500 and numticks 20 the last
		        		// label is 480, and none is drawn at 500.
		        		for(int ix=0; ix<max; ix+=numticks) 
		        		{
		        			int xval = ix;
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}
			        		
		        			String numstr = String.valueOf(ix);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;		        			
		        			g.drawString(numstr, xval-dw-offset, iy);
		        		}
		        	}
	        	}
	        	else if((orientation & RulerPane.VERTICAL) != 0)
	        	{
		        	int iy = getHeight()/2;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=numticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}
			        		
		        			String numstr = String.valueOf(xper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;
		        			// The bounds are relative to the baseline, so subtracting their center
		        			// y from the middle puts the text's visual center, not its baseline,
		        			// on the middle line.
		        			Rectangle2D b = fm.getStringBounds(numstr, g);
		        			g.drawString(numstr, ix-dw-offset, (int)(iy-b.getCenterY()));
		        			// Records the horizontal span the label covers, from x - dw to x + dw.
		        			numRanges.add(new Range(ix-dw-offset, ix+dw-offset));
		        		}
		        	}
		        	else
		        	{
		        		for(int ix=0; ix<max; ix+=numticks) 
		        		{
		        			String numstr = String.valueOf(ix);
		        			int xval;
		        			xval = ix;
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			            		xval = getWidth() - xval;
			        		}
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;
		        			Rectangle2D b = fm.getStringBounds(numstr, g);
		        			g.drawString(numstr, xval-dw-offset, (int)(iy-b.getCenterY()));
		        			numRanges.add(new Range(xval-dw-offset, xval+dw-offset));
		        		}
		        	}
	        	}
				// otherwise numbers along the top edge
				else
				{
					// Neither bit (ORIENTATION_NORTH): the baseline sits at the font's maximum
					// ascent plus 2, so the tallest glyphs start about 2 pixels below the top
					// edge.
					int iy = 0;
	        		int h = fm.getMaxAscent();
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=numticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}
		        			
		        			String numstr = String.valueOf(xper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;		        			
		        			g.drawString(numstr, ix-dw-offset, iy+h+2);
		        		}
		        	}
		        	else
		        	{		        	
		        		for(int ix=0; ix<max; ix+=numticks) 
		        		{
		        			String numstr = String.valueOf(ix);
		        			int xval;
		        			xval = ix;
			        		if(!getComponentOrientation().isLeftToRight())
			        		{
			            		xval = getWidth() - xval;
			        		}
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}		        	
		        			dw = fm.stringWidth(numstr)/2;			        			
		        			g.drawString(numstr, xval-dw-offset, iy+h+2);
		        		}
		        	}	
				}
	        }       	
	        
	        // Minor ticks are 2 pixels long and are drawn before the major ticks, which are 4
	        // long, so at shared positions the major tick covers the minor one.
	        if(minticks > 0)
	        {
	            g.setColor(getForeground());
	
	            // Put ticks directly over rule
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
		    		// Minor ticks run from height - 2 down to the bottom edge.
		    		int iy = getHeight() - 2;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=minticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}
		        			g.drawLine(ix-offset, iy, ix-offset, iy+2);
		        		}
		        	}
			        else
		        	{
		        		for(int ix=0; ix<max; ix+=minticks)
		        		{
		        			int xval = ix;
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}
		        			g.drawLine(xval-offset, iy, xval-offset, iy+2);
		        		}
		        	}
	        	}
	        	else if((orientation & RulerPane.VERTICAL) != 0)
	        	{
	        		// Index in numRanges where the search starts. Ticks are visited in the same
	        		// order in which the labels were added, so ranges before the last match need
	        		// not be checked again.
	        		int lastFoundRange=0;
		    		int iy = (getHeight()/2)-1;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=minticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}		        			
			                boolean doDraw = true;			              
			                // Example: if the label 40 is 12 pixels wide at x = 200, it covers
			                // 194..206, so the tick at 200 is skipped while the ticks at 175 and
			                // 225 are drawn.
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		// The scan does not stop at a match, so lastFoundRange ends at
			                		// the last range that contains the tick.
			                		if(r.contains(ix-offset))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }
			                if(doDraw)
			                {
			                	g.drawLine(ix-offset, iy, ix-offset, iy+2);
			                }
		        		}
		        	}
			        else
		        	{
		        		for(int ix=0; ix<max; ix+=minticks)
		        		{
		        			int xval = ix;
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}		        			
			                boolean doDraw = true;			              
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		if(r.contains(xval-offset))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }
			                if(doDraw)
			                {
		        				g.drawLine(xval-offset, iy, xval-offset, iy+2);
			                }
		        		}
		        	}
		    	}
		    	// otherwise ticks along the top edge
		    	else
		    	{
		    		final int iy = 0;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=minticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}		        			
		        			g.drawLine(ix-offset, iy, ix-offset, iy+2);
		        		}
		        	}
			        else
		        	{
		        		for(int ix=0; ix<max; ix+=minticks)
		        		{
		        			int xval = ix;
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}		        			
		        			g.drawLine(xval-offset, iy, xval-offset, iy+2);
		        		}
		        	}
			    }
	        }
			
	        // Major ticks are 4 pixels long and follow the same edge and skipping rules as the
	        // minor ticks.
	        if(ticks > 0)
	        {
	            g.setColor(getForeground());
	            g.setFont(getFont());
	
	            // Put ticks directly over rule
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
	        		int iy = getHeight() - 4;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=ticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}		        			
		        			g.drawLine(ix-offset, iy, ix-offset, iy+4);
		        		}
		        	}
			        else
		        	{
		        		for(int ix=0; ix<max; ix+=ticks)
		        		{
		        			int xval = ix;
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}		        			
		        			g.drawLine(xval-offset, iy, xval-offset, iy+4);
		        		}
		        	}
		    	}
		    	else if((orientation & RulerPane.VERTICAL) != 0)
		    	{
		        	final int iy = (getHeight()/2)-2;
		        	// A fresh search index, so the major ticks check the ranges from the first one
		        	// again.
		        	int lastFoundRange=0;
		        	if(percentage)
		        	{
		        		for(int xper=0; xper<=100; xper+=ticks)
		        		{
		        			int ix = (int)(0.01*(xper*max));
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			ix = getWidth() - ix;
			        		}		        			
		        			 
			                boolean doDraw = true;
			              
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		if(r.contains(ix-offset))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }

			                if(doDraw)
			                {
			                	g.drawLine(ix-offset, iy, ix-offset, iy+4);
			                }
		        		}
		        	}
			        else
		        	{
		        		for(int ix=0; ix<max; ix+=ticks)
		        		{
			                boolean doDraw = true;	

		        			int xval = ix;
		        			if(!getComponentOrientation().isLeftToRight())
			        		{
			        			xval = getWidth() - xval;
			        		}		        			
			                
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		if(r.contains(xval-offset))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }
	
			                if(doDraw)
			                {
			                	g.drawLine(xval-offset, iy, xval-offset, iy+4);
			                }
		        		}
		        	}
		    	}
		    	// otherwise ticks along the top edge
		    	else
		    	{
		    		int iy = 0;
			        	if(percentage)
			        	{
			        		for(int xper=0; xper<=100; xper+=ticks)
			        		{
			        			int ix = (int)(0.01*(xper*max));
			        			if(!getComponentOrientation().isLeftToRight())
				        		{
				        			ix = getWidth() - ix;
				        		}		        			
			        			g.drawLine(ix-offset, iy, ix-offset, iy+4);
			        		}
			        	}
				        else
			        	{
			        		for(int ix=0; ix<max; ix+=ticks)
			        		{
			        			int xval = ix;
			        			if(!getComponentOrientation().isLeftToRight())
				        		{
				        			xval = getWidth() - xval;
				        		}		        			
			        			g.drawLine(xval-offset, iy, xval-offset, iy+4);
			        		}
			        	}
		    	}
	        }

	        // While dragging, a 2-pixel dark gray strip previews the new limit at max + maxOffset
	        // - 1, clamped to 0; with max 500 and a drag of 40 it covers x = 539 and 540.
	        if(maxDragging)
	        {
	        	g.setColor(Color.darkGray);
	        	int pos = max+maxOffset-1;
	        	if(pos<0)
					pos=0;
	        	
	        	if(getComponentOrientation().isLeftToRight())
	        	{
	        		g.fillRect(pos, 0, 2, getHeight());
	        	}
	        	else
	        	{
	        		// Mirrored: with width 600 the same strip covers x = 59 and 60, at the left
	        		// edge of where the new fill would begin.
	        		g.fillRect(getWidth()-pos-2, 0, 2, getHeight());
	        	}
	        }
	    }
	    
	    /**
	     * Only the preview moves during a drag. The marker stays where it is until release, so x
	     * minus the press point stays the real distance moved.
	     */
	    public void mouseDragged(MouseEvent e)
	    {
	        if(e.getSource() == maxMarker)
	        {
	        	if(getComponentOrientation().isLeftToRight())
	        	{
	        		// Example: pressed at x = 1 inside the marker and dragged to x = 41, the
	        		// offset is 40.
	        		maxOffset = e.getPoint().x - initMaxOffset;
	        	}
	        	else
	        	{
	        		// Right-to-left reverses the sign, so dragging toward the left edge raises
	        		// max.
	        		maxOffset = initMaxOffset - e.getPoint().x;
	        	}
	        	maxDragging=true;
	            repaint();
	        }
	    }

	    public void mouseMoved(MouseEvent e)
	    {
	    }
	
	    public void mouseClicked(MouseEvent e)
	    {
	    }
	
	    public void mouseEntered(MouseEvent e)
	    {
	    }
	
	    public void mouseExited(MouseEvent e)
	    {
	    }
	
	    public void mousePressed(MouseEvent e)
	    {
		    if(e.getSource() == maxMarker)
		    {
		    	// Remembers where in the marker the press landed; the drag offset is measured from
		    	// here.
		    	initMaxOffset = e.getPoint().x;
		    }
	    }

	    public void mouseReleased(MouseEvent e)
	    {
	    	// A press and release with no drag in between leaves max unchanged, because
	    	// maxDragging is still false.
	    	if(maxDragging)
	    	{
	    		// A drag past the ruler's start is clamped to 0.
	    		int newMax = max+maxOffset;
				if(newMax<0)
					newMax=0;
				setMax(newMax);
				// Lays the marker out again even when setMax found the value unchanged and did
				// nothing.
				updateMaxMarker();
		        // Cleared after the new max is set, so later paints no longer draw the preview
		        // strip.
		        maxDragging=false;
	    	}
	    }

	    public void setMax(int i)
	    {
	    	// Equal values change nothing and fire no event, so listeners see only real changes,
	    	// each carrying the old and the new value.
	    	if(i!=max)
	    	{
	    		int old = max;
	    		super.setMax(i);
	    		rulerPane.fireMarginEvent(1, old, i);
	    	}
	    }

	}

	/**
	 * Draws along y with no right-to-left handling, and reports changes of max with orientation 2.
	 */
	private static class VRuler extends RulerPane.Ruler
	{
	
	    VRuler(RulerPane rulerPane)
	    {
	        super(rulerPane);
	        maxMarker.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
			updateMaxMarker();
	    }
	
	    protected void updateMaxMarker()
	    {
			// The marker is a MARKER_SIZE-tall strip across the full rulerWidth, with its top edge
			// at max.
			layout.setConstraints(maxMarker, new AbsoluteConstraints(0,max,rulerWidth,MARKER_SIZE));
			doLayout();
	    }	
	    
        public Dimension getPreferredSize()
        {
            // rulerWidth wide and as tall as the viewport's view.
            return new Dimension(rulerWidth, rulerPane.getViewport().getViewSize().height);
        }
	    
	    protected void paintComponent(Graphics g)
	    {
	        super.paintComponent(g);
	        
			// Paints 0 to max from the top with the background; the rest keeps the disabled color.
			if(0 < max)
			{
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), max);
			}
            
            final Vector numRanges = new Vector();            
        	// Declared for the whole method: the minor tick search carries its position from tick
        	// to tick, while the major tick loop resets it to 0 for each tick.
        	int lastFoundRange=0;
            
	        if(numticks > 0)
	        {
	        	g.setColor(getForeground());
	        	g.setFont(getFont());
	        	FontMetrics fm = g.getFontMetrics();
	        	int w;
	
	        	// HORIZONTAL bit (ORIENTATION_EAST): labels are right-aligned so they end at width
	        	// - 5, just left of the ticks at the right edge.
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
		        	int ix = getWidth() - 4;
		        	// Half the maximum ascent pushes the baseline down, so the text sits roughly
		        	// centered on the tick's y.
		        	int dh = fm.getMaxAscent()/2;
		        	if(percentage)
		        	{
		        		// With max 500 and numticks 20, the label 60 is drawn at y = (int)(0.01 *
		        		// 60 * 500) = 300.
		        		for(int yper=0; yper<=100; yper+=numticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			String numstr = String.valueOf(yper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			w = fm.stringWidth(numstr);
		        			g.drawString(numstr, ix-w-1, iy+dh);
		        		}
		        	}
		        	else
		        	{
		        		// Pixel labels start at 0 and stop before max.
		        		for(int iy=0; iy<max; iy+=numticks) 
		        		{
		        			String numstr = String.valueOf(iy);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			w = fm.stringWidth(numstr);
		        			g.drawString(numstr, ix-w-1, iy+dh);
		        		}
		        	}
		        }
		        else if((orientation & RulerPane.VERTICAL) != 0)
		        {
		        	// VERTICAL bit (ORIENTATION_CENTER): labels are centered horizontally on the
		        	// middle column.
		        	int ix = getWidth()/2;
		        	int dh = fm.getMaxAscent()/2;
		        	int dw;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=numticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			String numstr = String.valueOf(yper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;
		        			g.drawString(numstr, ix-dw, iy+dh);
		                    // The recorded span runs along y and uses half the label's width, iy -
		                    // dw to iy + dw, as the band where centered ticks are skipped.
		                    numRanges.add(new Range(iy-dw, iy+dw));
		        		}
		        	}
		        	else
		        	{
		        		for(int iy=0; iy<max; iy+=numticks) 
		        		{
		        			String numstr = String.valueOf(iy);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			dw = fm.stringWidth(numstr)/2;
		        			g.drawString(numstr, ix-dw, iy+dh);
		                    numRanges.add(new Range(iy-dw, iy+dw));
		        		}
		        	}
		        }
		        // otherwise numbers along the left edge
		        else
		        {
			        // Neither bit (ORIENTATION_WEST): labels start 5 pixels from the left edge,
			        // and ticks run from 0 to 2 or 4 pixels.
			        int ix = 0;
		        	int dh = fm.getMaxAscent()/2;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=numticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			String numstr = String.valueOf(yper);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			g.drawString(numstr, ix+5, iy+dh);
		        		}
		        	}
		        	else
		        	{
		        		for(int iy=0; iy<max; iy+=numticks) 
		        		{
		        			String numstr = String.valueOf(iy);
		        			if(numberPrefix != null)
		        			{
		        				numstr = numberPrefix + numstr;
		        			}
		        			if(numberPostfix != null)
		        			{
		        				numstr = numstr + numberPostfix;
		        			}
		        			g.drawString(numstr, ix+5, iy+dh);
		        		}
		        	}
			        
		        }
	        }
	
	        // Same lengths and drawing order as in the horizontal ruler, turned to run across x.
	        if(minticks > 0)
	        {
	            g.setColor(getForeground());
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
		    		// Ticks end at the right edge, starting from width - 2.
		    		int ix = getWidth() - 2;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=minticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			g.drawLine(ix, iy, ix+2, iy);
		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=minticks)
		        		{
		        			g.drawLine(ix, iy, ix+2, iy);
		        		}
		        	}
	        	}
	        	else if((orientation & RulerPane.VERTICAL) != 0)
	        	{
		    		// Centered minor ticks span 2 pixels around the middle column and are skipped
		    		// inside label bands.
		    		int ix = (getWidth()/2)-1;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=minticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
			                boolean doDraw = true;			              
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		// Compared by y, since the ranges here lie along y.
			                		if(r.contains(iy))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }
		                    if(doDraw)
		                    {
		                    	g.drawLine(ix, iy, ix+2, iy);
		                    }
		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=minticks)
		        		{
			                boolean doDraw = true;			              
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		if(r.contains(iy))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }
		                    if(doDraw)
		                    {
		                    	g.drawLine(ix, iy, ix+2, iy);
		                    }
		        		}
		        	}
		    	}
		    	// otherwise ticks along the left edge
		    	else
		    	{
		    		final int ix = 0;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=minticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			g.drawLine(ix, iy, ix+2, iy);
		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=minticks)
		        		{
		        			g.drawLine(ix, iy, ix+2, iy);
		        		}
		        	}
			    }
	        }
	
	        if(ticks > 0)
	        {
	            g.setColor(getForeground());
	            g.setFont(getFont());
	
	        	if((orientation & RulerPane.HORIZONTAL) != 0)
	        	{
		    		int ix = getWidth() - 4;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=ticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			g.drawLine(ix, iy, ix+4, iy);
		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=ticks)
		        		{
		        			g.drawLine(ix, iy, ix+4, iy);
		        		}
		        	}
	        	}
	        	else if((orientation & RulerPane.VERTICAL) != 0)
	        	{
		    		// Centered major ticks span 4 pixels, from width / 2 - 2.
		    		int ix = (getWidth()/2)-2;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=ticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		                    // Reset for each tick, so every major tick checks all ranges from the
		                    // first.
		                    lastFoundRange=0;
		                    boolean doDraw = true;
		                    if(lastFoundRange<numRanges.size())
		                    {
		                    	Iterator it = numRanges.listIterator(lastFoundRange);
		                    	int ir = lastFoundRange;
		                    	while(it.hasNext())
		                    	{
		                    		Range r = (Range)it.next();
		                    		if(r.contains(iy))
		                    		{
		                    			doDraw = false;
		                    			lastFoundRange=ir;
		                    		}
		                    		ir++;
		                    	}
		                    }

		                    if(doDraw)
		                    {
		                    	g.drawLine(ix, iy, ix+4, iy);
		                    }

		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=ticks)
		        		{
			                lastFoundRange=0;
			                boolean doDraw = true;
			                if(lastFoundRange<numRanges.size())
			                {
			                	Iterator it = numRanges.listIterator(lastFoundRange);
			                	int ir = lastFoundRange;
			                	while(it.hasNext())
			                	{
			                		Range r = (Range)it.next();
			                		if(r.contains(iy))
			                		{
			                			doDraw = false;
			                			lastFoundRange=ir;
			                		}
			                		ir++;
			                	}
			                }

			                if(doDraw)
			                {
		        			g.drawLine(ix, iy, ix+4, iy);
			                }
		        		}
		        	}
		    	}
		    	// otherwise ticks along the left edge
		    	else
		    	{
		    		final int ix = 0;
		        	if(percentage)
		        	{
		        		for(int yper=0; yper<=100; yper+=ticks)
		        		{
		        			int iy = (int)(0.01*(yper*max));
		        			g.drawLine(ix, iy, ix+4, iy);
		        		}
		        	}
			        else
		        	{
		        		for(int iy=0; iy<max; iy+=ticks)
		        		{
		        			g.drawLine(ix, iy, ix+4, iy);
		        		}
		        	}
			    }
	        }
	        
	        // The preview strip is 2 pixels tall across the full width, at max + maxOffset - 1,
	        // clamped to 0.
	        if(maxDragging)
	        {
	        	g.setColor(Color.darkGray);
	        	int pos = max+maxOffset-1;
	        	if(pos<0)
	        		pos=0;
	        	g.fillRect(0, pos, getWidth(), 2);
	        }
	    }
	
	    public void mouseDragged(MouseEvent e)
	    {
	        if(e.getSource() == maxMarker)
	        {
	            // Vertical drags use y with no reversal: dragging down by 30 pixels gives an
	            // offset of 30.
	            maxOffset = e.getPoint().y - initMaxOffset;
	            maxDragging=true;
	            repaint();
	        }
	    }
	
	    public void mouseMoved(MouseEvent e)
	    {
	    }
	
	    public void mouseClicked(MouseEvent e)
	    {
	    }
	
	    public void mouseEntered(MouseEvent e)
	    {
	    }
	
	    public void mouseExited(MouseEvent e)
	    {
	    }
	
	    public void mousePressed(MouseEvent e)
	    {
		    if(e.getSource() == maxMarker)
		    {
		    	// Press point inside the marker, in y.
		    	initMaxOffset = e.getPoint().y;
		    }
	    }
	
	    public void mouseReleased(MouseEvent e)
	    {
	    	if(maxDragging)
	    	{
	    		// Clamped at 0, as in the horizontal ruler.
	    		int newMax = max+maxOffset;
				if(newMax<0)
					newMax=0;
				setMax(newMax);
				updateMaxMarker();
	    		maxDragging=false;
	    	}
	    }
	
	    public void setMax(int i)
	    {
	    	if(i!=max)
	    	{
	    		int old = max;
	    		super.setMax(i);
	    		// Orientation 2 matches VERTICAL.
	    		rulerPane.fireMarginEvent(2, old, i);
	    	}
	    }
	}
}
