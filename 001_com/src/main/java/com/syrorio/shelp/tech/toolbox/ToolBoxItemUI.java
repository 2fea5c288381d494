package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.layout.GbPanel;

/**
 * Edits a toolbox item: its name, the operating system it runs on, its working directory, command
 * line and the return codes that count as success. Items imported from another technician's
 * toolbox are shown read-only.
 */
public class ToolBoxItemUI {

	/** Index = OS base type of the machine (0 Windows, 1 macOS, 2 Linux). */
	private static final String[] OS_KEYS = { "WINDOWS", "MAC_OS_X", "LINUX" };

	private final GbPanel rootComponent = new GbPanel(new Insets(3, 3, 3, 3));
	private final JTextField name = new JTextField(25);
	private final JComboBox<String> os = new JComboBox<String>();
	private final JTextField workingDirectory = new JTextField(25);
	private final JTextField commandLine = new JTextField(25);
	private final JTextField successCodes = new JTextField(25);

	public ToolBoxItemUI() {
		for (String key : OS_KEYS) {
			os.addItem(Language.get(key));
		}
		JComponent[] fields = { name, os, workingDirectory, commandLine, successCodes };
		String[] labels = { "TOOLBOX_NAME", "TOOLBOX_TARGET_OS", "TOOLBOX_WORKING_DIRECTORY", "TOOLBOX_COMMAND_LINE",
				"TOOLBOX_SUCCESS_CODES" };
		for (int i = 0; i < fields.length; i++) {
			rootComponent.add(new JLabel(Language.get(labels[i])), 0, i, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE);
			rootComponent.add(fields[i], 1, i, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		rootComponent.add(new JPanel(), 0, fields.length, 2, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void load(ToolBoxItem item, boolean isImported) {
		name.setText(item.getName());
		int target = item.getTargetOperatingSystem();
		os.setSelectedIndex(target >= 0 && target < OS_KEYS.length ? target : 0);
		workingDirectory.setText(item.getWorkingDirectory());
		commandLine.setText(item.getCommandLine());
		successCodes.setText(item.getSuccessReturnCodes());
		for (JComponent c : new JComponent[] { name, os, workingDirectory, commandLine, successCodes }) {
			c.setEnabled(!isImported);
		}
	}

	/** Writes the fields into the item; blank success codes mean 0 alone. */
	public void save(ToolBoxItem item) {
		item.setName(name.getText().trim());
		item.setTargetOperatingSystem(os.getSelectedIndex());
		item.setWorkingDirectory(workingDirectory.getText().trim());
		item.setCommandLine(commandLine.getText().trim());
		String codes = successCodes.getText().trim();
		item.setSuccessReturnCodes(codes.length() == 0 ? null : codes);
	}
}
