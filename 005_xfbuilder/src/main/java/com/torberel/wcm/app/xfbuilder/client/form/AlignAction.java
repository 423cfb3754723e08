/*
 * Aligns or evenly spaces a group of form items by rewriting their "x" or "y" property, and
 * records the move as an undoable edit. Each static factory builds one concrete subclass, whose
 * constructor copies the item list, saves each item's old coordinate (null when the item lacks the
 * properties it needs) and fixes the target values. The factory returns null when that edit is
 * void. Afterward doAlign applies the move, redo reruns it, and undo writes the saved coordinates
 * back in list order. Each of these clears the form manager's selection before moving items and
 * selects the same items again afterward.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Base of the concrete edits; each subclass keeps its own item list and saved positions and shares
 * only the form manager used to reset the selection.
 */
abstract class AlignAction extends XFUndoableEdit {
	protected FormManager fm;

	/**
	 * Applies the target positions fixed in the constructor; redo calls it again, so it must not
	 * depend on state changed by a previous run.
	 */
	public abstract void doAlign();

	/**
	 * True when no item carried the needed properties or, for the distributors, when the computed
	 * gap came out negative.
	 */
	protected abstract boolean isVoid();

	protected AlignAction(FormManager fm) {
		this.fm = fm;
	}

	/**
	 * A null result means the alignment is void, so there is no edit to apply or register.
	 */
	public static AlignAction createAlignLeftAction(FormManager fm, List items) {
		AlignAction action = new AlignLeftAction(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createAlignTopAction(FormManager fm, List items) {
		AlignAction action = new AlignTopAction(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createAlignRightAction(FormManager fm, List items) {
		AlignAction action = new AlignRightAction(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createAlignBottomAction(
			FormManager fm,
			List items) {
		AlignAction action = new AlignBottomAction(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createAlignXCenterAction(
			FormManager fm,
			List items) {
		AlignAction action = new AlignXCenterAction(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createXDistributor(FormManager fm, List items) {
		AlignAction action = new XDistributor(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	public static AlignAction createYDistributor(FormManager fm, List items) {
		AlignAction action = new YDistributor(fm, items);
		if (action.isVoid())
			return null;
		return action;
	}

	private static class AlignLeftAction extends AlignAction {
		/**
		 * Own copy of the caller's list, so later changes to that list do not change what undo
		 * walks over.
		 */
		private List items = new Vector();
		/**
		 * One entry per item in the same order, null where the item has no "x"; undo reads this
		 * list in step with items.
		 */
		private List oldPositions;
		private int x;

		private boolean isVoid;

		private AlignLeftAction(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// Starting at MAX_VALUE lets the first qualifying x always win; for x values 40, 15
			// and 30 the target becomes 15.
			x = Integer.MAX_VALUE;
			isVoid = true;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x")) {
					int x = item.getProperty("x").getIntValue();
					oldPositions.add(new Integer(x));
					if (x < this.x)
						this.x = x;
					// A single item with "x" is enough to make the edit worth applying.
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
		}

		public void doAlign() {
			fm.clearSelectedItems();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x"))
					item.setProperty("x", new Integer(x), true);
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			// The superclass call comes first, so if it throws, no item has been moved.
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				// posIt advances once for every item, including those skipped, which keeps it
				// paired with the matching item.
				Integer oldx = (Integer) posIt.next();
				if (oldx != null)
					item.setProperty("x", oldx, true);
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}

	}

	private static class AlignRightAction extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int x;

		private boolean isVoid;

		private AlignRightAction(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// The target is the largest right edge x + width; for items (x=10, w=50) and (x=30,
			// w=20) the edges are 60 and 50, so doAlign sets x to 10 and 40.
			x = Integer.MIN_VALUE;
			isVoid = true;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				// Both properties are needed to know the right edge; an item with only "x" gets a
				// null entry and is never moved.
				if (item.hasProperty("x") && item.hasProperty("width")) {
					int x = item.getProperty("x").getIntValue();
					int w = item.getProperty("width").getIntValue();
					oldPositions.add(new Integer(x));
					if (x + w > this.x)
						this.x = x + w;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
		}

		public void doAlign() {
			fm.clearSelectedItems();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x") && item.hasProperty("width")) {
					int w = item.getProperty("width").getIntValue();
					item.setProperty("x", new Integer(x - w), true);
				}
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldx = (Integer) posIt.next();
				if (oldx != null)
					item.setProperty("x", oldx, true);
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}
	}

	private static class AlignTopAction extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int y;

		private boolean isVoid;

		private AlignTopAction(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// Same as the left alignment on the vertical axis: the target is the smallest "y".
			y = Integer.MAX_VALUE;
			isVoid = true;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y")) {
					int y = item.getProperty("y").getIntValue();
					oldPositions.add(new Integer(y));
					if (y < this.y)
						this.y = y;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
		}

		public void doAlign() {
			fm.clearSelectedItems();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y"))
					item.setProperty("y", new Integer(y), true);
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldy = (Integer) posIt.next();
				if (oldy != null)
					item.setProperty("y", oldy, true);
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}
	}

	private static class AlignBottomAction extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int y;

		private boolean isVoid;

		private AlignBottomAction(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// The target is the largest bottom edge y + height; items (y=0, h=30) and (y=20, h=40)
			// give edges 30 and 60, so their y become 30 and 20.
			y = Integer.MIN_VALUE;
			isVoid = true;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y") && item.hasProperty("height")) {
					int y = item.getProperty("y").getIntValue();
					int h = item.getProperty("height").getIntValue();
					oldPositions.add(new Integer(y));
					if (y + h > this.y)
						this.y = y + h;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
		}

		public void doAlign() {
			fm.clearSelectedItems();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y") && item.hasProperty("height")) {
					int h = item.getProperty("height").getIntValue();
					item.setProperty("y", new Integer(y - h), true);
				}
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldy = (Integer) posIt.next();
				if (oldy != null)
					item.setProperty("y", oldy, true);
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}
	}

	private static class AlignXCenterAction extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int minx;
		private int maxx;

		private boolean isVoid;

		private AlignXCenterAction(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// minx and maxx end as the left and right edges of the box enclosing all qualifying
			// items.
			minx = Integer.MAX_VALUE;
			maxx = Integer.MIN_VALUE;
			isVoid = true;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x") && item.hasProperty("width")) {
					int x = item.getProperty("x").getIntValue();
					int w = item.getProperty("width").getIntValue();
					oldPositions.add(new Integer(x));
					if (x < minx)
						minx = x;
					if (x + w > maxx)
						maxx = x + w;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
		}

		public void doAlign() {
			fm.clearSelectedItems();
			// Each item is shifted so its centre x + w/2 lands on the middle of that box; for
			// items (x=0, w=40) and (x=100, w=20) the box is 0..120, cx=60, and the new x are 40
			// and 50.
			int cx = (minx + maxx) / 2;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x") && item.hasProperty("width")) {
					int x = item.getProperty("x").getIntValue();
					int w = item.getProperty("width").getIntValue();
					int c = x + w / 2;
					x += (cx - c);
					item.setProperty("x", new Integer(x), true);
				}
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldx = (Integer) posIt.next();
				if (oldx != null)
					item.setProperty("x", oldx, true);
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}

	}

	private static class XDistributor extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int dist;

		private boolean isVoid;

		private XDistributor(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			// Sorting by horizontal centre keeps the items' current left-to-right order, and
			// oldPositions is built in that sorted order, which is the order undo walks.
			Collections.sort(this.items, new FormItemXComparator());
			oldPositions = new Vector();
			// The first item in sorted order supplies the parent whose width is shared out;
			// "absWidth" is used in place of "width" when present.
			FormItem parent = (FormItem) ((FormItem) this.items.get(0))
					.getParent();
			int pw;
			if (parent.hasProperty("absWidth"))
				pw = parent.getProperty("absWidth").getIntValue();
			else
				pw = parent.getProperty("width").getIntValue();
			int count = 0;
			int totalWidth = 0;

			isVoid = true;
			Iterator it = this.items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x") && item.hasProperty("width")) {
					int x = item.getProperty("x").getIntValue();
					int w = item.getProperty("width").getIntValue();
					count++;
					oldPositions.add(new Integer(x));
					totalWidth += w;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
			// The free width is split into count + 1 equal gaps, one before each item and one
			// after the last; with pw=300 and three items of width 50, dist=(300-150)/4=37.
			if (count > 0)
				dist = (pw - totalWidth) / (count + 1);

			// A negative gap means the items together are wider than the parent, so the edit is
			// marked void and the factory returns null.
			if (dist < 0)
				isVoid = true;
		}

		public void doAlign() {
			fm.clearSelectedItems();
			// Positions are laid out from 0: for the example above x becomes 37, 124 and 211, each
			// step adding the gap and then the item's width.
			int x = 0;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("x") && item.hasProperty("width")) {
					x += dist;
					int w = item.getProperty("width").getIntValue();
					item.setProperty("x", new Integer(x), true);
					x += w;
				}
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldx = (Integer) posIt.next();
				if (oldx != null) {
					item.setProperty("x", oldx, true);
				}
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}
	}

	private static class YDistributor extends AlignAction {
		private List items = new Vector();
		private List oldPositions;
		private int dist;

		private boolean isVoid;

		private YDistributor(FormManager fm, List items) {
			super(fm);
			this.items.addAll(items);
			oldPositions = new Vector();
			// Sorting by vertical centre keeps the current top-to-bottom order for both placement
			// and the saved positions.
			Collections.sort(this.items, new FormItemYComparator());
			FormItem parent = (FormItem) ((FormItem) this.items.get(0))
					.getParent();
			int ph;
			if (parent.hasProperty("absHeight"))
				ph = parent.getProperty("absHeight").getIntValue();
			else
				ph = parent.getProperty("height").getIntValue();
			int count = 0;
			int totalHeight = 0;

			isVoid = true;
			Iterator it = this.items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y") && item.hasProperty("height")) {
					int y = item.getProperty("y").getIntValue();
					int h = item.getProperty("height").getIntValue();
					count++;
					oldPositions.add(new Integer(y));
					totalHeight += h;
					isVoid = false;
				}
				else
					oldPositions.add(null);
			}
			// Same split as horizontally: ph=200 and heights 40 and 60 give dist=(200-100)/3=33,
			// placing the items at y=33 and y=106.
			if (count > 0)
				dist = (ph - totalHeight) / (count + 1);
			if (dist < 0)
				isVoid = true;
		}

		public void doAlign() {
			fm.clearSelectedItems();
			int y = 0;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				if (item.hasProperty("y") && item.hasProperty("height")) {
					y += dist;
					// Despite its name, w holds the item's height.
					int w = item.getProperty("height").getIntValue();
					item.setProperty("y", new Integer(y), true);
					y += w;
				}
			}
			fm.setSelectedItems(items);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			doAlign();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			fm.clearSelectedItems();
			Iterator posIt = oldPositions.iterator();
			Iterator it = items.iterator();
			while (it.hasNext()) {
				FormItem item = (FormItem) it.next();
				Integer oldy = (Integer) posIt.next();
				if (oldy != null) {
					item.setProperty("y", oldy, true);
				}
			}
			fm.setSelectedItems(items);
		}

		protected boolean isVoid() {
			return isVoid;
		}

		@Override
		public void die() {
			super.die();
			items.clear();
			oldPositions.clear();
			items = null;
			oldPositions = null;
		}
	}

	/**
	 * Orders items by horizontal centre x + width/2, with items lacking "x" or "width" after all
	 * items that have both; for (x=0, w=100) and (x=40, w=10) the centres are 50 and 45, so the
	 * second sorts first.
	 */
	private static class FormItemXComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			FormItem item1 = (FormItem) o1;
			FormItem item2 = (FormItem) o2;
			if (item1.hasProperty("x") && item1.hasProperty("width")) {
				if (item2.hasProperty("x") && item2.hasProperty("width")) {
					int x1 = item1.getProperty("x").getIntValue();
					x1 += item1.getProperty("width").getIntValue() / 2;
					int x2 = item2.getProperty("x").getIntValue();
					x2 += item2.getProperty("width").getIntValue() / 2;
					return x1 - x2;
				}
				else
					return Integer.MIN_VALUE;
			}
			else if (item2.hasProperty("x") && item2.hasProperty("width"))
				return Integer.MAX_VALUE;
			return 0;
		}
	}

	/**
	 * Same ordering on the vertical centre y + height/2, with items lacking "y" or "height" placed
	 * last.
	 */
	private static class FormItemYComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			FormItem item1 = (FormItem) o1;
			FormItem item2 = (FormItem) o2;
			if (item1.hasProperty("y") && item1.hasProperty("height")) {
				if (item2.hasProperty("y") && item2.hasProperty("height")) {
					int y1 = item1.getProperty("y").getIntValue();
					y1 += item1.getProperty("height").getIntValue() / 2;
					int y2 = item2.getProperty("y").getIntValue();
					y2 += item2.getProperty("height").getIntValue() / 2;
					return y1 - y2;
				}
				else
					return Integer.MIN_VALUE;
			}
			else if (item2.hasProperty("y") && item2.hasProperty("height"))
				return Integer.MAX_VALUE;
			return 0;
		}
	}

}
