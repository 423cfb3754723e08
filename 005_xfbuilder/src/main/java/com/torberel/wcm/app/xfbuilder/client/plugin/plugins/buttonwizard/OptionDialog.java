/*
 * A modal Swing dialog that edits an Options object in place: element type, which functions are
 * included and their captions, layout and size. The constructor builds the widgets with localized
 * text, attaches listeners, then copies the current Options values into them. OK writes every
 * widget state back into the same Options and sets its state to OK. Cancel only sets state to
 * CANCEL. Both close the dialog with dispose.
 */
package com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard;

import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

@SuppressWarnings("serial")
class OptionDialog extends JDialog {

	private static final String RESKEY_TITLE = "xtit_dialog_title";
	private static final String RESKEY_CAPTION = "xtit_dialog_caption";
	private static final String RESKEY_SELECT_TYPE = "xgrp_select_type";
	private static final String RESKEY_SELECT_ACTIONS = "xgrp_select_actions";
	private static final String RESKEY_SELECT_LAYOUT = "xgrp_select_layout";
	private static final String RESKEY_SELECT_SIZE = "xgrp_select_size";
	private static final String RESKEY_TYPE_BUTTON = "xrbl_type_button";
	private static final String RESKEY_TYPE_LABEL = "xrbl_type_label";
	private static final String RESKEY_OK = "xbut_ok";
	private static final String RESKEY_CANCEL = "xbut_cancel";
	private static final String RESKEY_LAYOUT_SEPARATED = "xrbl_layout_separated";
	private static final String RESKEY_LAYOUT_GROUP = "xrbl_layout_group";
	private static final String RESKEY_SIZE_SMALL = "xrbl_size_small";
	private static final String RESKEY_SIZE_MEDIUM = "xrbl_size_medium";
	private static final String RESKEY_SIZE_LARGE = "xrbl_size_large";
	private static final String RESKEY_SIZE_DYNAMIC = "xrbl_size_dynamic";

	private ResourceBundle res;
	private Options options;
	private String formTitle;
	private ButtonWizard wizard;

	private JRadioButton typeButton;
	private JRadioButton typeLabel;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Parallel to options.functions, options.selected and options.captions: index i in each array
	 * refers to the same function.
	 */
	private JCheckBox[] buttonEnabled;
	private JTextField[] captionTF;
	private JRadioButton layoutSeparated;
	private JRadioButton layoutGroup;
	private JRadioButton sizeSmall;
	private JRadioButton sizeMedium;
	private JRadioButton sizeLarge;
	private JRadioButton sizeDynamic;

	OptionDialog(Frame owner, ButtonWizard wizard, String formTitle, Options options, Locale locale) {
		// The true flag makes the dialog modal.
		super(owner, true);
		res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.Res", locale);
		setTitle(res.getString(RESKEY_TITLE));

		this.wizard = wizard;
		this.formTitle = formTitle;
		this.options = options;

		// buildUI must run first because the other two methods use the widgets it creates.
		// Listeners are attached before initStates, so the setSelected calls there already fire
		// CheckListener; initStates then applies the same enablement rules itself.
		buildUI();
		initListeners();
		initStates();

		pack();
		// Widens the packed size by half and keeps the height, e.g. a packed width of 300 becomes
		// 450.
		setSize((int)(1.5*getWidth()), getHeight());
		setResizable(false);
	}

	private void initListeners() {
		ItemListener checkListener = new CheckListener();
		for (int i = 0; i < buttonEnabled.length; i++) buttonEnabled[i].addItemListener(checkListener);

		ActionListener buttonListener = new ButtonListener();
		okButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
	}

	private void initStates() {
		// An unknown code leaves neither type radio selected; the same holds for the layout and
		// size switches below.
		switch (options.type) {
			case Options.BUTTONS: typeButton.setSelected(true); break;
			case Options.LABELS: typeLabel.setSelected(true); break;
			default:;
		}

		int enabledCount = 0;
		for (int i = 0; i < buttonEnabled.length; i++) {
			// options.selected must have at least as many entries as functions; a null entry
			// throws NullPointerException on unboxing.
			boolean enabled = options.selected[i].booleanValue();
			buttonEnabled[i].setSelected(enabled);
			// An unchecked function's checkbox is also disabled, so only functions that start
			// selected can be toggled in this dialog.
			buttonEnabled[i].setEnabled(enabled);
			captionTF[i].setEnabled(enabled);

			if (enabled) enabledCount++;
		}

		if (enabledCount > 0) okButton.setEnabled(true);
			else okButton.setEnabled(false);

		// The group layout is offered only when two or more functions are selected.
		if (enabledCount >= 2) {
			switch (options.layout) {
				case Options.SINGLE: layoutSeparated.setSelected(true); break;
				case Options.GROUP: layoutGroup.setSelected(true); break;
				default:;
			};
		} else { //0 or 1 enabled; no group possible
			layoutSeparated.setSelected(true);
			layoutSeparated.setEnabled(false);
			layoutGroup.setEnabled(false);
		}

		switch (options.size) {
			case Options.SMALL: sizeSmall.setSelected(true); break;
			case Options.MEDIUM: sizeMedium.setSelected(true); break;
			case Options.LARGE: sizeLarge.setSelected(true); break;
			case Options.DYNAMIC: sizeDynamic.setSelected(true); break;
			default:;
		}
	}

	private void buildUI() {
		JPanel root = new JPanel(new GridBagLayout());
		Border border = BorderFactory.createEmptyBorder(10,10,10,10);
		root.setBorder(border);

		String title = res.getString(RESKEY_CAPTION);
		// Fills the localized caption pattern's arguments with formTitle.
		title = MessageFormat.format(title, formTitle);
		JLabel dCaption = new JLabel(title);
		Font font = dCaption.getFont();
		// Enlarges the heading font by 20 percent, e.g. 12 pt becomes 14.4 pt.
		font = font.deriveFont(1.2f*font.getSize());
		dCaption.setFont(font);

		JPanel typeSelect = new JPanel(new GridBagLayout());
		typeButton = new JRadioButton(res.getString(RESKEY_TYPE_BUTTON));
		typeLabel = new JRadioButton(res.getString(RESKEY_TYPE_LABEL));
		ButtonGroup typeButtons = new ButtonGroup();
		typeButtons.add(typeButton);
		typeButtons.add(typeLabel);
		typeButton.setName("radio_type_button");
		typeLabel.setName("radio_type_label");
		GridBagConstraints gbc = new GridBagConstraints();
		// Fixing gridx at 0 and leaving gridy relative stacks each added component beneath the
		// previous one.
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		typeSelect.add(typeButton, gbc);
		typeSelect.add(typeLabel, gbc);
		border = BorderFactory.createTitledBorder(res.getString(RESKEY_SELECT_TYPE));
		typeSelect.setBorder(border);

		JPanel checkboxPanel = new JPanel(new GridBagLayout());
		gbc = new GridBagConstraints();
		buttonEnabled = new JCheckBox[options.functions.length];
		captionTF = new JTextField[options.functions.length];
		// Each function gets one row: a checkbox in column 0 and a caption field in column 1. With
		// gridy relative, each component lands below the last one in its own column, so the two
		// columns stay aligned row by row.
		for (int i = 0; i < options.functions.length; i++) {
			gbc.gridx = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			// The wizard supplies the checkbox label and the initial caption for each function id.
			String description = wizard.getNameByFunction(options.functions[i]);
			String caption = wizard.getCaptionByFunction(options.functions[i]);
			buttonEnabled[i] = new JCheckBox(description);
			checkboxPanel.add(buttonEnabled[i], gbc);
			// Component names are built from the function id, giving "check_" + id + "_enabled"
			// and "text_" + id + "_caption".
			buttonEnabled[i].setName("check_" + options.functions[i] + "_enabled");
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			captionTF[i] = new JTextField(caption);
			checkboxPanel.add(captionTF[i], gbc);
			captionTF[i].setName("text_" + options.functions[i] + "_caption");
		}
		border = BorderFactory.createTitledBorder(res.getString(RESKEY_SELECT_ACTIONS));
		checkboxPanel.setBorder(border);

		JPanel layoutPanel = new JPanel(new GridBagLayout());
		layoutSeparated = new JRadioButton(res.getString(RESKEY_LAYOUT_SEPARATED));
		layoutGroup = new JRadioButton(res.getString(RESKEY_LAYOUT_GROUP));
		ButtonGroup layoutButtons = new ButtonGroup();
		layoutButtons.add(layoutSeparated);
		layoutButtons.add(layoutGroup);
		layoutSeparated.setName("radio_layout_separated");
		layoutGroup.setName("radio_layout_group");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		layoutPanel.add(layoutSeparated, gbc);
		layoutPanel.add(layoutGroup, gbc);
		border = BorderFactory.createTitledBorder(res.getString(RESKEY_SELECT_LAYOUT));
		layoutPanel.setBorder(border);

		JPanel sizePanel = new JPanel(new GridBagLayout());
		sizeSmall = new JRadioButton(res.getString(RESKEY_SIZE_SMALL));
		sizeMedium = new JRadioButton(res.getString(RESKEY_SIZE_MEDIUM));
		sizeLarge = new JRadioButton(res.getString(RESKEY_SIZE_LARGE));
		sizeDynamic = new JRadioButton(res.getString(RESKEY_SIZE_DYNAMIC));
		ButtonGroup sizeButtons = new ButtonGroup();
		sizeButtons.add(sizeSmall);
		sizeButtons.add(sizeMedium);
		sizeButtons.add(sizeLarge);
		sizeButtons.add(sizeDynamic);
		sizeSmall.setName("radio_size_small");
		sizeMedium.setName("radio_size_medium");
		sizeLarge.setName("radio_size_large");
		sizeDynamic.setName("radio_size_dynamic");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		sizePanel.add(sizeSmall, gbc);
		sizePanel.add(sizeMedium, gbc);
		sizePanel.add(sizeLarge, gbc);
		sizePanel.add(sizeDynamic, gbc);
		border = BorderFactory.createTitledBorder(res.getString(RESKEY_SELECT_SIZE));
		sizePanel.setBorder(border);

		JPanel buttonPanel = new JPanel(XFDialog.getButtonLayout());
		okButton = new JButton(res.getString(RESKEY_OK));
		cancelButton = new JButton(res.getString(RESKEY_CANCEL));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		okButton.setName("button_ok");
		cancelButton.setName("button_cancel");

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		// The extra bottom gap applies only to the heading. add copies the constraints, so
		// restoring the inset afterwards affects only the later panels.
		int bottom = gbc.insets.bottom;
		gbc.insets.bottom = 10;
		root.add(dCaption, gbc);
		gbc.insets.bottom = bottom;
		// The option panels and the button row stretch to the full dialog width.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		root.add(typeSelect, gbc);
		root.add(checkboxPanel, gbc);
		root.add(layoutPanel, gbc);
		root.add(sizePanel, gbc);
		root.add(buttonPanel, gbc);

		setContentPane(root);
	}

	private class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == okButton) {

				// Any state other than the button radio being selected is stored as LABELS.
				if (typeButton.isSelected()) options.type = Options.BUTTONS;
					else options.type = Options.LABELS;

				for (int i = 0; i < buttonEnabled.length; i++) {
					// These writes change the arrays Options was built with, because Options keeps
					// the references it was given. options.captions must be at least as long as
					// functions.
					options.selected[i] = new Boolean(buttonEnabled[i].isSelected());
					options.captions[i] = captionTF[i].getText();
				}

				// CheckListener forces the separated radio when fewer than two functions are
				// checked, so GROUP is stored only when it was actually available.
				if (layoutGroup.isSelected()) options.layout = Options.GROUP;
					else options.layout = Options.SINGLE;

				// If no size radio is selected, the size falls through to DYNAMIC.
				if (sizeSmall.isSelected()) options.size = Options.SMALL;
				else if (sizeMedium.isSelected()) options.size = Options.MEDIUM;
				else if (sizeLarge.isSelected()) options.size = Options.LARGE;
				else options.size = Options.DYNAMIC;

				options.state = Options.OK;
				dispose();

			} else if (e.getSource() == cancelButton) {
				// All other Options fields keep the values they had before the dialog opened.
				options.state = Options.CANCEL;
				dispose();

			}
		}
	}

	/**
	 * Recounts all checkboxes on every change, so the result does not depend on the order of
	 * events. It applies the same rules as initStates: OK needs at least one selection, and the
	 * layout choice needs at least two.
	 */
	private class CheckListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			int count = 0;
			for (int i = 0; i < buttonEnabled.length; i++) {
				if (buttonEnabled[i].isSelected()) count++;
			}

			if (count > 0) okButton.setEnabled(true);
				else okButton.setEnabled(false);

			if (count < 2) {
				// With fewer than two selections, separated is forced and both layout radios are
				// locked.
				layoutSeparated.setSelected(true);
				layoutGroup.setEnabled(false);
				layoutSeparated.setEnabled(false);
			} else {
				layoutGroup.setEnabled(true);
				layoutSeparated.setEnabled(true);
			}
		}
	}
}
