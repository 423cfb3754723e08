package com.torberel.wcm.app.xfbuilder.client.form.item.view.defview;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemEditView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.IFormModelLayoutComponent;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This is the default implementation of an Label ItemView.
 */
public class XFLabelView
		extends JLabel
		implements FormItemEditView
{

	/**
	 * Built once from a default label's font, as plain 12 point.
	 */
	private static final Font DEFAULT_FONT = new JLabel().getFont().deriveFont(Font.PLAIN, 12f);

	private FormItem theItem = null;
	private LabelEditor editor = null;
	private boolean editing;
	private Rectangle bounds;

	/**
	 * The Constructor.
	 */
	public XFLabelView(FormItem it)
	{
		setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
		// The label paints no background of its own; paint supplies a half-transparent fill. The
		// background colour is still copied to the editor.
		setOpaque(false);
		setFont(DEFAULT_FONT);
		setBackground(new java.awt.Color(220, 220, 220));
		setForeground(Color.black);
		setSize(80, 20);
	}

	/**
	 * Gets the FormItem
	 */
	public FormItem getFormItem()
	{
		return this.theItem;
	}

	/**
	 * Destroys this Item
	 */
	public void destroy()
	{
		this.theItem = null;
		if (getParent() != null)
		{
			getParent().remove(this);
		}
	}

	/**
	 * Paints the Item on the Component
	 * and implements the transparency
	 *
	 */
	public void paint(java.awt.Graphics g)
	{
		JComponent c = this;
		// The fill goes into an ARGB buffer at 50% alpha, so it blends with what lies below. A
		// zero width or height makes the BufferedImage constructor throw, so the view must be
		// sized before painting.
		BufferedImage buffImg = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gbi = buffImg.createGraphics();
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		gbi.setComposite(ac);
		// Filters a fresh colour each pass, so the filter never stacks. Requires setFormItem
		// before the first paint.
		Color color = new Color(225, 225, 225);
		color = getFormItem().filterColor(color);
		gbi.setColor(color);
		gbi.fill(new Rectangle(0, 0, c.getWidth(), c.getHeight()));
		((Graphics2D) g).drawImage(buffImg, null, 0, 0);

		super.paint(g);

		if (getFormItem().isMarked())
		{
			theItem.paintMarked(g);
		}
	}

	public void setFormItem(FormItem it)
	{
		this.theItem = it;
	}

	public boolean isManagingFocus()
	{
		return true;
	}

	public void registerDropTargetListener(DropTargetListener l)
	{
		new FormItemDropTarget(this, l, this);
	}


	public boolean isFocusTraversable()
	{
		return true;
	}

	public AccessibleContext getAccessibleContext()
	{
		AccessibleContext context = getFormItem().getAccessibleContext();
		if (context == null)
		{
			return super.getAccessibleContext();
		}
		else
		{
			return context;
		}
	}


	/* Editor Stuff */

	private synchronized JTextField getEditor()
	{
		// Created once and reused for every edit. Border and background are copied only here, so
		// later label changes don't reach it.
		if (editor == null)
		{
			editor = new LabelEditor();
			editor.setBorder(getBorder());
			editor.setBackground(getBackground());

			StopEditListener sel = new StopEditListener();
			editor.addActionListener(sel);
			editor.addKeyListener(sel);
		}
		return editor;
	}

	public synchronized void startEditing()
	{
		// Repeated calls while editing do nothing.
		if (editing) return;
		editing = true;

		// Every start must be paired with stopEditing or cancelEditing, which register the
		// listeners again.
		getFormItem().getFormManager().unregisterMouseListeners(getFormItem());

		JTextField editor = getEditor();
		// The item must have a "caption" property.
		String caption = getFormItem().getProperty("caption").getStringValue();
		editor.setText(caption);
		editor.setFont(getFont());
		editor.setForeground(getForeground());
		editor.setHorizontalAlignment(getHorizontalAlignment());

		Container parentView = getParent();
		Rectangle bounds = getBounds();

		// Index 0 puts the editor in front of its siblings, at exactly the label's bounds, while
		// the label is hidden.
		setVisible(false);
		parentView.add(editor, 0);
		editor.setBounds(bounds);
		editor.requestFocus();
	}

	public synchronized void stopEditing()
	{
		if (editing)
		{
			editing = false;
			JTextField editor = getEditor();
			String caption = editor.getText();
			// The caption is written through the form manager as a transaction before the editor
			// is removed.
			getFormItem().getFormManager().setPropertyWithTransaction(getFormItem(), "caption", caption);

			Container parentView = editor.getParent();

			parentView.remove(editor);
			setVisible(true);

			getFormItem().getFormManager().registerMouseListeners(getFormItem());
		}
	}

	/**
	 * Discards the typed text; the caption is unchanged and the next start overwrites the editor
	 * text.
	 */
	public synchronized void cancelEditing()
	{
		if (editing)
		{
			editing = false;
			JTextField editor = getEditor();

			Container parentView = editor.getParent();

			parentView.remove(editor);

			setVisible(true);

			getFormItem().getFormManager().registerMouseListeners(getFormItem());
		}
	}

	public JComponent getEditingComponent()
	{
		return getEditor();
	}

	/**
	 * Enter commits and Escape cancels; both return focus to the label.
	 */
	private class StopEditListener
			implements ActionListener, KeyListener
	{

		public void actionPerformed(ActionEvent e)
		{
			stopEditing();
			requestFocus();
		}

		public void keyPressed(KeyEvent e)
		{
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				cancelEditing();
				requestFocus();
			}
		}

		public void keyReleased(KeyEvent e)
		{
		}

		public void keyTyped(KeyEvent e)
		{
		}

	}

	public Rectangle getItemBounds()
	{
		bounds = ViewUtils.getItemBounds(this, bounds);
		return bounds;
	}

	public void moveItemBy(int dx, int dy)
	{
		ViewUtils.moveItemBy(this, dx, dy);
	}

	public Dimension getMinItemSize()
	{
		return new Dimension(1, 1);
	}

	public void resizeItemBy(int dw, int dh)
	{
		ViewUtils.resizeItemBy(this, dw, dh);
	}

	public void resizeItemBy(int dx, int dy, int dw, int dh)
	{
		ViewUtils.resizeItemBy(this, dx, dy, dw, dh);
	}

	public boolean isDropTarget()
	{
		return false;
	}

	public boolean isDocked()
	{
		return getFormItem().isDocked();
	}

	public XFUndoableEdit finishTransaction()
	{
		return ViewUtils.finishTransaction(this);
	}

	public boolean allowsChildMovement()
	{
		return true;
	}

	/**
	 * Layout calls on the editor act on the label itself. It reports itself docked and gives no
	 * undo edit of its own.
	 */
	private class LabelEditor extends JTextField implements IFormModelLayoutComponent
	{
		public Rectangle getItemBounds()
		{
			return XFLabelView.this.getItemBounds();
		}

		public void moveItemBy(int x, int y)
		{
			XFLabelView.this.moveItemBy(x, y);
		}

		public Dimension getMinItemSize()
		{
			return XFLabelView.this.getMinItemSize();
		}

		public void resizeItemBy(int dx, int dy, int dw, int dh)
		{
			XFLabelView.this.resizeItemBy(dx, dy, dw, dh);
		}

		public void resizeItemBy(int dw, int dh)
		{
			XFLabelView.this.resizeItemBy(dw, dh);
		}

		public boolean isDocked()
		{
			return true;
		}

		public XFUndoableEdit finishTransaction()
		{
			return null;
		}

	}
}
