package in.gov.selteza.gst.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Asks for the token PIN in the given modal dialog. Cancelling or closing the dialog makes the
 * login fail: the PKCS#11 provider then reports a LoginException.
 */
public class CustomDialogCallbackHandler implements CallbackHandler {

	private final JDialog dialog;

	public CustomDialogCallbackHandler(JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			char[] pin = askPin();
			if (pin == null) {
				throw new IOException("User cancelled the login request");
			}
			((PasswordCallback) callback).setPassword(pin);
		}
	}

	private char[] askPin() {
		final char[][] result = new char[1][];
		JPasswordField pinField = new JPasswordField(16);
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> {
			result[0] = pinField.getPassword();
			dialog.setVisible(false);
		});
		pinField.addActionListener(e -> ok.doClick());
		cancel.addActionListener(e -> dialog.setVisible(false));

		JPanel fields = new JPanel(new BorderLayout(5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		fields.add(new JLabel("Enter the PIN of your DSC token"), BorderLayout.NORTH);
		fields.add(pinField, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		dialog.setTitle("Token PIN");
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(fields, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.dispose();
		return result[0];
	}

}
