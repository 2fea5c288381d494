/*
 * Holds two parallel arrays of cell objects, one pair per item, behind a two-column Swing table
 * model. setItems rebuilds both arrays from one VideoStatusLabelUpdater per row, updateRow only
 * tells listeners a row changed because the cells query their updater each time they render, and
 * clear empties the model. Most methods are synchronized, so readers never see the arrays and
 * rowCount out of step.
 */
package com.elsanor;

import java.security.InvalidParameterException;

import javax.swing.table.AbstractTableModel;

/**
 * Models the {@link VerificationTable}.
 */
public final class VerificationTableModel extends AbstractTableModel {

    // Column names.
    private static final String[] columnNames = { "File name", "Verification status" };
    // Column classes.
    private static final Class[] columnClasses = { FileNameCell.class, VerificationStatusCell.class };

    // File name cells.
    private FileNameCell[] fileCells;
    // Status cells.
    private VerificationStatusCell[] statusCells;

    /**
     * Kept equal to the length of both arrays, or zero when they are null.
     */
    private int rowCount = 0;

    /**
     * Load video files in the table.
     */
    public final synchronized void setItems(VideoStatusLabelUpdater[] items) {
        fileCells = new FileNameCell[items.length];
        statusCells = new VerificationStatusCell[items.length];
        rowCount = items.length;

        for (int i = 0; i < rowCount; i++) {
            fileCells[i] = new FileNameCell(items[i]);
            statusCells[i] = new VerificationStatusCell(items[i]);
        }
        fireTableDataChanged();
    }

    /**
     * Update a row status.
     */
    public final synchronized void updateRow(int row) {
        // No data is stored here; repainting the row makes its cells ask their updater again.
        fireTableRowsUpdated(row, row);
    }

    /**
     * Remove all file rows.
     */
    public final synchronized void clear() {
        rowCount = 0;
        fileCells = null;
        statusCells = null;

        fireTableDataChanged();
    }

    @Override
    public final synchronized int getRowCount() {
        return rowCount;
    }

    @Override
    public final synchronized int getColumnCount() {
        return 2;
    }

    @Override
    public final synchronized Object getValueAt(int row, int col) {
        // Out-of-range or empty requests yield an empty string instead of throwing, e.g. row 3
        // when rowCount is 2.
        if (rowCount == 0 || row >= rowCount || col >= columnNames.length) {
            return new String("");
        } else {
            switch (col) {
                case 0:
                    return fileCells[row];
                case 1:
                    return statusCells[row];
                default:
                    throw new InvalidParameterException("Internal error");
            }
        }
    }

    @Override
    public final Class getColumnClass(int col) {
        return columnClasses[col];
    }

    @Override
    public final String getColumnName(int col) {
        return columnNames[col];
    }
}
