/*
 * Table cell value for the status column; label decoration and its toString text both delegate to
 * the same VideoStatusLabelUpdater used for that row's file-name cell.
 */
package com.elsanor;

import javax.swing.JLabel;

/**
 * Model for a verification table status cell.
 */
public class VerificationStatusCell implements LabelDecorator {

    private final VideoStatusLabelUpdater status;

    VerificationStatusCell(VideoStatusLabelUpdater status) {
        this.status = status;
    }

    @Override
    public final void decorate(JLabel label) {
        status.updateDetails(label);
    }

    @Override
    public String toString() {
        return status.describeResult();
    }
}
