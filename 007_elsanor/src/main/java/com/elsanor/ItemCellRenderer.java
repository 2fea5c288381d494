/*
 * Renders the table's two custom cell types by letting the cell value decorate a standard label;
 * any other value falls back to default rendering.
 */
package com.elsanor;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Render an item cell.
 */
public final class ItemCellRenderer extends DefaultTableCellRenderer {

    @Override
    public final Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
    ) {
        if (value instanceof FileNameCell || value instanceof VerificationStatusCell) {
            // The label is prepared with empty text, so decorate() alone sets what it shows rather
            // than the value's toString.
            JLabel renderer = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            ((LabelDecorator) value).decorate(renderer);
            return renderer;
        } else {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
