package com.syrorio.shelp.util;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The connection diagnosis tool: runs SHelpNodelinkConnector's diagnosis against a server
 * (arguments: host port [extended]) and shows the report in a window with a button that copies
 * it to the clipboard, for the user to send to their technician. Without a display the report is
 * printed.
 */
public class ConnectionDiagnoser {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: ConnectionDiagnoser <host> <port> [extended]");
			return;
		}
		final String host = args[0];
		final int port = Integer.parseInt(args[1]);
		final boolean extended = args.length > 2;
		if (GraphicsEnvironment.isHeadless()) {
			System.out.println(SHelpNodelinkConnector.diagnoseConnectionIssues(host, port, extended, false));
			System.exit(0);
		}

		final JTextArea text = new JTextArea(30, 90);
		text.setEditable(false);
		text.setText("Diagnosing the connection to " + host + ":" + port + ", this will take some minutes...\n");
		JButton copy = new JButton("Copy to clipboard");
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.getText()), null);
			}
		});
		JFrame frame = new JFrame("Connection Diagnosis");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		frame.getContentPane().add(copy, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);

		String report;
		try {
			report = SHelpNodelinkConnector.diagnoseConnectionIssues(host, port, extended, false);
		} catch (Exception x) {
			report = "Connection diagnosis failed: " + x;
		}
		final String shown = report;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				text.setText(shown);
				text.setCaretPosition(0);
			}
		});
	}
}
