/*
 * Builds a form from caller-supplied fields, plus an optional queue password field, with a secure
 * submit button that is enabled only while the form is valid. The constructor fills text fields
 * with defaults matched by label, and a shared change listener re-checks validity after each edit.
 * Pressing the button, or Enter in a text field while the button is enabled, collects the
 * filled-out pairs, splits off the password pair when there is one, and hands both to the
 * DetailsListener.
 */
package com.syrorio.shelp.customer.details;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class DetailsPanel extends JPanel implements ActionListener, KeyListener {
    /**
     * The enabled state of this button follows panel.isValid(), and it controls both clicks and
     * Enter submissions.
     */
    JButton bok;

    DetailsListener listener;

    JTextField focusField = null;

    ResourceBundle lang;

    CUIHorizontalPanel panel;

    /**
     * This is null unless a password was required, and actionPerformed uses that to decide whether
     * to strip the last result pair.
     */
    TextField passwordField;


    public DetailsPanel(ResourceBundle lang, DetailsListener listener, CUIField[] fields,
            boolean passwordRequired, ResultPair[] defaultValues, String defaultQueuePassword) {
        this.lang = lang;
        this.listener = listener;

        panel = new CUIHorizontalPanel(new Insets(3, 10, 3, 3), true);

        if (fields != null)
            panel.addAll(fields);

        // The password field is added after all caller fields, so it is the panel's final entry,
        // and the submit split depends on that order.
        if (passwordRequired) {
            passwordField = new TextField(lang.getString("DETAILS_PASSWORD_LABEL"), null);
            panel.add(passwordField);
            if (defaultQueuePassword != null)
                passwordField.setDefaultValue(defaultQueuePassword);
            passwordField.getComponent().addKeyListener(this);
        }

        // Field initializers run before the constructor body, so changeListener is already
        // non-null here.
        panel.setChangeListener(changeListener);
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof TextField) {
                    ((TextField) fields[i]).getComponent().addKeyListener(this);
                    // Defaults are looked up by the field's label, ignoring case, so a pair keyed
                    // "Email" also fills a field labelled "email".
                    String defaultValue = getDefaultValue(fields[i].getLabel(),
                            defaultValues);
                    if (defaultValue != null)
                        ((TextField) fields[i]).setDefaultValue(defaultValue);
                }
                if (fields[i] instanceof AbstractField)
                    ((AbstractField) fields[i]).setBackground(SHStyle.BACKGROUND_COLOR);
            }
        }

        bok = new JButton(lang.getString("SUBMIT_SECURE"),
                ImageLoader.getImageIcon("images/16/general/padlock.png"));
        SHButtonUI.makeButtonBlue(bok);

        setLayout(new BorderLayout());

        panel.getRootComponent().setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(10, 10, 10, 10), SHStyle.ROUNDRECTBORDER));

        JLabel disc = new JLabel(lang.getString("INPUT_DETAILS_PLEASE"), JLabel.CENTER);
        disc.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
        add("North", disc);

        JScrollPane sp = new JScrollPane(panel.getRootComponent());
        sp.setBorder(BorderFactory.createEmptyBorder());
        add("Center", sp);

        JPanel buttons = new JPanel();
        add("South", buttons);
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
        buttons.add(bok);

        bok.addActionListener(this);

        // This sets the starting state before any edit fires the change listener, so a form that
        // is invalid when it opens starts with submit disabled.
        bok.setEnabled(panel.isValid());
    }


    /**
     * It re-evaluates the validity of the whole panel on every field change, rather than tracking
     * individual fields.
     */
    AbstractField.ChangeListener changeListener = new AbstractField.ChangeListener() {
        public void changed() {
            if (panel.isValid())
                bok.setEnabled(true);
            else
                bok.setEnabled(false);
        }
    };


    /**
     * Returns the first pair whose key matches labelKey, ignoring case. Returns null when nothing
     * matches or defaultValues is null.
     */
    private String getDefaultValue(String labelKey, ResultPair[] defaultValues) {
        if (defaultValues == null)
            return null;
        for (int i = 0; i < defaultValues.length; i++) {
            String key = defaultValues[i].getKey();
            String value = defaultValues[i].getValue();
            if (key.equalsIgnoreCase(labelKey))
                return value;
        }
        return null;
    }


    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        // It hands off to the Object overload so that keyPressed can reuse the same submit path
        // without an ActionEvent.
        actionPerformed(o);
    }


    /**
     * Typically called due to an action being performed on a button.
     */
    private void actionPerformed(Object o) {
        if (o == bok) {
            ResultPair[] filledOutResults = panel.getFilledOutResults(lang);
            String password = null;
            // For example, two fields plus a password give three pairs: pairs 0 and 1 go to the
            // listener, and the value of pair 2 becomes the password.
            if (passwordField != null) {
                // The password field was added last; pass it separately
                ResultPair[] newResults = new ResultPair[filledOutResults.length - 1];
                System.arraycopy(filledOutResults, 0, newResults, 0, newResults.length);
                password = filledOutResults[filledOutResults.length - 1].getValue();
                filledOutResults = newResults;
            }
            // password stays null when no password field was added.
            listener.detailsAccepted(filledOutResults, password);
        }
    }


    public void keyPressed(KeyEvent e) {
        // Enter is handled on key press in every text field and in the password field, and it is
        // ignored while the form is invalid and the button disabled.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // In any field - act as if OK was pressed.
            if (bok.isEnabled())
                actionPerformed(bok);
        }
    }


    /**
     * Only key presses matter, so release and typed events are ignored.
     */
    public void keyReleased(KeyEvent e) {
    }


    public void keyTyped(KeyEvent e) {
    }


    public JComponent getFocusComponent() {
        return focusField;
    }


    /**
     * This override is empty, so calling grabFocus on this panel does nothing.
     */
    @Override
    public void grabFocus() {
    }

}
