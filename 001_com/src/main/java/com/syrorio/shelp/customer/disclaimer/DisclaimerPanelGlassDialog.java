package com.syrorio.shelp.customer.disclaimer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SHButtonUI;
import utils.swing.glassdialog.GlassDialog;

/**
 * Modal overlay that shows the server's disclaimer text, with the optional feature check boxes
 * below it, and tells the listener whether the customer accepted or declined it.
 */
public class DisclaimerPanelGlassDialog extends GlassDialog implements ActionListener {

    private DisclaimerListener listener;

    private JButton accept;

    private JButton decline;

    public DisclaimerPanelGlassDialog(ResourceBundle lang, RootPaneContainer frame,
            DisclaimerListener listener, String disclaimer, JPanel options) {
        super(frame, Math.min(450, frame.getRootPane().getSize().width - 10),
                Math.min(350, frame.getRootPane().getSize().height - 10), true, true, false);
        setModal(true);
        this.listener = listener;

        JTextArea text = new JTextArea(disclaimer);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(text);
        sp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        accept = new JButton(lang.getString("ACCEPT"));
        decline = new JButton(lang.getString("DECLINE"));
        SHButtonUI.makeButtonBlue(accept);
        accept.addActionListener(this);
        decline.addActionListener(this);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10));
        buttons.add(decline);
        buttons.add(accept);

        JPanel south = new JPanel(new BorderLayout());
        if (options != null)
            south.add(options, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel main = new JPanel(new BorderLayout());
        main.add(sp, BorderLayout.CENTER);
        main.add(south, BorderLayout.SOUTH);
        getContentPane().add(main);

        setTitle(lang.getString("DISCLAIMER_TITLE"));
        setFocusComponent(accept);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
        setVisible(false);
        if (e.getSource() == accept)
            listener.disclaimerAccepted();
        else
            listener.disclaimerRejected();
    }
}
