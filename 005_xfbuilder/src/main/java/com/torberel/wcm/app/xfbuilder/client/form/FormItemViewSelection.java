package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemEditView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.IFormModelLayoutComponent;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Instances of this class act as <i>selections</i> of one or multiple (but not nested) instances
 * of {@link FormItemView}.
 * A <code>FormItemViewSelection</code> instance belongs to a {@link FormManager} and takes the
 * <code>FormItemView</code> instances that are selected by the user.
 * Note that removing the last <code>FormItemView</code> instance from a <code>FormItemViewSelection</code>
 * instance will automatically remove the selection from its parent component.
 * The <code>FormItemViewSelection</code> class also implements undo/redo functionality. However, it constructs
 * necessary {@link XFUndoableEdit} instances via the external usage of the method {@link #startTransaction()}
 * and {@link #finishTransaction()}. The method {@link #finishTransaction()} may create an {@link
 * XFUndoableEdit} instance if any child element's location or size changed within the
 * "transaction-interval", i.e. between the time  {@link #startTransaction()} and
 * {@link #finishTransaction()} was called.
 */
public class FormItemViewSelection extends JPanel implements IFormModelLayoutComponent {
    /**
     * NORTH and WEST are zero, so a position carries only the SOUTH (0x1) and EAST (0x2) bits.
     * NORTH | WEST is 0 and is recognised by the absence of both bits.
     */
    private static final int NORTH = 0x0;
    private static final int SOUTH = 0x1;
    private static final int WEST = 0x0;
    private static final int EAST = 0x2;
    private static final int DRAGGER_SIZE = 7;
    private int xoffset;
    private int yoffset;
    private Rectangle extend;
    private JPanel nwDragger;
    private JPanel swDragger;
    private JPanel neDragger;
    private JPanel seDragger;
    private boolean resizeMode;
    private Runnable parentLayoutRunner;
    private Runnable thisLayoutRunner;
    private FormManager formManager;
    private UndoableMoveAction action;
    
    
    FormItemViewSelection(FormManager formManager) {
        this.formManager = formManager;
        parentLayoutRunner = new ParentLayoutRunner();
        thisLayoutRunner = new ThisLayoutRunner();
        
        setLayout(new SelectionLayout());
        setOpaque(false);
        extend = null;
        nwDragger = new Resizer(NORTH | WEST);
        swDragger = new Resizer(SOUTH | WEST);
        neDragger = new Resizer(NORTH | EAST);
        seDragger = new Resizer(SOUTH | EAST);
        
        // The arguments say whether dragging moves the left edge (x) and the top edge (y). The SE
        // handle moves neither and only changes size.
        ResizeListener l = new ResizeListener(true, true);
        nwDragger.addMouseListener(l);
        nwDragger.addMouseMotionListener(l);
        
        l = new ResizeListener(false, true);
        neDragger.addMouseListener(l);
        neDragger.addMouseMotionListener(l);
        
        l = new ResizeListener(true, false);
        swDragger.addMouseListener(l);
        swDragger.addMouseMotionListener(l);
        
        l = new ResizeListener(false, false);
        seDragger.addMouseListener(l);
        seDragger.addMouseMotionListener(l);
        
        resizeMode = false;
        xoffset = 0;
        yoffset = 0;
    }
    
    
    /**
     * Takes the passed {@link FormItemView} into this {@link FormItemViewSelection} and places the
     * selection into the view's former parent component.
     */
    public void addItemView(JComponent view) {
        // The selection stays hidden while children change containers and is shown again once laid
        // out.
        setVisible(false);
        doSetResizeMode(false);
        
        doAdd(view);
        
        // A parent FormItemView can forbid moving its children; then neither resize mode nor key
        // moves are enabled.
        boolean childMove = true;
        if (getParent() instanceof FormItemView 
                && !((FormItemView)getParent()).allowsChildMovement()) {
            childMove = false;
        }
        
        // getComponentCount() also counts the four draggers. Resize mode is therefore switched off
        // above before this test; otherwise a selection already in resize mode would count five
        // components and never qualify as a single child.
        if (getComponentCount() == 1 
                && !((IFormModelLayoutComponent)getComponent(0)).isDocked()
                && childMove) {
            doSetResizeMode(true);
        }

        if (!childMove) {
            // Key moves are offered only while the parent lets its children move. The check before
            // registering avoids adding the listener twice.
            formManager.unregisterKeyMoveListener(this);
        } else if (!hasKeyMoveListener()) {
            formManager.registerKeyMoveListener(this);
        }
        
        setVisible(false);
        layoutThis();
        setVisible(true);        
    }
    
    
    /**
     * Takes all passed {@link FormItemView} instances into this {@link FormItemViewSelection} and places
     * the selection into their parent component.
     * @param views A <code>List</code> instance that contains <code>FormItemView</code> instances
     * only. Passing views of mixed classes may cause {@link ClassCastException} errors.
     */
    public void addItemViews(List views) {
        setVisible(false);
        doSetResizeMode(false);
        
        Iterator it = views.iterator();
        while (it.hasNext()) {
            JComponent c = (JComponent) it.next();
            doAdd(c);
        }

        boolean childMove = true;
        if (getParent() instanceof FormItemView 
                && !((FormItemView)getParent()).allowsChildMovement()) {
            childMove = false;
        }
        
        if (getComponentCount() == 1 
                && !((IFormModelLayoutComponent)getComponent(0)).isDocked()
                && childMove) {
            doSetResizeMode(true);
        }

        if (!childMove) {
            formManager.unregisterKeyMoveListener(this);
        } else if (!hasKeyMoveListener()) {
            formManager.registerKeyMoveListener(this);
        }
        
        layoutThis();
        setVisible(getComponentCount() > 0);        
    }
    
    
    /**
     * Removes the specified child from the selection object and hands it back to the selection's
     * parent component.
     * If the removed component was the last component being managed by the <code>FormItemViewSelection</code>
     * instance then the whole instance is also removed from its current parent component.
     * Note: Passing an unknown child component will not cause any harm.
     */
    public void removeItemView(JComponent view) {
        setVisible(false);
        doSetResizeMode(false);
        doRemove(view);
        
        boolean childMove = true;
        if (getParent() instanceof FormItemView 
                && !((FormItemView)getParent()).allowsChildMovement()) {
            childMove = false;
        }
        
        if (getComponentCount() == 1 
                && !((IFormModelLayoutComponent)getComponent(0)).isDocked()
                && childMove) {
            doSetResizeMode(true);
        }
        
        if (!childMove) {
            formManager.unregisterKeyMoveListener(this);
        } else if (!hasKeyMoveListener()) {
            formManager.registerKeyMoveListener(this);
        }
        
        // With children left, the extend is recomputed from them. An empty selection leaves its
        // parent and forgets its extend.
        if (getComponentCount() > 0) {
            calculateNewBounds();
            layoutThis();
        } else {
            removeFromParent();
            extend = null;
        }
        setVisible(getComponentCount() > 0);        
    }
    
    
    /**
     * Removes all components from this <code>FormItemViewSelection</code> instance, i.e. no child items
     * are associated with this instance anymore.
     * The removed components are handed back to the parent component of this selection, and the
     * selection itself is then removed from its parent.
     */
    public void clear() {
        setVisible(false);
        // Draggers are removed first so the loop below hands only real children back to the
        // parent. doRemove would otherwise move the draggers into it.
        doSetResizeMode(false);
        
        while (getComponentCount() > 0) {
            // Always index 0, because each doRemove shrinks the child list.
            doRemove((JComponent)getComponent(0));
        }

        extend = null;
        removeFromParent();
    }
    
    
    public void setResizeMode(boolean b) {
        setVisible(false);
        doSetResizeMode(b);
        setVisible(true);            
    }
    
    
    /**
     * Sets whether the "resize mode" should be enabled. In resize mode, the four corner draggers
     * are shown around the selection.
     * @param b <code>true</code> if the resize mode should be turned on, <code>false</code> else.
     */
    public void doSetResizeMode(boolean b) {
        if (b == resizeMode) {
            return;
        }
        
        resizeMode = b;
        if (b) {
            // The offsets widen getItemBounds by one dragger on each side.
            xoffset = DRAGGER_SIZE;
            yoffset = DRAGGER_SIZE;
            add(nwDragger);
            add(swDragger);
            add(neDragger);
            add(seDragger);
            repaint();
        } else {
            xoffset = 0;
            yoffset = 0;
            remove(nwDragger);
            remove(swDragger);
            remove(neDragger);
            remove(seDragger);
            repaint();
        }
    }
    
    
    /**
     * Moves this item so that the top left corner of its optional extend {@link Rectangle}
     * is at the specified absolute location.
     * @param x the new absolute x value.
     * @param y the absolute new y value.
     * @see #getItemBounds()
     */
    public void moveItemToAbs(int x, int y) {
        if (isDocked()) {
            return;
        }
        
        if (getComponentCount() == 0) {
            return;
        }
        
        // Draggers are dropped first so xoffset and yoffset are 0 while moving. setResizeMode also
        // makes the selection visible again.
        setResizeMode(false);
        // Right-to-left converts x into the mirrored coordinate of the extend's left edge. With
        // parent width 500, x = 50 and width 100, x becomes 350.
        if (!getComponentOrientation().isLeftToRight()) {
            x = getParent().getWidth() - x - extend.width;
        }
        
        int dx = x - extend.x;
        int dy = y - extend.y;
        
        extend.x = x;
        extend.y = y;
        
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            comp.moveItemBy(dx, dy);
        }
        if (getParent() != null) {
            getParent().repaint();
        }
        
        layoutParent();
    }

    
    /**
     * Moves the selection object i.e. moves all the selected child components by the x and y values
     * passed as arguments.
     * @see IFormModelLayoutComponent#moveItemBy(int, int) 
     */
    public void moveItemBy(int dx, int dy) {
        if (isDocked()) {
            return;
        }
        
        if (getComponentCount() == 0) {
            return;
        }
        
        // Right-to-left flips the direction because the layout mirrors x.
        if (!getComponentOrientation().isLeftToRight()) {
            dx = -dx;
        }
        
        setResizeMode(false);
        Component c[] = getComponents();
        
        if (extend != null) {
            extend.translate(dx, dy);
            
            // The parent is assumed to be a FormItemView here. Only under a root item is the
            // extend kept at x, y >= 0, with dx and dy shortened by the overshoot. Example:
            // extend.x = 3 and dx = -5 give extend.x = -2, so dx becomes -3 and extend.x 0.
            boolean isRoot
                = ((FormItemView)getParent()).getFormItem().isRoot();
            if (isRoot && extend.x < 0) {
                dx -= extend.x;
                extend.x = 0;
            }
            if (isRoot && extend.y < 0) {
                dy -= extend.y;
                extend.y = 0;
            }
        }
        
        for (int i = 0; i < c.length; i++) {
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            comp.moveItemBy(dx, dy);
        }
        if (getParent() != null) {
            getParent().repaint();
        }
        
        layoutParent();
    }
    
    /**
     * Same semantics as moveItemBy(int, int) but does not keep the selection
     * from moving past the origin of a root item.
     */
    public void moveItemByF(int dx, int dy) {
        if (isDocked()) {
            return;
        }
        
        if (getComponentCount() == 0) {
            return;
        }
        
        setResizeMode(false);
        if (!getComponentOrientation().isLeftToRight()) {
            dx = -dx;
        }
        
        Component c[] = getComponents();
        
        if (extend != null) {
            extend.translate(dx, dy);
        }
        
        for (int i = 0; i < c.length; i++) {
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            comp.moveItemBy(dx, dy);
        }
        if (getParent() != null) {
            getParent().repaint();
        }
        
        layoutParent();
    }
    
    
    /**
     * The selection itself imposes no minimum size.
     */
    public Dimension getMinItemSize() {
        return null;
    }
    
    
    /**
     * Returns the smallest width and height change that still keeps every child with a
     * minimum size at or above that minimum.
     */
	public Dimension getMaxResizeAmount() {
		// Starts at Integer.MIN_VALUE so that children without a minimum size, the draggers
		// included, impose no limit. Example: a child 40 wide with minimum 10 yields -30, so the
		// width may shrink by at most 30.
		int minw = Integer.MIN_VALUE;
		int minh = Integer.MIN_VALUE;
		Component c[] = getComponents();
		for (int i = 0; i < c.length; i++) {
			IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
			Dimension min = comp.getMinItemSize();
			if (min != null) {
				Rectangle r = comp.getItemBounds();
				int dw = min.width - r.width;
				int dh = min.height - r.height;
				if (dw > minw) {
					minw = dw;
				}
				if (dh > minh) {
					minh = dh;
				}
			}
		}
		return new Dimension(minw, minh);
	}

    
    /**
     * @see IFormModelLayoutComponent#resizeItemBy(int, int)
     */
    public void resizeItemBy(int dw, int dh) {
        if (isDocked()) {
            return;
        }
        
        // Counts only real children, because resize mode may be on here and the four draggers
        // would otherwise be counted.
        if (countChildComponents() == 0) {
            return;
        }
        
        // Only a single child can be resized this way; with more children the call does nothing.
        if (countChildComponents() > 1) {
            return;
        }
        
        if (!getComponentOrientation().isLeftToRight()) {
            dw = -dw;
        }
        
        extend.width += dw;
        extend.height += dh;
        
        // Width and height never drop below 1; the surplus is taken off dw or dh so the child
        // receives the clamped change. Example: width 10 and dw = -15 give -5, so dw becomes -9
        // and width 1.
        if (extend.width <= 0) {
        	dw -= extend.width - 1;
	        	
        	extend.width = 1;
        }
        if (extend.height <= 0) {
        	dh -= extend.height - 1;
        	extend.height = 1;
        }
        
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            comp.resizeItemBy(dw, dh);
        }
        
        layoutParent();
        layoutThis();
    }
    
    
    public void resizeItemBy(int dx, int dy, int dw, int dh) {
        if (isDocked()) {
            return;
        }
        
        if (countChildComponents() == 0) {
            return;
        }
        
        // Right-to-left mirrors both the x shift and the width change.
        if (!getComponentOrientation().isLeftToRight()) {
            dx = -dx;
            dw = -dw;
        }
        
        extend.x += dx;
        extend.y += dy;
        extend.width += dw;
        extend.height += dh;
        
        // Unlike moveItemBy, x and y are clamped at 0 whatever the parent. The 1-pixel minimum for
        // width and height follows, as in resizeItemBy(int, int).
        if (extend.x < 0) {
        	dx -= extend.x;
        	extend.x = 0;
        }
        if (extend.y < 0) {
        	dy -= extend.y;
        	extend.y = 0;
        }
        if (extend.width <= 0) {
        	dw -= extend.width - 1;
        	extend.width = 1;
        }
        if (extend.height <= 0) {
        	dh -= extend.height - 1;
        	extend.height = 1;
        }
        
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            comp.resizeItemBy(dx, dy, dw, dh);
        }
        
        layoutParent();
        layoutThis();
    }
    
    
    /**
     * Remembers the current states of all the selected {@link FormItemView} instances.
     * If a subsequent call to {@link #finishTransaction()} completes, the method will create an
     * {@link XFUndoableEdit} instance capable of undoing and redoing any operations performed
     * <b>explicitly</b> to <b>all</b> the selected <code>FormItemView</code> instances. Note that the
     * set of selected components should not be changed from the method call
     * {@link #startTransaction()} to the method call {@link #finishTransaction()}.
     * @see #finishTransaction
     */
    public void startTransaction() {
        if (isDocked()) {
            return;
        }
        
        action = new UndoableMoveAction();
        action.setInitialParent(getParent());
        action.setInitialFormModel(formManager.getFormModel());
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            // Draggers are skipped; only FormItemView children are recorded.
            if (c[i] instanceof FormItemView) {
                action.addInitialState((FormItemView) c[i]);
            }
        }
    }
    
    
    /**
     * @see #finishTransaction(boolean)
     */
    public XFUndoableEdit finishTransaction() {
        return finishTransaction(false);
    }
    
    
    /**
     * If the parent, the form model or any child's state (as queried by
     * {@link IFormModelLayoutComponent#getItemBounds()}) has changed since the last call to
     * {@link #startTransaction()}, a call to this method will return an {@link XFUndoableEdit}
     * instance that represents the whole set of changes.
     * Otherwise, this method returns <code>null</code>.
     * @param avoidSnap If explicitly set to <code>true</code>, this lets the containing
     *  {@link FormManager} to perform no grid snapping. See {@link
     *  FormManager#snapSelectionToGrid(boolean)} for details.
     */
    public XFUndoableEdit finishTransaction(boolean avoidSnap) {
        if (isDocked()) {
            return null;
        }
        
        // Snapping runs before the end state is taken, so any grid adjustment becomes part of the
        // returned edit.
        formManager.snapSelectionToGrid(avoidSnap);
        // Without a pending transaction, action is null and null is returned.
        if (action != null) {
            action.setEndParent(getParent());
            action.setEndFormModel(formManager.getFormModel());
            Component c[] = getComponents();
            for (int i = 0; i < c.length; i++) {
                if (c[i] instanceof FormItemView) {
                    action.addEndState((FormItemView) c[i]);
                }
                // Child edits are gathered from every component; the draggers always return null.
                XFUndoableEdit edit = ((IFormModelLayoutComponent) c[i]).finishTransaction();
                if (edit != null) {
                    action.addChildEdit(edit);
                }
            }
            
            if (action.isVoid()) {
                return null;
            }
        }
        XFUndoableEdit ret = action;
        action = null;
        return ret;
    }

    
    /**
     * Docked as soon as any child is docked. An empty selection is never docked, and the draggers
     * never count as docked.
     */
    public boolean isDocked() {
        Component c[] = getComponents();
        
        for (int i = 0; i < c.length; i++) {
            if (((IFormModelLayoutComponent) c[i]).isDocked()) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Adds the form items of all selected {@link FormItemView} instances to the given parent
     * item without creating new views for them.
     */
    public void setFormItemParent(FormItem parent) {
        // Only FormItemView children are handled; draggers are skipped.
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof FormItemView) {
                FormItem item = ((FormItemView) c[i]).getFormItem();
                parent.addWithoutView(item);
            }
        }
    }
    
    
    /**
     * Adds the given component as a child of the current instance.
     * The child is removed from its current parent, and this selection is added to that parent
     * instead. Components without a parent are ignored.
     */
    private void doAdd(JComponent view) {
        IFormModelLayoutComponent c = (IFormModelLayoutComponent) view;
        Container parent = view.getParent();
        if (parent != null) {
            parent.remove(view);
            add(view);
            
            // extend grows to the union of the item bounds of all children taken so far.
            Rectangle r = c.getItemBounds();
            if (extend == null) {
                extend = (Rectangle) r.clone();
            } else {
                extend.add(r);
            }

            // Index 0 puts the selection on top of its siblings in Swing's paint order. Adding it
            // again to the same parent only moves it back to index 0.
            parent.add(this, 0);
        }        
    }
    
    private void layoutParent() {
        parentLayoutRunner.run();
    }
    
    private void layoutThis() {
        thisLayoutRunner.run();
    }
    
    private void doRemove(JComponent view) {
        if (view.getParent() == this) {
            // Taken before remove(view), because the view is re-added to this container.
            Container parent = getParent();

            if (view instanceof FormItemEditView) {
                ((FormItemEditView) view).stopEditing();
            }

            remove(view);
            Point l = view.getLocation();
            // The child's location is relative to the selection; converting it to the parent's
            // coordinates keeps the child where it was once it is handed back.
            l = SwingUtilities.convertPoint(this, l, parent); 
            view.setLocation(l);
            parent.add(view);
        }
    }
                
    private void removeFromParent() {
        if (getParent() != null) {
        	// Bounds are captured before removal so the area the selection covered is repainted
        	// afterwards.
        	Rectangle b = getBounds();
        	JComponent c = (JComponent) getParent();
        	getParent().remove(this);
        	c.repaint(b);
        }
    }

    private void calculateNewBounds() {
        extend = null;
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof Resizer) {
                continue;
            }
            IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
            
            if (extend == null) {
                extend = (Rectangle) comp.getItemBounds().clone();
            } else {
                extend.add(comp.getItemBounds());
            }
        }
    }

    private int countChildComponents() {
        
        int count = 0;
        
        Component c[] = getComponents();
        for (int i = 0; i < c.length; i++) {
            if (!(c[i] instanceof Resizer)) {
            	count++;
            }
        }
        
        return count;
    }
    
     /**
      * In resize mode the bounds grow by DRAGGER_SIZE on every side to include the draggers. An
      * extend of (10, 20, 100, 50) becomes (3, 13, 114, 64).
      */
     public Rectangle getItemBounds() {
         if (this.extend == null) return new Rectangle();
        Rectangle r = (Rectangle) extend.clone();
        r.x -= xoffset;
        r.y -= yoffset;
        r.width += (2 * xoffset);
        r.height += (2 * yoffset);
        return r;
    }
    
    
    
    private boolean hasKeyMoveListener() {
        return formManager.hasKeyMoveListener(this);
    }


    private class ParentLayoutRunner implements Runnable {
        public void run() {

            if (getParent() != null) {
                getParent().doLayout();
            }
        }
    }
    
    
    private class ThisLayoutRunner implements Runnable {
        public void run() {
            doLayout();
        }
    }
    
    
    /**
     * Places every visible child of a <code>FormItemViewSelection</code> instance relative to the
     * selection's item bounds, mirrored horizontally for right-to-left orientation.
     */
    private static class SelectionLayout implements LayoutManager {
        public void addLayoutComponent(java.lang.String name, java.awt.Component comp) {
        }
        
        
        public void layoutContainer(java.awt.Container parent) {
            synchronized (parent.getTreeLock()) {
                FormItemViewSelection selection = (FormItemViewSelection) parent;
                boolean ltr = parent.getComponentOrientation().isLeftToRight();
                
                Component c[] = parent.getComponents();
                int maxx = parent.getWidth();
                
                for (int i = 0; i < c.length; i++) {
                    if (c[i].isVisible()) {
                        IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
                        Rectangle b = comp.getItemBounds();
                        
                        // Children are placed relative to the selection's own item bounds, which
                        // include the dragger margin. In resize mode every child therefore sits
                        // DRAGGER_SIZE in from the selection's edge.
                        int x = b.x - selection.getItemBounds().x;
                        int y = b.y - selection.getItemBounds().y;
                        
                        if (ltr) {
                            comp.setBounds(x, y, b.width, b.height);
                        } else {
                            // Right-to-left mirrors the x position within the selection's width.
                            comp.setBounds(maxx - x - b.width, y, b.width, b.height);
                        }
                    }
                }
            }
        }
        
        
        /**
         * Minimum layout size reaches the far right and bottom edges of all visible children's
         * item bounds.
         */
        public java.awt.Dimension minimumLayoutSize(java.awt.Container parent) {
            Dimension min = new Dimension();
            
            synchronized (parent.getTreeLock()) {
                Component c[] = parent.getComponents();
                
                for (int i = 0; i < c.length; i++) {
                    if (c[i].isVisible()) {
                        IFormModelLayoutComponent comp = (IFormModelLayoutComponent) c[i];
                        
                        Rectangle b = comp.getItemBounds();
                        if (b.x + b.width > min.width) {
                            min.width = b.x + b.width;
                        }
                        if (b.y + b.height > min.height) {
                            min.height = b.y + b.height;
                        }
                    }
                }
            }
            
            return min;
        }
        
        
        public java.awt.Dimension preferredLayoutSize(java.awt.Container parent) {
            return minimumLayoutSize(parent);
        }
        
        
        public void removeLayoutComponent(java.awt.Component comp) {
        }
    };
    
    
    /**
     * Corner handle. It implements IFormModelLayoutComponent with no-op methods because every loop
     * over getComponents() casts each child to that interface, and the draggers are children while
     * resize mode is on.
     */
    private class Resizer extends JPanel implements IFormModelLayoutComponent {
        private int pos;
        
        
        private Resizer(int pos) {
            this.pos = pos;
            setBackground(Color.gray);
            setBorder(BorderFactory.createLineBorder(Color.black));
        }
        
        
        /**
         * Places a 7x7 square just outside the matching corner of extend. With extend (10, 20,
         * 100, 50), the SE dragger sits at (110, 70) and the NW dragger at (3, 13).
         */
        public Rectangle getItemBounds() {
            
            if (extend == null) {
            	return new Rectangle();
            }

            int x;
            int y;
            
            if ((pos & EAST) == EAST) {
                x = extend.width;
            } else {
                x = -DRAGGER_SIZE;
            }
            if ((pos & SOUTH) == SOUTH) {
                y = extend.height;
            } else {
                y = -DRAGGER_SIZE;
            }
            x += extend.x;
            y += extend.y;
            
            return new Rectangle(x, y, DRAGGER_SIZE, DRAGGER_SIZE);
        }

        
        public void moveItemBy(int x, int y) {}
        
        
        public Dimension getMinItemSize() {
        	return null;
        }
        
        
        public void resizeItemBy(int dw, int dh) {}
        
        public void resizeItemBy(int dx, int dy, int dw, int dh) {}
        
        
        public boolean isDocked() {
            return false;
        }
        
        public XFUndoableEdit finishTransaction() {
            return null;
        }
    }
    
    
    private class ResizeListener extends MouseAdapter implements MouseMotionListener {
        private boolean changex;
        private boolean changey;
        private int ofsx;
        private int ofsy;
        
        private ResizeListener(boolean changex, boolean changey) {
            this.changex = changex;
            this.changey = changey;
        }
        
        
        public void mousePressed(MouseEvent e) {
            ofsx = e.getX();
            ofsy = e.getY();
            startTransaction();
        }
        
        
        public void mouseReleased(MouseEvent e) {
            XFUndoableEdit edit = finishTransaction();
            if (edit != null) {
                formManager.fireUndoableEditHappened(new UndoableEditEvent(this, edit));
            }
        }
        
        
        public void mouseMoved(MouseEvent e) {}
        
        
        /**
         * Coordinates are relative to the dragger, and ofsx/ofsy hold the press point inside it.
         * For a handle on the left or top edge (changex/changey), the origin moves by the drag and
         * the size changes the opposite way. Dragging the NW handle 5 to the left gives dx = -5
         * and dw = +5, so the right edge stays put.
         */
        public void mouseDragged(MouseEvent e) {
            int dw = e.getX() - ofsx;
            int dh = e.getY() - ofsy;
            
            int dx = changex ? dw : 0;
            int dy = changey ? dh : 0;
            
            if (changex) {
                dw = -dw;
            }
            if (changey) {
                dh = -dh;
            }
            
            // Each component of max is the lowest change allowed, and Integer.MIN_VALUE when no
            // child has a minimum. When clamping, a moving left or top edge is shifted by the
            // negated amount so the opposite edge stays fixed: max.width = -30 gives dw = -30 and,
            // for a west handle, dx = 30.
            Dimension max = getMaxResizeAmount();
            
            if (dw < max.width) {
                dw = max.width;
                if (changex) {
                    dx = -dw;
                }
            }
            if (dh < max.height) {
                dh = max.height;
                if (changey) {
                    dy = -dh;
                }
            }
            resizeItemBy(dx, dy, dw, dh);
        }
    }
    
    
    /**
     * Implements undo/redo functionality for all actions performed on a {@link FormItemViewSelection}
     * instance. Note that this class only supports undo/redo for operations that are performed on all
     * the {@link FormItemView} "children" tracked by a <code>FormItemViewSelection</code> instance. Thus,
     * any undo/redo operations for operations performed on one or multiple selected child
     * <code>FormItemView</code> instances must be implemented by the instance that performed the operation.
     */
    private class UndoableMoveAction extends XFUndoableEdit {
        private Component initialParent;
        private Component endParent;
        private List initialStates = new Vector();
        private List endStates = new Vector();
        private List initialViews = new Vector();
        private List endViews = new Vector();
        private FormModel initialFormModel;
        private FormModel endFormModel;
        
        
        private void addInitialState(FormItemView v) {
            UndoableState s = new UndoableState();
            s.item = v.getFormItem();
            s.parent = (FormItem) v.getFormItem().getParent();
            s.view = v;
            s.bounds = (Rectangle) v.getItemBounds().clone();
            initialStates.add(s);
            initialViews.add(v);
        }
        
        
        private void addEndState(FormItemView v) {
            UndoableState s = new UndoableState();
            s.item = v.getFormItem();
            s.parent = (FormItem) v.getFormItem().getParent();
            s.view = v;
            s.bounds = (Rectangle) v.getItemBounds().clone();
            endStates.add(s);
            endViews.add(v);
        }
        
        
        public boolean addChildEdit(UndoableEdit edit) {
            addImpl(edit);
            return true;
        }
        
        
        private void setInitialParent(Component p) {
            this.initialParent = p;
        }
        
        
        private void setEndParent(Component p) {
            this.endParent = p;
        }
        
        
        /**
         * Sets the form model instance which parented the {@link FormItemViewSelection} associated
         * with this undoable edit object.
         */
        private void setInitialFormModel(FormModel m) {
            this.initialFormModel = m;
        }
        
        
        /**
         * Sets the form model instance which parents the {@link FormItemViewSelection} when the
         * transaction is finished.
         */
        private void setEndFormModel(FormModel m) {
            this.endFormModel = m;
        }
        
        
        /**
         * Returns <code>true</code> if neither the parent, the form model nor any tracked state
         * changed during the transaction.
         */
        public boolean isVoid() {
            if (initialParent != endParent) {
                return false;
            }
            if (initialFormModel != endFormModel) {
                return false;
            }
            // Equal sizes plus containsAll make the before and after lists match as sets.
            // UndoableState.equals compares bounds, so any move or resize makes the edit non-void.
            if (initialStates.size() != endStates.size()) {
                return false;
            }
            if (initialViews.size() != endViews.size()) {
                return false;
            }
            if (!endStates.containsAll(initialStates)) {
                return false;
            }
            if (!endViews.containsAll(initialViews)) {
                return false;
            }
            return true;
        }
        
        
        public void undo() throws CannotUndoException {
            super.undo();
            
            // Clearing first hands every current child back to its parent before the stored states
            // are applied.
            FormItemViewSelection.this.clear();
            
            initialFormModel.getFormManager().setActiveForm(initialFormModel.getFormView());
            Iterator it = initialStates.iterator();
            while (it.hasNext()) {
                UndoableState s = (UndoableState) it.next();
                Rectangle src = s.view.getItemBounds();
                Rectangle dst = s.bounds;
                
                int dx = dst.x - src.x;
                int dy = dst.y - src.y;
                int dw = dst.width - src.width;
                int dh = dst.height - src.height;
                ((JComponent) s.view).setVisible(false);
                s.parent.add(s.item);
                s.view.resizeItemBy(dx, dy, dw, dh);
                ((JComponent) s.view).setVisible(true);
            }
            // The original views are selected again before child edits are undone; redo applies
            // child edits before the end states.
            FormItemViewSelection.this.addItemViews(initialViews);
            
            undoChildren();
            
            if (FormItemViewSelection.this.getParent() != null) {
                ((JComponent) FormItemViewSelection.this.getParent())
                        .scrollRectToVisible(FormItemViewSelection.this.getBounds());
            }
        }
        
        
        public void redo() throws CannotRedoException {
            super.redo();
            
            FormItemViewSelection.this.clear();
            
            endFormModel.getFormManager().setActiveForm(endFormModel.getFormView());
            // Child edits are redone before the end states, the reverse of the order in undo.
            redoChildren();
            Iterator it = endStates.iterator();
            while (it.hasNext()) {
                UndoableState s = (UndoableState) it.next();
                Rectangle src = s.view.getItemBounds();
                Rectangle dst = s.bounds;
                
                int dx = dst.x - src.x;
                int dy = dst.y - src.y;
                int dw = dst.width - src.width;
                int dh = dst.height - src.height;
                ((JComponent) s.view).setVisible(false);
                s.parent.add(s.item);
                s.view.resizeItemBy(dx, dy, dw, dh);
                ((JComponent) s.view).setVisible(true);
            }
            FormItemViewSelection.this.addItemViews(endViews);
            
            if (FormItemViewSelection.this.getParent() != null) {
                ((JComponent) FormItemViewSelection.this.getParent())
                        .scrollRectToVisible(FormItemViewSelection.this.getBounds());
            }
        }
        
        
        private void clearStates(List l) {
            if (l != null) {
                Iterator it = l.iterator();
                while (it.hasNext()) {
                    UndoableState s = (UndoableState) it.next();
                    s.item = null;
                    s.parent = null;
                    s.view = null;
                    s.bounds = null;
                }
                l.clear();
            }
        }
        
        
        /**
         * Drops all references so a discarded edit holds no items, views or models.
         */
        public void die() {
            super.die();
            
            clearStates(initialStates);
            clearStates(endStates);
            
            initialViews.clear();
            endViews.clear();
            
            initialStates = null;
            initialViews = null;
            endStates = null;
            endViews = null;
            
            initialFormModel = null;
            endFormModel = null;
        }
    }
    
    
    /**
     * Provides states of a single {@link FormItemView} instance. The single states represent the
     * actual item's parent, item and view instances as well as the coordinates every single
     * tracked {@link FormItemView} instance assumes before and after the transforming action.
     */
    private static class UndoableState {
        private FormItem item;
        private FormItem parent;
        private FormItemView view;
        private Rectangle bounds;
        
        /**
         * Two states are equal when item, parent, view and bounds are each equal or each null.
         */
        public boolean equals(Object o) {
            if (o instanceof UndoableState) {
                UndoableState s = (UndoableState) o;
                if (item == null && s.item != null) {
                    return false;
                }
                if (item != null && !item.equals(s.item)) {
                    return false;
                }
                if (parent == null && s.parent != null) {
                    return false;
                }
                if (parent != null && !parent.equals(s.parent)) {
                    return false;
                }
                if (view == null && s.view != null) {
                    return false;
                }
                if (view != null && !view.equals(s.view)) {
                    return false;
                }
                if (bounds == null && s.bounds != null) {
                    return false;
                }
                if (bounds != null && !bounds.equals(s.bounds)) {
                    return false;
                }
                return true;
            }
            // Any other object falls back to identity comparison.
            return super.equals(o);
        }

        
        /**
         * The hash uses the item alone; equal states always share an equal item, so this agrees
         * with equals. item must not be null here.
         */
        public int hashCode() {
            return (item.hashCode());
        }
    }
}
