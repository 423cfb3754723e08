/*
 * Edits the namespace prefix and URI of one GenericDataObject through two text fields.
 * setDataObject fills the fields and enables them according to the object's editable flag.
 * Pressing Enter in a field, or leaving it, calls actionPerformed, which checks a changed prefix
 * and then wraps both values in a ChangeNamespaceDetailAction that it fires through the
 * DataManager as an undoable edit. doChangeNamespace writes the values onto the object, refreshes
 * the fields, and reselects and redraws the node in the data tree. The constructor must load the
 * resource bundle before buildUI, because buildUI reads its label texts from it.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class NamespaceView extends JPanel implements ActionListener,FocusListener{
    /**
     * Static, so each new view replaces the bundle for every instance with the current user's
     * locale.
     */
    static ResourceBundle res;
    private DataManager dataManager;
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    GenericDataObject dataObject;
    JLabel jLabel1 = new JLabel();
    JTextField t1 = new JTextField();
    JLabel jLabel2 = new JLabel();
    JTextField t2 = new JTextField();
    
    /**
     * Lays out two rows, each a label in column 0 followed by a text field that fills the row
     * horizontally. A gridx of 0 with a RELATIVE gridy puts each label on a new row below the last
     * one. The fields created here replace those from the field initializers, so t1 and t2 refer
     * to the shown, listening fields only after this runs.
     */
    private void buildUI() {
        GridBagLayout gl = new GridBagLayout();
        this.setLayout(gl);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        //we set it only for the label, and it is the same pretty much the whole time
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(5, 3, 5, 3);
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        JLabel l = new JLabel(res.getString("xfld_namespace_prefix"));
        gl.setConstraints(l, c);
        add(l);
        
        c.gridx = GridBagConstraints.RELATIVE;
        //the next component will consume all the space of the row
        c.fill = GridBagConstraints.HORIZONTAL;
        //this means that it is the last component
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The initial text is overwritten by setDataObject.
        t1 = new JTextField("abc");
        t1.addActionListener(this);
        t1.addFocusListener(this);
        l.setLabelFor(t1);
        t1.setName("namespace_prefix");
        gl.setConstraints(t1,c);
        add(t1);

        
        //a new row starts with a label, so we have to set the values back
        c.gridx = 0;  
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;        
        l = new JLabel(res.getString("xfld_namespace_url"));
        gl.setConstraints(l,c);
        add(l);
        
        c.gridx = GridBagConstraints.RELATIVE;  
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridwidth = 2;
        t2 = new JTextField("1");
        l.setLabelFor(t2);
        t2.setName("namespace_url");
        t2.addActionListener(this);
        t2.addFocusListener(this);
        gl.setConstraints(t2,c);
        add(t2);
    }
    
     /**
      * Throws ClassCastException unless nd is a GenericDataObject. setText fires no action event,
      * so filling the fields creates no edit; only a later Enter or focus loss compares the text
      * with the object.
      */
     public void setDataObject(AbstractDataObject nd){
        dataObject = (GenericDataObject)nd;		
		t1.setText(((GenericDataObject)nd).getNamespacePrefix());
		t2.setText(((GenericDataObject)nd).getNamespaceURI());
        setEnabled(((GenericDataObject)nd).editable);
	}
     
    /**
     * Overrides the panel's setEnabled to toggle only the two fields, without calling the
     * superclass.
     */
    public void setEnabled(boolean b) {
        t1.setEnabled(b);
        t2.setEnabled(b);
    }
    
    public NamespaceView (DataManager _dataManager){
	dataManager = _dataManager;
	res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",dataManager.getEditorManager().getUserLocale());        
        buildUI();
    }
    
    /**
     * Treats leaving a field like pressing Enter. The synthetic event keeps the field as its
     * source, so actionPerformed can tell which field changed.
     */
    public void focusLost(FocusEvent e) {
        actionPerformed(new ActionEvent(e.getSource(),0,null));
    }
    
    public void focusGained(FocusEvent e) {
    }    

    /**
     * Returns early when the edited field still matches the object, so repeated focus loss fires
     * no empty edits. A new prefix must pass checkNodeName and, when the parent is an XNode, must
     * not be reported by childExists; otherwise the old prefix is restored and nothing is fired.
     * An accepted change puts both current field texts into one edit, so the edit always carries
     * the full prefix and URI pair.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == t1) {
            if (t1.getText().equals(dataObject.getNamespacePrefix()))
                return;
            else {
                String nodeName = t1.getText();
                String oldName = dataObject.getNamespacePrefix();
                DefaultMutableTreeNode node = dataObject;
                if (!XFDomHelperClient.getInstance().checkNodeName(nodeName)) {
                    // Listeners are detached while the modal dialog is open and the text is reset.
                    // Otherwise focus moving to the dialog would fire focusLost and re-enter this
                    // check with the still-invalid text.
                    t1.removeActionListener(this);
                    t1.removeFocusListener(this);
                    t2.removeActionListener(this);
                    t2.removeFocusListener(this);
                    XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame,res.getString("xtit_error"),res.getString("xmsg_invalid_node"),0);
                    t1.setText(oldName);
                    t1.addActionListener(this);
                    t1.addFocusListener(this);
                    t2.addActionListener(this);
                    t2.addFocusListener(this);
                    return;                    
                } else if (node.getParent() instanceof XNode) {
                    if ((((XNode)node.getParent()).childExists(nodeName,node))) {
                        // Same detach, show and restore sequence as above, here for a prefix the
                        // parent reports as already taken.
                        t1.removeActionListener(this);
                        t1.removeFocusListener(this);
                        t2.removeActionListener(this);
                        t2.removeFocusListener(this);
                        XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame,res.getString("xtit_warning"),res.getString("xmsg_node_exists"),0);
                        t1.setText(oldName);
                        t1.addActionListener(this);
                        t1.addFocusListener(this);
                        t2.addActionListener(this);
                        t2.addFocusListener(this);
                        return;
                    }
                }
            }
        } else if (e.getSource() == t2) {
            if (t2.getText().equals(dataObject.getNamespaceURI())) {
                return;
            }
        }
        // Builds the edit from the field texts and hands it to the DataManager's
        // fireUndoableEditEvent. The data object itself is not changed in this method.
        UndoableEdit edit = new GenericDataObject.ChangeNamespaceDetailAction(this,dataObject,t1.getText(),t2.getText());
        dataManager.fireUndoableEditEvent(new UndoableEditEvent(e.getSource(),edit));
    }
    
    /**
     * Marks the data as changed, then applies the values. The user object is set to the prefix as
     * well, so the tree node's text follows the prefix. setDataObject then refreshes the fields,
     * the node's path is selected, and updateUI makes the tree redraw the renamed node. The edit
     * is built with this view, which gives it access to this method.
     */
    public void doChangeNamespace (GenericDataObject da , String newNamePrefix,String newNamespaceURI) {
        dataManager.setChanged();
        GenericDataObject gdo = da;
        gdo.setUserObject(newNamePrefix);
        gdo.setNamespacePrefix(newNamePrefix);
        gdo.setNamespaceURI(newNamespaceURI);
        setDataObject(gdo);
        dataManager.getDataView().tree.setSelectionPath(new TreePath(gdo.getPath()));
        // make sure we refresh the tree
        dataManager.getDataView().tree.updateUI();
    }
}
