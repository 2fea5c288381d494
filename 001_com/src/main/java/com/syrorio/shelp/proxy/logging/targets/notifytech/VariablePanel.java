/*
 * Adds a label, a combo box of variables and an Insert button that puts "${name}" into whichever
 * of the given text components last lost focus. Focus on any of those components enables the combo
 * box and the button, which stay disabled until then. The subclass supplies notifyChange, which
 * runs after each insert. setVariables replaces the combo box's choices.
 */
package com.syrorio.shelp.proxy.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.SHComboBox;
import utils.swing.layout.GbPanelWrapper;

public abstract class VariablePanel implements ActionListener, FocusListener {

    public JPanel rootComponent = new ColorPropagatingPanel();

    private JLabel variablesLabel = new JLabel();
    private JComboBox variablesBox = new SHComboBox();
    private JButton insertButton = new JButton();

    private JTextComponent[] content;

    /**
     * Focus listeners are attached before initUI runs, and initUI starts the combo box and button
     * disabled.
     */
    public VariablePanel(JTextComponent[] content) {
        this.content = content;
        for (JComponent c : content) {
            c.addFocusListener(this);
        }
        initUI();
    }

    /**
     * Starts true while lastFocusedContent is null, so an Insert before any focus loss matches
     * neither text type, inserts nothing, and still calls notifyChange.
     */
    boolean contentWasLastFocused = true;
    JTextComponent lastFocusedContent = null;

    @Override
    public void focusGained(FocusEvent e) {
        // Only the content components carry this listener, so the controls are enabled once one of
        // them gets focus, and nothing here disables them again.
        variablesBox.setEnabled(true);
        insertButton.setEnabled(true);
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Clicking Insert draws focus away from the field, so this records which content component
        // to insert into.
        boolean isContent = false;
        lastFocusedContent = null;
        for (JTextComponent c : content) {
            if (e.getSource() == c) {
                lastFocusedContent = c;
                isContent = true;
                break;
            }
        }

        if (isContent)
            contentWasLastFocused = true;
        else contentWasLastFocused = false;
    }

    public void initUI() {
        variablesLabel.setText(Language.get("TARGET_UI_EMAIL_VARIABLES"));
        insertButton.setText(Language.get("TARGET_UI_EMAIL_INSERT"));

        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent, new Insets(3, 3, 3, 3));
        wrapper.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        wrapper.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        insertButton.addActionListener(this);

        variablesBox.setEnabled(false);
        insertButton.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == insertButton) {
            // The chosen variable is wrapped in ${...}; for example, an item that prints as host
            // gives "${host}".
            String selectedVariable = new StringBuilder("${").append(variablesBox.getSelectedItem()).append("}").toString();
            if (contentWasLastFocused) {
                // A JTextArea can insert at the caret directly and then gets its focus back; a
                // JTextField instead has its text rebuilt around the caret.
                if (lastFocusedContent instanceof JTextArea) {
                    ((JTextArea) lastFocusedContent).insert(selectedVariable, lastFocusedContent.getCaretPosition());
                    lastFocusedContent.requestFocusInWindow();
                } else if (lastFocusedContent instanceof JTextField) {
                    int pos = lastFocusedContent.getCaretPosition();
                    lastFocusedContent.setText(new StringBuilder(lastFocusedContent.getText().substring(0, pos))
                        .append(selectedVariable)
                        .append(lastFocusedContent.getText().substring(pos)).toString());

                    // For example, text "abc" with the caret at 1 and "${x}" gives "a${x}bc", with
                    // the caret moved to 1 + 4 = 5, just after the inserted variable.
                    lastFocusedContent.setCaretPosition(pos + selectedVariable.length());
                }
                notifyChange();
            }
        }
    }

    protected abstract void notifyChange();


    public void setVariables(LogEvent.LogEventVariable[] commonVariables) {
        // The model is built over the given array; the length check avoids setSelectedIndex(0) on
        // an empty model, which JComboBox rejects with an IllegalArgumentException.
        variablesBox.setModel(new DefaultComboBoxModel<LogEvent.LogEventVariable>(commonVariables));
        if (commonVariables.length > 0)
            variablesBox.setSelectedIndex(0);
    }
}
