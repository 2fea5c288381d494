package com.elsanor;

import javax.swing.JLabel;

/**
 * A table cell value that can decorate the label it is rendered with.
 */
public interface LabelDecorator {
    /**
     * Decorates the given label.
     */
    void decorate(JLabel label);
}
