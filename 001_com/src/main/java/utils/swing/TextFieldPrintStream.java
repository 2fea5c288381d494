package utils.swing;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A PrintStream that appends what is printed to a text component. The text after the header is kept
 * below max characters (oldest cut first); with update off, output is kept and shown when it is
 * turned on again.
 */
public class TextFieldPrintStream extends PrintStream {

	private final JTextComponent field;
	private final String header;
	private final StringBuilder text = new StringBuilder();
	private int max = 100000;
	private boolean update = true;

	public TextFieldPrintStream(JTextComponent field, String header) {
		super(new OutputStream() {
			@Override
			public void write(int b) {
			}
		}, true);
		this.field = field;
		this.header = header;
		text.append(field.getText());
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		append(new String(buf, off, len));
	}

	@Override
	public synchronized void write(int b) {
		append(String.valueOf((char) b));
	}

	private void append(String s) {
		text.append(s);
		if (text.length() > max)
			text.delete(0, text.length() - max);
		if (update)
			show();
	}

	public synchronized void setMax(int max) {
		this.max = max;
		append("");
	}

	public synchronized void setUpdate(boolean update) {
		this.update = update;
		if (update)
			show();
	}

	private void show() {
		final String content = header + text;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				field.setText(content);
				field.setCaretPosition(content.length());
			}
		});
	}
}
