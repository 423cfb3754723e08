/*
 * Holds a color-valued form item property. It reads its value, or its list of options, from a DOM
 * node into java.awt.Color or the NoColor sentinel, draws it in the property table as a swatch
 * with text, and lets the user pick an option, type a hex value or open a modal color chooser. For
 * collections, parseXML puts the browse and custom entries first in optionValues. The editors'
 * item listeners send a selection of the browse entry to browseColor, store the chosen color in
 * customOption and then select that entry. getOption and setSelectedOptionValue also fall back to
 * customOption for values missing from the list. colorChooser and selectedColor are static, so
 * every instance shares them.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ColorProperty extends Property {
	private TableCellEditor editor = null;
	private TableCellRenderer renderer = null;
	/**
	 * Built by browseColor on its first call and reused after that; each call resets only its
	 * current color.
	 */
	private static JColorChooser colorChooser = null;
	/**
	 * Result slot written by the dialog's button listeners. Because the dialog is modal,
	 * browseColor reads it after show() returns; null means the dialog was cancelled or closed.
	 */
	private static Object selectedColor = null;

	/**
	 * Marker entry whose value is NoColor. Selecting it in an editor opens the color chooser
	 * instead of committing, and the editors detect it by identity.
	 */
	private PropertyOption browseOption;
	/**
	 * Carries any value that matches no listed option; browse results, getOption and
	 * setSelectedOptionValue all overwrite its value.
	 */
	private PropertyOption customOption;

	public ColorProperty(FormItem it, Node n) {
		super(it, n);
	}

	/**
	 * Dropping the cached editor and renderer makes getEditor and getRenderer build new ones on
	 * their next call.
	 */
	public void destroy() {
		super.destroy();
		editor = null;
		renderer = null;
	}

	protected void parseXML() {
		super.parseXML();

		// The option list is rebuilt from the first options element. Browse and custom are always
		// at indexes 0 and 1, so the listed colors start at index 2.
		if (isCollection()) {
			optionValues.clear();

			browseOption = new PropertyOption(NoColor.getInstance(), res
					.getString("xlst_browse"));
			optionValues.add(browseOption);
			customOption = new PropertyOption(NoColor.getInstance(), res
					.getString("xlst_custom"));
			optionValues.add(customOption);

			NodeList nl1 = ((Element) domrep).getElementsByTagName("options");
			Element options = (Element) nl1.item(0);
			// At least one option element is required, because the fallback below reads
			// nl2.item(0).
			NodeList nl2 = options.getElementsByTagName("option");
			for (int i = 0; i < nl2.getLength(); i++) {
				Element cnode = (Element) nl2.item(i);
				String csval = "";
				if (cnode.getFirstChild() != null) {
					csval = cnode.getFirstChild().getNodeValue().trim();
				}
				// A value attribute replaces the text for the color but not for the display name:
				// an option with value="ff0000" and text Red gives Color(255,0,0) shown as Red.
				String attVal = csval;
				if (cnode.hasAttribute("value"))
					attVal = cnode.getAttribute("value");
				Object oval = decodeColor(attVal);
				String optDisplayName = (csval != null) ? csval : "";
				// A resourceKey replaces the display name with the factory's lookup for that key.
				if (cnode.hasAttribute("resourceKey")) {
					String key = cnode.getAttribute("resourceKey");
					optDisplayName = theItem.getFormItemFactory()
							.getPropertyDisplayName(key);
				}

				PropertyOption option = new PropertyOption(oval, optDisplayName);
				// getAttribute returns an empty string when the attribute is absent, so only an
				// explicit selected="true" matches; if several match, the last one wins.
				if (cnode.getAttribute("selected").equals("true")) {
					selectedValue = option;
				}
				optionValues.add(option);
			}
			// With nothing marked selected, the first option element is parsed again into a new
			// PropertyOption that is not in optionValues. Here the value attribute also becomes
			// the display name, unlike in the loop above.
			if (selectedValue == null) {
				Element cnode = (Element) nl2.item(0);
				String csval = "";
				if (cnode.getFirstChild() != null)
					csval = cnode.getFirstChild().getNodeValue().trim();
				if (cnode.hasAttribute("value")) {
					csval = cnode.getAttribute("value");
				}
				Object oval = decodeColor(csval);
				String optDisplayName = (csval != null) ? csval : "";
				if (cnode.hasAttribute("resourceKey")) {
					String key = cnode.getAttribute("resourceKey");
					optDisplayName = theItem.getFormItemFactory()
							.getPropertyDisplayName(key);
				}
				PropertyOption option = new PropertyOption(oval, optDisplayName);
				selectedValue = option;
			}

		} else {
			// A single value is read from the node's value or, when it has children, from the
			// first child's text. For example, "#00ff00" gives green with the display name
			// "#00ff00", and blank text gives NoColor.
			String optDisplayName = "";
			String sval = (domrep.getNodeValue() == null) ? ""
					: domrep.getNodeValue();
			if (domrep.hasChildNodes())
				sval = domrep.getFirstChild().getNodeValue();

			if (sval != null)
				optDisplayName = sval;
			Object cval = decodeColor(sval);

			PropertyOption option = new PropertyOption(cval, optDisplayName);
			selectedValue = option;
		}
	}

	/**
	 * Built once and cached until destroy; the editable variant lets the user type a color.
	 */
	public TableCellEditor getEditor() {
		if (editor == null) {
			if (isEditable()) {
				editor = new EditableOptionEditor(this,
						new JComboBox<Object>());
			} else
				editor = new OptionEditor(this, new JComboBox<Object>());
		}
		return editor;
	}

	public TableCellRenderer getRenderer() {
		if (renderer == null)
			renderer = new Renderer();
		return renderer;
	}

	/**
	 * Formats as lowercase #rrggbb with each channel padded to two digits, so Color(10,128,255)
	 * gives "#0a80ff"; NoColor gives "".
	 */
	public String getValueAsString() {
		if (getValue() instanceof NoColor) {
			return "";
		}
		Color c = (Color) getValue();
		String ret = "#";
		String ts = Integer.toHexString(c.getRed());
		if (ts.length() < 2)
			ts = "0" + ts;
		ret += ts;
		ts = Integer.toHexString(c.getGreen());
		if (ts.length() < 2)
			ts = "0" + ts;
		ret += ts;
		ts = Integer.toHexString(c.getBlue());
		if (ts.length() < 2)
			ts = "0" + ts;
		ret += ts;
		return ret;
	}

	/**
	 * Packs the channels as 0xRRGGBB and ignores alpha, so (10,128,255) gives 0x0A80FF = 688383.
	 * NoColor gives 0, the same as black.
	 */
	public int getValueAsInt() {
		if (getValue() instanceof NoColor) {
			return 0;
		}
		Color c = (Color) getValue();
		int ret = c.getRed();
		ret <<= 8;
		ret |= c.getGreen();
		ret <<= 8;
		ret |= c.getBlue();
		return ret;
	}

	/**
	 * null is formatted as black. Values that are not Colors, NoColor included, use toString, and
	 * NoColor's toString is "".
	 */
	protected String getOptionValueAsString(Object o) {
		if (o == null) {
			return "#000000";
		}
		if (o instanceof Color) {
			Color c = (Color) o;
			String ret = "#";
			String ts = Integer.toHexString(c.getRed());
			if (ts.length() < 2)
				ts = "0" + ts;
			ret += ts;
			ts = Integer.toHexString(c.getGreen());
			if (ts.length() < 2)
				ts = "0" + ts;
			ret += ts;
			ts = Integer.toHexString(c.getBlue());
			if (ts.length() < 2)
				ts = "0" + ts;
			ret += ts;
			return ret;
		}
		return o.toString();
	}

	/**
	 * Anything that is not a Color or NoColor is checked as text: a missing "#" is added and
	 * Color.decode is tried. So "ff0000" and "#ff0000" pass, while "red" fails.
	 */
	boolean validate(Object o) {
		if (o instanceof Color)
			return true;
		if (o instanceof NoColor)
			return true;

		String str = o.toString().trim();
		if (!str.startsWith("#")) {
			str = "#" + str;
		}

		try {
			Color.decode(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Blank text becomes NoColor. Otherwise "#" is added if missing and the text is decoded, so
	 * "00ff00" gives Color(0,255,0) and undecodable text such as "zz" gives black.
	 */
	private Object decodeColor(String str) {
		str = str.trim();
		if ("".equals(str)) {
			return NoColor.getInstance();
		}
		Color ret = Color.black;
		if (!str.startsWith("#")) {
			str = "#" + str;
		}
		try {
			ret = Color.decode(str);
		} catch (NumberFormatException e) {
			ret = Color.black;
		}

		return ret;
	}

	/**
	 * Editor with a non-editable combo. byUser stays false while getTableCellEditorComponent swaps
	 * the model and selection, so those programmatic item events neither stop editing nor open the
	 * chooser.
	 */
	class OptionEditor extends DefaultCellEditor {
		private Color bgColor = new Color(235, 235, 235);
		private Property property;
		private boolean byUser;
		JComboBox combo = null;

		public OptionEditor(Property prop, JComboBox combo) {
			super(combo);
			combo.putClientProperty("ComboBox.calculateMaxStringLength",
					Boolean.TRUE);
			this.property = prop;
			this.combo = combo;
			combo.setForeground(Color.black);
			combo.setBackground(bgColor);
			combo.setFont(combo.getFont().deriveFont(Font.PLAIN));
			combo.setBorder(null);
			ListRenderer cbrenderer = new ListRenderer();
			combo.setRenderer(cbrenderer);
			// A single click starts editing.
			setClickCountToStart(1);
			byUser = true;
			combo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (byUser) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							// On OK the chosen color goes into customOption. Selecting
							// customOption then fires another SELECTED event, whose else branch
							// stops editing. On cancel, editing is cancelled and the value stays
							// as it was.
							if (e.getItem() == browseOption) {
								Object val = browseColor(ColorProperty.this);
								if (val != null) {
									customOption.setValue(val);
									OptionEditor.this.combo
											.setSelectedItem(customOption);
								} else
									OptionEditor.this.fireEditingCanceled();
							} else
								OptionEditor.this.fireEditingStopped();
						}
					}
				}
			});
		}

		/**
		 * Returns the selected PropertyOption itself; after a browse this is customOption.
		 */
		public Object getCellEditorValue() {
			return combo.getSelectedItem();
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// The combo gets a fresh model built from the property's option vector, and its
			// selection is set to the current option.
			Vector v = property.getValueOptions();
			byUser = false;
			if (v != null) {
				combo.setModel(new DefaultComboBoxModel<Object>(v));
				combo.setEditable(property.isEditable());
			}
			if (property.optionValues.size() > 0) {
				Object cval = property.getValueOption();
				combo.setSelectedItem(cval);
			}

			// The value is treated as an array of PropertyOptions. The text turns gray when any
			// entry's value differs from the first, for example red and blue; an empty array
			// counts as the same value.
			PropertyOption[] options = (PropertyOption[]) value;
			boolean sameValue = true;
			for (int i = 0; i < options.length; i++) {
				if (!options[i].getValue().equals(options[0].getValue())) {
					sameValue = false;
					break;
				}
			}
			if (sameValue) {
				combo.setForeground(Color.black);
			} else
				combo.setForeground(Color.gray);
			byUser = true;
			return editorComponent;
		}
	}

	/**
	 * Editor whose combo text field also accepts typed colors. On Enter or loss of focus the text
	 * is committed if validate accepts it and cancelled otherwise.
	 */
	class EditableOptionEditor extends DefaultCellEditor {
		private Color bgColor = new Color(235, 235, 235);
		private javax.swing.border.Border border = BorderFactory
				.createMatteBorder(1, 1, 1, 1,
						FormItemPropertyPanel.getSelectionBackground());
		private Property property;

		private JComboBox combo = null;
		private JTextField tf = null;

		public EditableOptionEditor(Property prop, JComboBox combo) {
			super(combo);
			combo.putClientProperty("ComboBox.calculateMaxStringLength",
					Boolean.TRUE);
			this.property = prop;
			this.combo = combo;
			combo.setForeground(Color.black);
			combo.setBackground(bgColor);
			combo.setFont(combo.getFont().deriveFont(Font.PLAIN));
			combo.setBorder(null);
			ListRenderer cbrenderer = new ListRenderer();
			combo.setRenderer(cbrenderer);
			setClickCountToStart(1);

			// Casts the combo's editor component to JTextField so it can be styled and given
			// listeners.
			tf = (JTextField) combo.getEditor().getEditorComponent();
			tf.setForeground(Color.black);
			tf.setBackground(bgColor);
			tf.setBorder(border);

			combo.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						if (e.getItem() == browseOption) {
							Object val = browseColor(ColorProperty.this);
							if (val != null) {
								customOption.setValue(val);
								EditableOptionEditor.this.combo
										.setSelectedItem(customOption);
							} else
								EditableOptionEditor.this.fireEditingCanceled();
						} else
							EditableOptionEditor.this.fireEditingStopped();
					}
				}
			});

			tf.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// While the popup is open, Enter is ignored so that list navigation is not cut
					// short; focusLost below follows the same rule.
					if (!combo.isPopupVisible()) {
						if (validate(tf.getText()) == true) {
							EditableOptionEditor.this.stopCellEditing();
						} else
							EditableOptionEditor.this.cancelCellEditing();
					}
				}
			});

			// arrow keys keep the popup open for navigation
			tf.addKeyListener(new KeyAdapter() {
				// Any key other than the arrows closes the popup, so getCellEditorValue then reads
				// the typed text instead of the list selection.
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_UP:
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_UP:
					case KeyEvent.VK_KP_DOWN:
						break;
					default:
						combo.setPopupVisible(false);
					}
				}
			});

			tf.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					if (!combo.isPopupVisible()) {
						if (validate(tf.getText()) == true) {
							EditableOptionEditor.this.stopCellEditing();
						} else
							EditableOptionEditor.this.cancelCellEditing();
					}
				}
			});

		}

		/**
		 * With the popup open, the list selection is returned. Otherwise the text is first matched
		 * against display names, so typing "Red" returns that option. If nothing matches, it is
		 * decoded into a new option: "ff8000" gives Color(255,128,0) shown as "#ff8000", and blank
		 * text gives NoColor shown as "".
		 */
		public Object getCellEditorValue() {
			Property.PropertyOption opt = null;
			if (combo.isPopupVisible()) {
				opt = (PropertyOption) combo.getSelectedItem();
			} else {
				opt = property.getOptionWithDisplayName(tf.getText());
				if (opt == null) {
					Object val = decodeColor(tf.getText());
					opt = new PropertyOption(val, getOptionValueAsString(val));
				}
			}
			return opt;
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			Vector v = property.getValueOptions();
			if (v != null) {
				combo.setModel(new DefaultComboBoxModel<Object>(v));
				combo.setEditable(property.isEditable());
			}
			if (property.optionValues.size() > 0) {
				Object cval = property.getValueOption();
				combo.setSelectedItem(cval);
			}
			PropertyOption[] options = (PropertyOption[]) value;
			boolean sameValue = true;
			for (int i = 0; i < options.length; i++) {
				if (!options[i].getValue().equals(options[0].getValue())) {
					sameValue = false;
					break;
				}
			}
			if (sameValue) {
				combo.setForeground(Color.black);
				tf.setForeground(Color.black);
			} else {
				combo.setForeground(Color.gray);
				tf.setForeground(Color.gray);
			}
			return editorComponent;
		}
	}

	/**
	 * Fills a solid rectangle of w by h at the given position; the callers here always pass a
	 * square whose side is the text height or the row height.
	 */
	private static class ColorIcon implements Icon {
		private Color color;
		private int w;
		private int h;

		private ColorIcon(Color c, int w, int h) {
			color = c;
			this.w = w;
			this.h = h;
		}

		public int getIconHeight() {
			return w;
		}

		public int getIconWidth() {
			return h;
		}

		public void paintIcon(Component comp, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
	}

	/**
	 * Shows each option's display text with a square swatch. NoColor gets no icon, and a value
	 * that is not a color gets a black swatch.
	 */
	class ListRenderer extends DefaultListCellRenderer {
		public ListRenderer() {
			setForeground(Color.black);
			setFont(getFont().deriveFont(Font.PLAIN));
		}

		public Component getListCellRendererComponent(JList list, Object color,
				int index, boolean isSelected, boolean hasFocus) {
			super.getListCellRendererComponent(list, color, index, isSelected,
					hasFocus);
			Color iconColor = null;
			String text = null;
			if (color instanceof PropertyOption) {
				text = ((PropertyOption) color).toString();
				color = ((PropertyOption) color).getValue();
			}
			if (color instanceof Color)
				iconColor = (Color) color;
			else if (color instanceof NoColor)
				iconColor = null;
			else
				iconColor = Color.black;
			// The icon is cleared first so that the preferred height reflects the text alone; the
			// swatch is then sized to that height.
			setIcon(null);
			setText(text);
			int height = getPreferredSize().height;
			if (iconColor != null) {
				Icon icon = new ColorIcon(iconColor, height, height);
				setIcon(icon);
			}
			return this;
		}
	}

	/**
	 * A single label is reused for every cell, so each call resets its text, icon, border and
	 * foreground.
	 */
	class Renderer extends JLabel implements TableCellRenderer {
		private javax.swing.border.Border selBorder = BorderFactory
				.createMatteBorder(1, 1, 1, 1,
						FormItemPropertyPanel.getSelectionBackground());
		private javax.swing.border.Border notSelBorder = BorderFactory
				.createMatteBorder(1, 1, 1, 1, Color.white);

		public Renderer() {
			setBorder(notSelBorder);
			setFont(Font.decode("Dialog"));
			setForeground(Color.black);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Shows only the first option, with gray text when the options' values differ.
			PropertyOption[] options = (PropertyOption[]) value;
			boolean sameValue = true;
			for (int i = 0; i < options.length; i++) {
				if (!options[i].getValue().equals(options[0].getValue())) {
					sameValue = false;
					break;
				}
			}
			return getComponent(options[0], isSelected, table.getRowHeight(),
					sameValue);
		}

		private Component getComponent(Object color, boolean isSelected,
				int height, boolean sameValue) {
			Color iconColor = null;
			String text = null;
			if (color instanceof PropertyOption) {
				text = ((PropertyOption) color).toString();
				color = ((PropertyOption) color).getValue();
			}
			if (color instanceof Color)
				iconColor = (Color) color;
			else if (color instanceof NoColor)
				iconColor = null;
			else
				iconColor = Color.black;
			Icon icon = iconColor != null ? new ColorIcon(iconColor, height,
					height) : null;
			setText(text);
			setIcon(icon);
			if (isSelected) {
				setBorder(selBorder);
			} else
				setBorder(notSelBorder);
			if (sameValue) {
				// Cells whose values agree get white text under the inverted low-vision theme and
				// black text otherwise.
				if (XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED)
					setForeground(Color.white);
				else
					setForeground(Color.black);
			} else
				setForeground(Color.gray);
			return this;
		}
	}

	/**
	 * Singleton that stands for "no color". Its toString returns "", so it shows and formats as
	 * blank; code checks for it with instanceof.
	 */
	public static class NoColor {
		private static NoColor instance = new NoColor();

		public static NoColor getInstance() {
			return instance;
		}

		public String toString() {
			return "";
		}
	}

	/**
	 * Color and NoColor pass through unchanged. An Integer is read as 0xRRGGBB, so 16711680 gives
	 * red, which matches getValueAsInt. Any other value is decoded from its text.
	 */
	protected Object parseVal(Object o) {
		if (o == null)
			return null;
		if (o instanceof Color)
			return o;
		if (o instanceof NoColor)
			return o;
		if (o instanceof Integer)
			return new Color(((Integer) o).intValue());
		return decodeColor(o.toString());
	} 

	/**
	 * Blocks on a modal dialog centered on the editor frame and returns the chosen Color, or null
	 * on cancel or window close. The chooser starts at the current value, or at black when that
	 * value is not a Color.
	 */
	private static Object browseColor(final Property p) {
		if (colorChooser == null) {
			colorChooser = new JColorChooser();
			final JLabel lbl = new JLabel(res
					.getString("xmsg_colorpicker_preview"));
			lbl.setForeground(colorChooser.getColor());

			// The preview is a label whose text color follows the chooser's selection through the
			// change listener below.
			colorChooser.setPreviewPanel(lbl);
			colorChooser.getSelectionModel().addChangeListener(
					new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							lbl.setForeground(colorChooser.getColor());
						}
					});
		}
		Object o = p.getValue();
		Color c = o instanceof Color ? (Color) o : Color.black;
		colorChooser.setColor(c);
		final JDialog dialog = new JDialog(XFormsBuilder.getInstance().editorFrame,
				res.getString("LBL_PICK_COLOR"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		dialog.setContentPane(new JPanel(new BorderLayout()));
		dialog.getContentPane().add(colorChooser, "Center");

		JButton ok = new JButton(res.getString("BT_OK"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedColor = colorChooser.getColor();
				dialog.dispose();
			}
		});

		JButton cancel = new JButton(res.getString("BT_CANCEL"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedColor = null;
				dialog.dispose();
			}
		});

		JPanel btgroup = new JPanel(XFDialog.getButtonLayout());
		btgroup.add(ok);
		btgroup.add(cancel);

		dialog.getContentPane().add(btgroup, "South");
		dialog.pack();
		// Centers the dialog on the frame: a frame at (100,50) sized 800x600 with a 400x300 dialog
		// gives (100+400-200, 50+300-150) = (300,200).
		int x = XFormsBuilder.getInstance().editorFrame.getX();
		int y = XFormsBuilder.getInstance().editorFrame.getY();
		x += XFormsBuilder.getInstance().editorFrame.getWidth() / 2;
		y += XFormsBuilder.getInstance().editorFrame.getHeight() / 2;
		x -= dialog.getSize().width / 2;
		y -= dialog.getSize().height / 2;
		dialog.setLocation(x, y);
		// Cleared before show() so that closing the window, which runs neither button listener,
		// returns null. show() blocks until dispose because the dialog is modal.
		selectedColor = null;
		dialog.show();
		return selectedColor;
	}

	/**
	 * A value that matches no listed option is first stored in customOption, so the custom entry
	 * can stand for it when the base class selects it.
	 */
	protected void setSelectedOptionValue(PropertyOption option) {
		PropertyOption opt2 = getOptionWithValue(option.getValue());

		if (opt2 == null) {
			customOption.setValue(option.getValue());
		}
		super.setSelectedOptionValue(option);
	}

	/**
	 * An unlisted value is placed into customOption and customOption is returned; str is not used.
	 */
	protected PropertyOption getOption(Object value, String str) {
		PropertyOption opt = getOptionWithValue(value);
		if (opt == null) {
			opt = customOption;
			customOption.setValue(value);
		}
		return opt;
	}

	/**
	 * The current selectedValue is checked first, then optionValues from the end, so a later
	 * duplicate wins over an earlier one. Browse and custom at indexes 0 and 1 are tried last. For
	 * NoColor, a listed NoColor option therefore wins, then customOption if it holds NoColor, then
	 * browseOption.
	 */
	public PropertyOption getOptionWithValue(Object value) {
		PropertyOption opt = null;
		PropertyOption opt2;

		opt2 = selectedValue;
		if (opt2 != null) {
			if ((value == null && opt2.getValue() == null)
					|| (value != null && value.equals(opt2.getValue())))
				opt = opt2;
		}
		if (opt == null) {
			for (int i = optionValues.size() - 1; i >= 0; i--) {
				opt2 = (PropertyOption) optionValues.get(i);
				if (opt2 != null) {
					if ((value == null && opt2.getValue() == null)
							|| (value != null && value.equals(opt2.getValue()))) {
						opt = opt2;
						break;
					}
				}
			}
		}
		return opt;
	}
}
