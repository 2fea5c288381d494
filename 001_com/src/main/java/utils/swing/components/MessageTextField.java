package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that shows a grey message (a hint such as "Search") while it is empty and not
 * focused. The message is only painted, never part of the text. A FilterListener hears the text on
 * every change, and again with pressedEnter set when Enter is pressed.
 */
public class MessageTextField extends JTextField {

	/** Told the field's text whenever it changes (pressedEnter false) and on Enter (true). */
	public interface FilterListener {
		void setFilter(String filter, boolean pressedEnter);
	}

	private String message;
	private FilterListener filterListener;

	public MessageTextField() {
		this(null, null);
	}

	public MessageTextField(String message, FilterListener filterListener) {
		this.message = message;
		this.filterListener = filterListener;
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				fireFilter(false);
			}

			public void removeUpdate(DocumentEvent e) {
				fireFilter(false);
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireFilter(true);
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				repaint();
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	public void setFilterListener(FilterListener filterListener) {
		this.filterListener = filterListener;
	}

	public void setMessageText(String message) {
		this.message = message;
		repaint();
	}

	/** Empties the field, so the message shows again. */
	public void clear() {
		setText("");
	}

	private void fireFilter(boolean pressedEnter) {
		if (filterListener != null)
			filterListener.setFilter(getText(), pressedEnter);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		paintMessage(this, g, message, Color.GRAY);
	}

	/** Paints message in colour inside an empty, unfocused field. */
	static void paintMessage(JTextField field, Graphics g, String message, Color color) {
		if (message == null || field.getDocument().getLength() > 0 || field.isFocusOwner())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setFont(field.getFont());
		Insets in = field.getInsets();
		int y = (field.getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
		g2.drawString(message, in.left + 2, y);
		g2.dispose();
	}
}
