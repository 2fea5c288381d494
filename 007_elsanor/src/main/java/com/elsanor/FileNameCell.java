/*
 * Table cell value for the file-name column that delegates both label decoration and its toString
 * text to the wrapped VideoStatusLabelUpdater.
 */
package com.elsanor;

import javax.swing.JLabel;

/**
 * Model for a table file name cell.
 */
public class FileNameCell implements LabelDecorator {

    private final VideoStatusLabelUpdater file;

    FileNameCell(VideoStatusLabelUpdater file) {
        this.file = file;
    }

    @Override
    public final void decorate(JLabel label) {
        file.updateLabel(label);
    }

    @Override
    public String toString() {
        return file.getText();
    }
}
