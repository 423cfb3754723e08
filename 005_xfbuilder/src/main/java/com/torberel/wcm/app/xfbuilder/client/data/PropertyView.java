/*
 * A Swing panel that shows and edits the details of one GenericDataObject: namespace prefix, data
 * type, the mandatory and read-only flags, and a disabled multi-valued box that only displays.
 * setDataObject copies an object into the widgets, filling in a missing namespace or data type,
 * and sets currentProperty only at the end, so listener events fired while loading are ignored.
 * Later changes to the listened widgets reach actionPerformed, which pairs new and old values in a
 * ChangePropertyDetailAction and passes it to the DataManager as an undoable edit. doChangeDetails
 * writes values back to a node and reloads the view.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;

public class PropertyView extends JPanel implements ActionListener, FocusListener, ItemListener {

    /**
     * Null while no object is loaded or while setDataObject is filling the widgets;
     * actionPerformed records nothing in that state.
     */
    GenericDataObject currentProperty = null;
    private DataManager dataManager;
    Node elementNode;

    JComboBox typeBox = null;
    JComboBox nsBox = null;
    JCheckBox mandatory_ck = null;
    JCheckBox readonly_ck = null;
    JCheckBox multival_ck = null;
    JLabel idLbl = null;

    /**
     * The combo contents come from the property manager. Full-width rows use REMAINDER, while each
     * label uses RELATIVE so that it shares a row with the combo box added after it.
     */
    private void buildUI() {
        Object[] datatypes = null;
        datatypes = dataManager.getPropertyManager().getDataTypes();
        typeBox = new JComboBox(datatypes);
        Object[] namespaces = null;
        namespaces = dataManager.getPropertyManager().getNameSpaces();
        nsBox = new JComboBox(namespaces);
        GridBagLayout gb = new GridBagLayout();
        this.setLayout(gb);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(2, 3, 2, 3);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0f;
        gbc.weighty = 0.0f;

        idLbl = new JLabel();
        gb.setConstraints(idLbl, gbc);
        add(idLbl);

        mandatory_ck = new JCheckBox(res.getString("xfld_mandatory"), true);
        mandatory_ck.setName("property_mandatory");
        mandatory_ck.addItemListener(this);
        gb.setConstraints(mandatory_ck, gbc);
        add(mandatory_ck);
        readonly_ck = new JCheckBox(res.getString("xfld_ro"), true);
        readonly_ck.setName("property_readonly");
        readonly_ck.addItemListener(this);
        gb.setConstraints(readonly_ck, gbc);
        add(readonly_ck);
        multival_ck = new JCheckBox(res.getString("xfld_multiValued"), true);
        multival_ck.setName("property_multivalued");
        // This box has no item listener and stays disabled, so it never produces an edit.
        multival_ck.setEnabled(false);
        gb.setConstraints(multival_ck, gbc);
        add(multival_ck);

        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1.0f;
        gbc.weighty = 0.0f;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        JLabel l1 = new JLabel(res.getString("xfld_pvdtype"));
        gb.setConstraints(l1, gbc);
        add(l1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        typeBox.addItemListener(this);
        l1.setLabelFor(typeBox);
        typeBox.setName("property_type");
        gb.setConstraints(typeBox, gbc);
        add(typeBox);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        l1 = new JLabel(res.getString("xfld_namespace"));
        gb.setConstraints(l1, gbc);
        add(l1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        nsBox.addItemListener(this);
        l1.setLabelFor(nsBox);
        nsBox.setName("property_namespace");
        gb.setConstraints(nsBox, gbc);
        add(nsBox);
    }

    /**
     * Only the first row of the returned two-dimensional array is used. The new
     * DefaultComboBoxModel selects its first entry when it is not empty.
     */
    public void updateNamespaces() {
        String[][] nsar = dataManager.getDataView().getNamepaces();
        nsBox.removeAllItems();
        DefaultComboBoxModel m1 = new DefaultComboBoxModel(nsar[0]);
        nsBox.setModel(m1);
    }

    public void setDataObject(AbstractDataObject dataobject) {
        // Cleared first so that the selection and check-box events fired below find no current
        // property and record no edits.
        currentProperty = null;

        idLbl.setText(MessageFormat.format(res.getString("xfld_prop_id2"), new Object[]{
            (dataobject != null ? dataobject.toString() : "")
        }));
        String nsp = ((GenericDataObject) dataobject).getNamespacePrefix();
        // When the object has no prefix, it takes the combo box's current selection, so loading
        // can change the object itself.
        if (nsp != null) {
            nsBox.setSelectedItem(nsp);
        } else {
            ((GenericDataObject) dataobject).setNamespacePrefix((String) nsBox.getSelectedItem());
        }

        String dataType = ((GenericDataObject) dataobject).getDataType();
        // A missing data type defaults to "String" in both the object and the combo box.
        if (dataType == null) {
            ((GenericDataObject) dataobject).setDataType("String");
            typeBox.setSelectedItem("String");
        } else {
            typeBox.setSelectedItem(dataType);
        }

        mandatory_ck.setSelected(dataobject.isMandatory());
        readonly_ck.setSelected(dataobject.isReadOnly());
        multival_ck.setSelected(dataobject.isMultiValued());


        // Non-editable objects lock the controls through the overridden setEnabled below.
        if (!((GenericDataObject) dataobject).editable) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
        currentProperty = (GenericDataObject) dataobject;
    }

    /**
     * Toggles only the two editable check boxes and both combo boxes. It does not call the
     * superclass, so the panel's own enabled state, the labels and the multi-valued box are left
     * as they are.
     */
    public void setEnabled(boolean enabled) {
        readonly_ck.setEnabled(enabled);
        mandatory_ck.setEnabled(enabled);
        nsBox.setEnabled(enabled);
        typeBox.setEnabled(enabled);
    }

    /**
     * Shared by all instances; each constructor reloads it with its own locale, so the most
     * recently built view decides the language.
     */
    static ResourceBundle res;

    public PropertyView(DataManager m) {
        dataManager = m;
        // Must be loaded before buildUI, which reads every label from it.
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",
                m.getEditorManager().getUserLocale());
        buildUI();
    }

    /**
     * Treats loss of focus like a change, so the current widget values are recorded.
     */
    public void focusLost(FocusEvent e) {
        actionPerformed(new ActionEvent(e.getSource(), 0, null));
    }

    public void focusGained(FocusEvent e) {
    }

    public void itemStateChanged(ItemEvent e) {
        // A combo box fires DESELECTED and then SELECTED for one change, and only SELECTED passes,
        // which gives one edit per change. Check boxes pass on either state, since each toggle
        // fires once.
        if (!(e.getSource() instanceof JComboBox) || e.getStateChange() == ItemEvent.SELECTED) {
            actionPerformed(new ActionEvent(e.getSource(), 0, null));
        }
    }

    /**
     * Element order is namespace, type, mandatory, read-only, matching indices 0 to 3 in
     * doChangeDetails. For example, ticking mandatory on an object whose flag is false gives
     * params[2] TRUE and oldParams[2] FALSE. The old values are read from currentProperty, which
     * no change has yet updated.
     */
    public void actionPerformed(ActionEvent e) {
        if (currentProperty != null) {
            dataManager.setChanged();
            Object[] params = new Object[]{
                nsBox.getSelectedItem(),
                typeBox.getSelectedItem(),
                new Boolean(mandatory_ck.isSelected()),
                new Boolean(readonly_ck.isSelected())

            };
            Object[] oldParams = new Object[]{
                currentProperty.getNamespacePrefix(),
                currentProperty.getDataType(),
                new Boolean(currentProperty.isMandatory()),
                new Boolean(currentProperty.isReadOnly())
            };
            UndoableEdit action = new GenericDataObject.ChangePropertyDetailAction(this, currentProperty, params, oldParams);
            dataManager.fireUndoableEditEvent(new UndoableEditEvent(e.getSource(), action));
        }
    }

    /**
     * Sets only the fields that differ from the node, then reloads the widgets. During that reload
     * currentProperty is null, so no new edit is fired.
     */
    public void doChangeDetails(GenericDataObject node, Object[] params) {
        if (!((String) params[0]).equals(node.getNamespacePrefix())) {
            node.setNamespacePrefix((String) params[0]);
        }
        if (!((String) params[1]).equals(node.getDataType())) {
            node.setDataType((String) params[1]);
        }
        if (((Boolean) params[2]).booleanValue() != node.isMandatory()) {
            node.setMandatory(((Boolean) params[2]));
        }
        if (((Boolean) params[3]).booleanValue() != node.isReadOnly()) {
            node.setReadOnly(((Boolean) params[3]));
        }
        setDataObject(node);
    }

    public void doChangeDetailsByUndo(GenericDataObject node, Object[] params) {
        doChangeDetails(node, params);
        // The undo path also selects the changed node in the data tree, which brings it back into
        // view.
        dataManager.getDataView().getTree().setSelectionPath(new TreePath(node.getPath()));
    }
}
