package com.elsanor;

import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The table where each video file is listed.
 */
public final class VerificationTable extends JTable {

    private VerificationTableModel model;

    public VerificationTable() {
        setRowHeight(32);

        setAutoCreateRowSorter(true);
        model = new VerificationTableModel();
        this.setModel(model);

        // Set the cell renderer for the two columns.
        setDefaultRenderer(FileNameCell.class, new ItemCellRenderer());
        setDefaultRenderer(VerificationStatusCell.class, new ItemCellRenderer());

        // Customize header.
        TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
        getTableHeader().setDefaultRenderer(new HeaderCellRenderer(this, headerRenderer));

        // Disable column and row selection.
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);

        // Customize grid
        getTableHeader().setReorderingAllowed(false);
        setShowVerticalLines(false);
        setGridColor(SystemColor.inactiveCaptionBorder);
    }

    /**
     * Replaces the video file list.
     */
    public final void setItems(VideoStatusLabelUpdater[] items) {
        model.setItems(items);
        this.setPreferredScrollableViewportSize(
                new Dimension(this.getWidth(), Math.min(320, model.getRowCount() * 32)));
    }

    /**
     * Notifies a result for the given row.
     */
    public final void updateRow(int row) {
        model.updateRow(row);
    }

    /**
     * Clears the table.
     */
    public final void clear() {
        model.clear();
    }
}
