/*
 * Shows the properties shared by the selected form items in a two-column Swing table (property
 * name, value), with a wrapping help text area below, and turns each value edit into an undoable
 * change. The outer panel wraps an inner view that builds one row per property visible on every
 * item; each row holds per-item Property and PropertyOption arrays, and the first item's Property
 * supplies the value cell's renderer and editor. When an edit commits, the model event reaches
 * tableChanged, which applies a ChangePropertyAction to all current items and reports it to the
 * FormManager for undo. A static updating flag, shared by every panel, makes nested model events
 * be skipped while a change is applied. The locked flag makes update and showProperties return
 * without touching the table.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.URLBrowserProperty;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.CloseablePane;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class FormItemPropertyPanel extends CloseablePane implements XFFocusTraversable {
    /**
     * Property name fired through helpTextChanged whenever the help area is switched on or off;
     * listeners get the old and new flag as Boolean values.
     */
    public final static String HELP_TEXT_PROPERTY = "helpTextProperty";

    protected Category logCat = Global.getLog(this);
    FormManager theFormManager;
    private FormItemPropertyView propView;
    /**
     * Static and reassigned by every constructor, so all panels read the bundle of the most
     * recently built one; init reads the column titles from it.
     */
    static ResourceBundle res;
    /**
     * Static re-entry guard shared by all panels: while one panel applies a property change, model
     * events in any panel are ignored.
     */
    private static boolean updating = false;

    /**
     * Black until a panel is constructed, then the selection color of the most recently built
     * panel's table.
     */
    private static Color selectionBackground = Color.black;

    /**
     * While true, update and showProperties return at once and the table keeps its current rows.
     */
    private boolean locked;

    public FormItemPropertyPanel(FormManager m) {
        theFormManager = m;
        // Must run before the view is built, because the view's init reads the column labels from
        // this bundle.
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", m.getEditorManager().getUserLocale());
        propView = new FormItemPropertyView();
        selectionBackground = propView.table.getSelectionBackground();
        setContentPane(propView);
    }

    /**
     * Update this panel
     */
    public void update() {
        // Rebuilds the rows from the current items; with no current items this empties the table.
        if (locked) return;
        propView.reloadProps();
    }

    public void showProperties(FormItem[] it) {
        if (locked) return;
        // Replaces the items only when they differ element by element (Arrays.equals uses equals),
        // or when there were none and some are given; a null argument with existing items also
        // counts as different and empties the table.
        if (propView.currentItems == null && it != null || propView.currentItems != null && !Arrays.equals(propView.currentItems, it)) {
            // Stopping the active editor before switching writes its pending value through the
            // model, so tableChanged applies it to the old items rather than to the new ones.
            if (propView.table.getSelectedRow() > -1 && propView.table.getSelectedColumn() > -1) {
                TableCellEditor editor = null;
                try {
                    editor = propView.table.getCellEditor(propView.table.getSelectedRow(), propView.table.getSelectedColumn());
                    if (editor != null)
                        editor.stopCellEditing();
                    else
                        logCat.debug("Editor is null");
                } catch (Exception ex) {
                    // A failing editor is only logged; the selection is still cleared and the new
                    // items are still shown.
                    logCat.error("TableCellEditor corrupted for "+propView.currentItems + ", Editor: "+editor);
                }

                propView.table.clearSelection();
            }

            propView.setFormItems(it);
        }
        // Runs even when the items are unchanged, so the rows are always refreshed with the items'
        // latest values.
        propView.updateProps();
    }

    /**
     * Inner view holding the table and help area; it listens to its own table's model, selection,
     * column model, mouse motion and header mouse events.
     */
    private class FormItemPropertyView extends JPanel implements TableModelListener, MouseListener, MouseMotionListener, ListSelectionListener, TableColumnModelListener, FocusListener {
        private MyTable table;
        /**
         * The table is created here in a field initializer, so it already exists when the
         * constructor calls init.
         */
        private JScrollPane tableScroller = new JScrollPane(table = new MyTable());
        private Vector columnNames = new Vector();
        /**
         * Last known width of the property column; buildTable saves it before replacing the rows
         * and restores it afterwards.
         */
        private int propColWidth = 40;
        /**
         * Items whose properties are shown; the same array reference is handed to each
         * ChangePropertyAction.
         */
        private FormItem[] currentItems = null;
        private JTextArea helpPane;
        private boolean helpTextEnabled;

        /**
         * Turns a committed cell edit into an undoable property change on every current item,
         * keyed by the row's first Property.
         */
        public synchronized void tableChanged(TableModelEvent e) {
            if (!updating) {
                // Set before applying the change, so model events raised while the change is
                // applied and the tree is updated are skipped.
                updating = true;
                try {
                    int row = e.getFirstRow();
                    int col = e.getColumn();
                    // Row rebuilds go through setDataVector, whose structure-change event carries
                    // row -1 and column -1, so only real cell updates pass this test.
                    if (row > -1 && col > -1) {
                        if (row < table.getModel().getRowCount()) {
                            // Column 0 of a built row holds the Property array; the placeholder
                            // row from init holds an empty string, so it yields null here and is
                            // skipped.
                            Object rowValue = table.getModel().getValueAt(row, 0);
                            Property[] props = rowValue instanceof Property[] ? (Property[]) rowValue : null;
                            if (props != null) {
                                // The value is taken from the table's active editor; during a
                                // commit Swing calls setValueAt before removing the editor, so it
                                // is still present here.
                                Object value = table.getCellEditor().getCellEditorValue();

                                // filter out unused operations
                                if (!(props[0] instanceof URLBrowserProperty) || value != ((URLBrowserProperty) props[0]).browseOption) {
                                    // One action covers all current items, so a single undo
                                    // reverts the value on every selected item together.
                                    ChangePropertyAction action = new ChangePropertyAction(theFormManager, currentItems, props[0].getKey(), value);
                                    action.doChange();
                                    // The action is applied before it is announced, so undo
                                    // listeners receive an edit that has already taken effect.
                                    theFormManager.fireUndoableEditHappened(new UndoableEditEvent(theFormManager, action));
                                    theFormManager.updateTree();
                                    theFormManager.getFormModel().setChanged();
                                }
                            }
                        }
                    }
                } finally {
                    updating = false;
                }
            }
        }

        /**
         * Overridden to show the title as a lowered bevel border around the view instead of
         * storing a component name.
         */
        public void setName(String title) {
            setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder(), title));
        }

        public void requestFocus() {
            table.requestFocus();
        }

        /* Override setBounds to update the help pane */
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            // forces update of help text area;
            setHelpText(helpPane.getText());
        }

        public void setHelpText(String text) {
            // With help disabled any text is treated as absent, so the area stays hidden.
            if (!helpTextEnabled) text = null;

            if (text == null || text.equals("")) {
                helpPane.setVisible(false);
                helpPane.setText(null);
            } else {
                helpPane.setText(text);
                helpPane.setVisible(true);
            }
        }

        private boolean testClasses(FormItem[] it) { // test if all the objects in the array have the same class
            // An empty array counts as uniform; getProperties then returns no rows because of the
            // length check that follows.
            if (it.length == 0) return true;
            Class ref = it[0].getClass();
            for (int i = 1; i < it.length; i++) {
                if (!it[i].getClass().equals(ref)) return false;
            }
            return true;
        }

        /**
         * Returns a flat list alternating a Property array and a PropertyOption array, each with
         * one entry per item, for every property visible on the first item that is also visible on
         * all others. Example: two items where key "a" is visible on both and "b" only on the
         * first give a two-element list for "a". Order follows the first item's visible
         * properties.
         */
        private List getProperties(FormItem[] items) {
            Vector v = new Vector(); // alternating property arrays and arrays of their value options
            Property[] props;
            Property.PropertyOption[] options;
            boolean doadd;

            // Items of mixed classes share no rows, so the table is empty for them.
            if (!testClasses(items)) return v;
            if (items.length == 0) return v;

            props = (Property[]) items[0].getVisibleProperties().toArray(new Property[0]);

            for (int i = 0; i < props.length; i++) {
                doadd = true;
                // Starts at 1 because the first item's visibility is implied by taking the keys
                // from its own visible list.
                for (int j = 1; j < items.length; j++) {
                    if (!items[j].isPropertyVisible(props[i].getKey())) {
                        doadd = false;
                        break;
                    }
                }
                if (doadd) {
                    Property[] p = new Property[items.length];
                    options = new Property.PropertyOption[items.length];

                    for (int j = 0; j < items.length; j++) {
                        // Each item's own Property and current value option are stored by index,
                        // so column cells line up with the items array.
                        p[j] = items[j].getProperty(props[i].getKey());
                        options[j] = p[j].getValueOption();
                    }
                    v.add(p);
                    v.add(options);
                }
            }
            return v;
        }

        // Rebuild the table rows for the given items
        private void buildTable(FormItem[] items) {
            Vector rowData = new Vector();
            // Saved before setDataVector because the structure-change event makes the table
            // recreate its columns, which resets their widths.
            propColWidth = table.getColumnModel().getColumn(0).getWidth();

            if (items != null) {
                List properties = getProperties(items);
                Iterator it = properties.iterator();
                // Advances two elements per step, matching the alternating layout returned by
                // getProperties.
                while (it.hasNext()) {
                    Property[] props = (Property[]) it.next(); //Property[items.length]
                    Property.PropertyOption[] options = (Property.PropertyOption[]) it.next(); // PropertyOption[items.length]
                    Vector row = new Vector();
                    // Column 0 receives the Property array and column 1 the PropertyOption array;
                    // the renderer and editor lookups rely on these types.
                    row.add(props);
                    row.add(options);
                    rowData.add(row);
                }
            }

            ((MyTableModel) table.getModel()).setDataVector(rowData);

            table.getColumnModel().getColumn(0).setPreferredWidth(propColWidth);
            // Pinning the maximum to the saved width keeps the property column fixed while the
            // value column takes the rest; the header mouse handlers lift and restore this limit.
            table.getColumnModel().getColumn(0).setMaxWidth(propColWidth);
            table.getColumnModel().getColumn(0).setWidth(propColWidth);
        }

        /**
         * Unlike reloadProps, this does nothing when no items are set instead of clearing the
         * table.
         */
        public void updateProps() {
            if (currentItems != null) {
                buildTable(currentItems);
            }
        }

        public FormItemPropertyView() {
            super(new GridBagLayout());
            init();
        }

        /**
         * Same setup as the no-argument constructor, then shows the given items at once.
         */
        public FormItemPropertyView(FormItem[] it) {
            super(new GridBagLayout());
            init();
            setFormItems(it);
        }

        public void setFormItems(FormItem[] it) {
            currentItems = it;
            buildTable(it);
            // New rows mean no selected property yet, so the help area is hidden.
            setHelpText(null);
        }

        public void reloadProps() {
            // Passes the current items even when null, which leaves the table without rows.
            buildTable(currentItems);
        }

        /**
         * Attached to the scroll pane so that after a resize the selected row's property cell is
         * scrolled back into view.
         */
        private class ResizeListener extends ComponentAdapter {
            public void componentResized(ComponentEvent e) {
                if (table.getSelectedRow() >= 0) {
                    Rectangle rect = table.getCellRect(table.getSelectedRow(), 0, false);
                    table.scrollRectToVisible(rect);
                }
            }
        }

        private void init() {
            helpTextEnabled = true;

            // Listens on the scroller rather than the table, because the viewport size is what
            // changes when the panel is resized.
            tableScroller.addComponentListener(new ResizeListener());

            helpPane = new JTextArea();
            helpPane.setEditable(false);
            helpPane.setLineWrap(true);
            helpPane.setWrapStyleWord(true);

            // Use default application font from look & feel
            helpPane.setFont(UIManager.getFont("Label.font"));
            helpPane.setMargin(new Insets(4, 4, 4, 4));

            // Single-row selection with columns not selectable; the correctSelection methods keep
            // any cell selection in the value column.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setRowSelectionAllowed(true);
            table.getTableHeader().setReorderingAllowed(false);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            table.setColumnSelectionAllowed(false);

            // The table is also a ComponentListener, so resizing this view scrolls to the selected
            // row's cell in column 0.
            addComponentListener(table);

            columnNames.add(res.getString("LBL_PROPERTY"));
            columnNames.add(res.getString("LBL_VALUE"));
            // A single placeholder row of two empty strings fills the table until items are set.
            Vector emptyRow = new Vector();
            emptyRow.add("");
            emptyRow.add("");
            Vector rowData = new Vector();
            rowData.add(emptyRow);

            // This model instance stays for the panel's lifetime; later rebuilds replace only its
            // data, so the listeners added below stay attached.
            table.setModel(new MyTableModel(rowData, columnNames));

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;

            // The table takes all extra space; the help area below gets no vertical weight, so it
            // keeps its preferred height and only stretches horizontally.
            add(tableScroller, gbc);
            gbc.weighty = 0;

            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(helpPane, gbc);

            table.getSelectionModel().addListSelectionListener(this);
            table.addMouseMotionListener(this);
            table.getModel().addTableModelListener(this);
            table.getColumnModel().addColumnModelListener(this);
            // Header presses and releases unlock and relock the property column's maximum width so
            // the user can drag it.
            table.getTableHeader().addMouseListener(this);
            setHelpText(null);
        }

        /**
         * Renders the property column from the first item's Property, using its string form for
         * both the text and the tooltip.
         */
        class PropertyRenderer extends DefaultTableCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus, int row, int column) {

                Property[] props = (Property[]) value;

                boolean sameValue = true;
                for (int i = 1; i < props.length; i++) {
                    if (!props[i].getValue().equals(props[0].getValue())) {
                        sameValue = false;
                        break;
                    }
                }

                super.getTableCellRendererComponent(table, props[0], isSelected, hasFocus, row, column);

                setToolTipText(props[0] != null ? props[0].toString() : null);
                return this;
            }

            /**
             * Places the renderer's tooltip at a fixed offset of two pixels on each axis.
             */
            public Point getToolTipLocation(MouseEvent e) {
                return new Point(2, 2);

            }
        }

        /**
         * Table that picks renderers and editors from the first item's Property, always edits the
         * value column, and handles Tab, arrow and Enter keys through its own listeners.
         */
        class MyTable extends JTable implements ComponentListener {
            private TableCellRenderer propertyRenderer;
            private KeyListener tabListener;
            private KeyListener editListener;
            private MouseListener mouseFocusListener;

            MyTable() {
                propertyRenderer = new PropertyRenderer();
                tabListener = new TabListener();
                editListener = new EditListener();
                mouseFocusListener = new MouseFocusListener();
                addKeyListener(tabListener);
                addKeyListener(editListener);
                addMouseListener(mouseFocusListener);
            }


            public void componentHidden(ComponentEvent e) {}

            public void componentMoved(ComponentEvent e) {}

            public void componentResized(ComponentEvent e) {
                // Uses column 0 of the selected row, so only the vertical position matters for
                // scrolling.
                scrollRectToVisible(getCellRect(getSelectedRow(), 0, false));
            }

            public void componentShown(ComponentEvent e) {}


            /**
             * Holds the same monitor as the model's synchronized getValueAt and setDataVector, so
             * painting cannot interleave with a row rebuild on another thread.
             */
            public void paint(Graphics g) {
                // paint while holding the model's lock
                synchronized (getModel()) {
                    super.paint(g);
                }
            }

            public TableCellRenderer getCellRenderer(int row, int column) {
                TableCellRenderer renderer;
                Object o = null;
                // Guards against cells outside the model, for example while rows are being
                // replaced; such cells fall through to the default renderer.
                if (row < getModel().getRowCount() && column < getModel().getColumnCount()) {
                    o = getModel().getValueAt(row, column);
                }

                // Value cells, whether an option array or a Vector, use the renderer of the first
                // item's Property from column 0 of the same row.
                if (o instanceof Property.PropertyOption[] || o instanceof Vector) {
                    Property[] p = (Property[]) getModel().getValueAt(row, 0);
                    renderer = p[0].getRenderer();
                } else if (o instanceof Property[]) { // Output property
                    renderer = propertyRenderer;
                } else {
                    renderer = super.getCellRenderer(row, column);
                }
                return renderer;
            }

            public TableCellEditor getCellEditor(int row, int col) {
                Object o = getModel().getValueAt(row, col);
                TableCellEditor editor;
                // Value cells, including a single option or a Vector, are edited with the first
                // item's Property editor; other cells use the default editor.
                if (o instanceof Property.PropertyOption[] || o instanceof Property.PropertyOption || o instanceof Vector) {
                    Property[] p = (Property[]) getModel().getValueAt(row, 0);
                    editor = p[0].getEditor();
                } else {
                    editor = super.getCellEditor(row, col);
                }

                return editor;
            }

            /**
             * Whatever column is asked for, editing always opens the value column of that row,
             * after selecting the row and showing its property's help text.
             */
            public boolean editCellAt(int row, int column, EventObject e) {
                if (row < getRowCount()) {
                    if (row >= 0)
                        setRowSelectionInterval(row, row);

                    Object o = getModel().getValueAt(row, 0);
                    if (o instanceof Property[]) {
                        Property[] prop = (Property[]) o;
                        if (prop != null)
                            setHelpText(prop[0].getHelpText());
                        else
                            setHelpText(null);
                    }
                }
                return super.editCellAt(row, 1, e);
            }

            /**
             * Per Swing's JComponent rules, returning true moves focus traversal to Ctrl-Tab, so
             * plain Tab reaches TabListener.
             */
            public boolean isManagingFocus() {
                return true;
            }

            public Point getToolTipLocation(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int col = columnAtPoint(e.getPoint());
                // When the hovered cell has a tooltip, it appears two pixels right of and below
                // that cell's top-left corner; otherwise Swing's default location is used.
                if (row >= 0 && col >= 0) {
                    if (getToolTipText(e) != null) {
                        Rectangle r = getCellRect(row, col, false);
                        Point p = (Point) r.getLocation().clone();
                        p.x += 2;
                        p.y += 2;
                        return p;
                    }
                }

                return super.getToolTipLocation(e);
            }
        }

        /**
         * A click anywhere in the table moves keyboard focus to it, so the key listeners receive
         * the following keys.
         */
        class MouseFocusListener extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
                table.requestFocus();
            }
        }

        /**
         * Enter opens the editor on the selected row's value and gives it focus; the event is
         * consumed only when a row is selected, so the table's own Enter binding does not also
         * act.
         */
        class EditListener extends KeyAdapter {
            public void keyPressed(KeyEvent e) {

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        int r = table.getSelectedRow();
                        if (r >= 0 && r < table.getRowCount()) {
                            table.editCellAt(r, 1);
                            if (table.getEditorComponent() != null) {
                                table.getEditorComponent().requestFocus();
                            }
                            e.consume();
                        }

                        break;
                }
            }

        }


        /**
         * Tab and Shift-Tab always move the row selection with wrap-around; Up and Down do so only
         * when no cell is being edited, leaving arrow keys to an open editor.
         */
        class TabListener extends KeyAdapter {
            public void keyPressed(KeyEvent e) {

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_TAB:
                        if (e.getSource() instanceof JTable) {
                            JTable table = (JTable) e.getSource();
                            if (e.isShiftDown())
                                prevRow(table);
                            else
                                nextRow(table);
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        if (e.getSource() instanceof JTable) {
                            JTable table = (JTable) e.getSource();
                            if (!table.isEditing()) {
                                nextRow(table);
                                e.consume();
                            }
                        }
                        break;
                    case KeyEvent.VK_UP:
                        if (e.getSource() instanceof JTable) {
                            JTable table = (JTable) e.getSource();
                            if (!table.isEditing()) {
                                prevRow(table);
                                e.consume();
                            }
                        }
                        break;
                }

            }

            /**
             * Wraps from the last row to the first; with no selection the index -1 becomes 0.
             * Example: five rows with row 4 selected select row 0.
             */
            private void nextRow(JTable table) {
                if (table.getRowCount() > 0) {
                    int r = table.getSelectedRow();
                    r++;
                    if (r >= table.getRowCount()) r = 0;

                    table.setRowSelectionInterval(r, r);
                    table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, false));
                    // Needed because changing the selection directly bypasses editCellAt, which
                    // would otherwise show the help text.
                    updateHelpText();
                }
            }

            /**
             * Wraps from the first row to the last; with no selection -1 becomes -2, which is
             * below zero, so the last row is selected.
             */
            private void prevRow(JTable table) {
                if (table.getRowCount() > 0) {
                    int r = table.getSelectedRow();
                    r--;
                    if (r < 0) r = table.getRowCount() - 1;
                    table.setRowSelectionInterval(r, r);
                    table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), 0, false));
                    updateHelpText();
                }
            }
        }

        /**
         * Model whose value-column cells are editable and whose reads and data swaps share one
         * monitor with MyTable.paint.
         */
        private class MyTableModel extends DefaultTableModel {
            public MyTableModel(Vector data, Vector columnNames) {
                super(data, columnNames);
            }

            /**
             * Returns the class of a cell's value, unwrapping a single PropertyOption to the class
             * of its inner value; when the cell cannot be read or is null it logs an error and
             * returns null.
             */
            public Class getCellClass(int row, int col) {
                Class c = null;
                Object val = null;
                try {
                    val = getValueAt(row, col);
                } catch (Exception ex) {
                    logCat.error("Invalid table state. Unable to get class of cell (" + row + ", " + col + ").");
                }
                if (val != null) {
                    if (val instanceof Property.PropertyOption) {
                        c = ((Property.PropertyOption) val).getValue().getClass();
                    } else {
                        c = val.getClass();
                    }
                }

                if (c == null) {
                    logCat.error("No class defined for cell: (" + row + ", " + col + ")");
                }

                return c;
            }

            /**
             * Synchronized only to share the model's monitor with setDataVector and the table's
             * paint.
             */
            public synchronized Object getValueAt(int row, int column) {
                return super.getValueAt(row, column);
            }

            /**
             * Only the value column (index 1) can be edited; the property column stays read-only.
             */
            public boolean isCellEditable(int row, int col) {
                if (col < 1)
                    return false;
                else
                    return true;
            }

            public synchronized void setDataVector(Vector newData) {
                // Keeps the existing column identifiers so only the rows change; the superclass
                // then fires a structure-change event.
                setDataVector(newData, columnIdentifiers);
            }
        }

        /**
         * Used during drags and column-selection changes: extends the selection from its anchor
         * into the value column when the property column was hit.
         */
        private void correctSelection1() {
            int crow = table.getSelectedRow();
            if (table.getSelectedColumn() == 0) {
                table.changeSelection(crow, 1, false, true);
            }
        }

        /**
         * Used on row-selection changes: moves a property-column selection to the value cell of
         * the same row without extending it.
         */
        private void correctSelection2() {
            int crow = table.getSelectedRow();
            if (table.getSelectedColumn() == 0) {
                table.changeSelection(crow, 1, false, false);
            }
        }

        // interface: ListSelectionListener -----------------
        public void valueChanged(ListSelectionEvent e) {
            correctSelection2();
        }

        // interface: MouseMotionListener -------------------
        public void mouseDragged(MouseEvent me) {
            correctSelection1();
        }

        public void mouseMoved(MouseEvent me) {}

        // interface: TableColumnModelListener --------------
        public void columnAdded(TableColumnModelEvent e) {}

        public void columnMarginChanged(ChangeEvent e) {}

        public void columnMoved(TableColumnModelEvent e) {}

        public void columnRemoved(TableColumnModelEvent e) {}

        public void columnSelectionChanged(ListSelectionEvent e) {
            correctSelection1();
        }

        public void focusGained(FocusEvent e) {}

        public void focusLost(FocusEvent e) {}

        public void mousePressed(MouseEvent me) {
            // Pressing on the header lifts the property column's width limit so it can be dragged
            // wider; release pins it again.
            table.getColumnModel().getColumn(0).setMaxWidth(10000);
            // Takes focus for this view when the header is pressed.
            grabFocus();
        }

        public void mouseReleased(MouseEvent me) {
            // Pins the maximum to whatever width the drag left, and buildTable reuses that width
            // on the next rebuild.
            table.getColumnModel().getColumn(0).setMaxWidth(table.getColumnModel().getColumn(0).getWidth());
        }

        public void mouseClicked(MouseEvent me) {}

        public void mouseEntered(MouseEvent me) {}

        public void mouseExited(MouseEvent me) {}

        /**
         * Fires the outer panel's property change only when the flag actually changes; the help
         * area is not refreshed here.
         */
        public void setHelpTextEnabled(boolean b) {
            boolean old = helpTextEnabled;
            helpTextEnabled = b;
            if (old != b)
                helpTextChanged(old, b);
        }

        public boolean getHelpTextEnabled() {
            return helpTextEnabled;
        }

        /**
         * Shows the help of the selected row's property, or hides the area when no row is selected
         * or the row is the placeholder.
         */
        public void updateHelpText() {
            int row = table.getSelectedRow();
            if (row >= 0) {
                Object prop = table.getModel().getValueAt(row, 0);
                if (prop instanceof Property[]) {
                    String ht = ((Property[]) prop)[0].getHelpText();
                    setHelpText(ht);
                    return;
                }
            }
            setHelpText(null);
        }
    }

    /**
     * Static, so it returns the color captured by the most recently constructed panel.
     */
    public static Color getSelectionBackground() {
        return selectionBackground;
    }

    public boolean getHelpTextEnabled() {
        return propView.getHelpTextEnabled();
    }

    public void setHelpTextEnabled(boolean b) {
        propView.setHelpTextEnabled(b);
        // Refreshing after the change shows or hides the selected property's help at once.
        propView.updateHelpText();
    }

    public void toggleHelpTextEnabled() {
        propView.setHelpTextEnabled(!propView.getHelpTextEnabled());
        propView.updateHelpText();
    }

    public void requestFocus() {
        propView.requestFocus();
    }

    /**
     * Focus moving backwards from this panel goes to the form manager's info pane.
     */
    public XFFocusTraversable previousFocusTraversable() {
        return theFormManager.getInfoPane();
    }

    public boolean requestXFFocus() {
        // With no rows the view takes focus instead of the empty table; either way the call
        // reports success by returning true.
        if (propView.table.getRowCount() > 0) {
            propView.table.requestFocus();
        } else {
            propView.requestFocus();
        }
        return true;
    }

    /**
     * Returns the whole view, table and help area together.
     */
    public JComponent getPropertyHelpSplit() {
        return propView;
    }

    public void helpTextChanged(boolean oldVal, boolean newVal) {
        // Boxes the flags so the standard property-change mechanism can report them under
        // HELP_TEXT_PROPERTY.
        firePropertyChange(HELP_TEXT_PROPERTY, new Boolean(oldVal), new Boolean(newVal));
    }

    /**
     * Undoable edit that sets one property key on a group of items, remembering each item's
     * previous and new option so that undo and redo restore them per item.
     */
    static class ChangePropertyAction extends XFUndoableEdit {
        private FormManager formManager;
        private FormItem[] items;
        private String propKey;
        private Object value;
        private Object[] oldValues;
        private Object[] newValues;
        private boolean finished;

        /**
         * Keeps the items array passed in without copying it; the value arrays are sized to match
         * it and filled by doChange.
         */
        ChangePropertyAction(FormManager fm, FormItem[] items, String propKey, Object value) {
            formManager = fm;
            this.items = items;
            this.propKey = propKey;
            this.value = value;
            this.finished = false;

            this.oldValues = new Object[items.length];
            this.newValues = new Object[items.length];
        }

        /**
         * Copies the list by cloning each element, which must be a PropertyOption, so items never
         * share option objects with the editor or with each other.
         */
        private Object copyVector(Vector v) {
            Vector ret = new Vector();
            for (Iterator iter = v.iterator(); iter.hasNext();) {
                Property.PropertyOption o = (Property.PropertyOption) iter.next();
                ret.add(o.clone());
            }
            return ret;
        }

        /**
         * Records each item's current option first, then sets a cloned new value on each item;
         * doChange passes true as the third argument of setProperty, while undo and redo pass
         * false.
         */
        public void doChange() {
            // gather the old values
            for (int i = 0; i < items.length; i++) {
                if (items[i].hasProperty(propKey)) {
                    oldValues[i] = items[i].getProperty(propKey).getValueOption();
                }
            }

            // A Vector value gets its own copy for each item, so later edits on one item's list do
            // not reach the others.
            if (value instanceof Vector) {
                Vector v = (Vector) value;
                for (int i = 0; i < items.length; i++) {
                    newValues[i] = copyVector(v);
                    items[i].setProperty(propKey, newValues[i], true);
                }
            } else {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].hasProperty(propKey)) {
                        Property.PropertyOption option = (Property.PropertyOption) value;
                        newValues[i] = (Property.PropertyOption) option.clone();
                        items[i].setProperty(propKey, newValues[i], true);
                    }
                }
            }
            // Marks the end of doChange, after which addEdit refuses further child edits.
            finished = true;
            formManager.setSelectedItems(Arrays.asList(items));
        }

        /**
         * Child edits are undone before the items' own old values are restored; redo runs in the
         * reverse order, so each step mirrors the other.
         */
        public void undo() throws CannotUndoException {
            super.undo();
            undoChildren();
            for (int i = 0; i < items.length; i++) {
                if (items[i].hasProperty(propKey)) {
                    items[i].setProperty(propKey, oldValues[i], false);
                }
            }
            formManager.setSelectedItems(Arrays.asList(items));
        }

        public void redo() throws CannotRedoException {
            super.redo();
            for (int i = 0; i < items.length; i++) {
                if (items[i].hasProperty(propKey)) {
                    items[i].setProperty(propKey, newValues[i], false);
                }
            }
            redoChildren();
            formManager.setSelectedItems(Arrays.asList(items));
        }

        /**
         * Only while doChange has not finished are property-setting edits from the form manager
         * absorbed as children, so they undo and redo together with this action.
         */
        public boolean addEdit(UndoableEdit anEdit) {
            if (!finished && anEdit instanceof FormManager.UDSetProperties) {
                addImpl(anEdit);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Drops every reference held by the action, including clearing each slot of the items
         * array it was given.
         */
        public void die() {
            super.die();
            // delete variables
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
                oldValues[i] = null;
                newValues[i] = null;
            }
            items = null;
            oldValues = null;
            newValues = null;
            value = null;
            propKey = null;
        }
    }

    /**
     * Package-private access to the items currently shown, or null when none have been set.
     */
    FormItem[] getCurrentItems() {
        return propView.currentItems;
    }

    /**
     * Locking freezes the displayed properties: update and showProperties are ignored until the
     * lock is released.
     */
    public void setLocked(boolean b) {
        this.locked = b;
    }
}
