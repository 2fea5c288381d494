package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.toolbox.ToolBoxGroup;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.images.ImageLoader;

/**
 * Renders a row of the table of toolboxes shared by other technicians: a tick in the first column
 * when it is to be imported, then its name, sharing description and owner.
 */
public class ToolBoxImportRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		label.setIcon(null);
		label.setHorizontalAlignment(column == 0 ? JLabel.CENTER : JLabel.LEADING);
		if (value instanceof ToolBoxUI.SelectedToolBoxGroup) {
			ToolBoxUI.SelectedToolBoxGroup selected = (ToolBoxUI.SelectedToolBoxGroup) value;
			ToolBoxGroup group = selected.group;
			if (column == 0) {
				label.setIcon(selected.imported ? ImageLoader.getImageIcon("images/16/general/tick.png") : null);
			} else if (column == 1) {
				label.setText(group.getName());
			} else if (column == 2) {
				label.setText(group.getSharingDescription());
			} else {
				label.setText(group.getSharedOwnerName());
			}
		}
		return label;
	}
}
