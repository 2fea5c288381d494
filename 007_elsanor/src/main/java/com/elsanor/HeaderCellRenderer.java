/*
 * Wraps the table header's default renderer to left-align header text and add ten pixels of left
 * padding, keeping the default look otherwise.
 */
package com.elsanor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Render a table header cell.
 */
final class HeaderCellRenderer implements TableCellRenderer {

    // Non-customized headers are rendered using this component.
    private TableCellRenderer wrappedRenderer;

    HeaderCellRenderer(VerificationTable table, TableCellRenderer wrappedRenderer) {
        this.wrappedRenderer = wrappedRenderer;
    }

    @Override
    public final Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        // Assumes the wrapped renderer returns a JLabel; the cast fails for any other component.
        JLabel renderer = (JLabel) wrappedRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The empty border is nested inside the existing one, so the default header border stays
        // and the text starts 10 pixels further right.
        CompoundBorder border = BorderFactory.createCompoundBorder(renderer.getBorder(), BorderFactory.createEmptyBorder(0, 10, 0, 0));
        renderer.setBorder(border);
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        return renderer;
    }
}
