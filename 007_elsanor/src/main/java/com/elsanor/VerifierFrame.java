package com.elsanor;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Start of the verifier: a window with the selection panel above the table of video files.
 */
public final class VerifierFrame extends JFrame {

    VerifierFrame() {
        super("Video Signature Verifier");
        VerificationTable table = new VerificationTable();
        VerificationController controller = new VerificationController(table);
        getContentPane().add(controller.getPanel(), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(820, 480);
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new VerifierFrame().setVisible(true);
            }
        });
    }
}
