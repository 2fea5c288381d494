package utils.swing.components;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A label that, when editable, turns into a text field on a double click. Enter or leaving the
 * field sets the new value (EditListener.editableLabelValueSet), Escape cancels. The label may show
 * HTML: removeHTML gives the plain text to edit and addBackHTML makes the label text from the
 * edited value.
 */
public class JEditableLabel extends JPanel {

	public interface EditListener {
		void editableLabelStartEdit();

		void editableLabelValueSet(String newValue);
	}

	private static final String LABEL = "label", FIELD = "field";

	private final CardLayout cards = new CardLayout();
	private final JLabel label = new JLabel();
	private final JTextField field = new JTextField();
	private final List<EditListener> listeners = new ArrayList<>();
	private boolean editable;
	private boolean editing;

	public JEditableLabel(boolean editable) {
		this.editable = editable;
		setLayout(cards);
		setOpaque(false);
		add(label, LABEL);
		add(field, FIELD);
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() >= 2)
					startEdit();
			}
		});
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopEdit(true);
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				stopEdit(true);
			}
		});
		field.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					stopEdit(false);
			}
		});
	}

	public void addListener(EditListener listener) {
		listeners.add(listener);
	}

	public void setIsEditable(boolean editable) {
		this.editable = editable;
		if (!editable && editing)
			stopEdit(false);
	}

	public void setText(String text) {
		label.setText(text);
	}

	public String getText() {
		return label.getText();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (label != null) {
			label.setFont(font);
			field.setFont(font);
		}
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		if (label != null)
			label.setForeground(fg);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (label != null)
			label.setBackground(bg);
	}

	/** Shows the text field holding the label's plain text. */
	public void startEdit() {
		if (!editable || editing)
			return;
		editing = true;
		for (EditListener l : new ArrayList<>(listeners))
			l.editableLabelStartEdit();
		field.setText(removeHTML(label.getText()));
		cards.show(this, FIELD);
		field.requestFocusInWindow();
		field.selectAll();
	}

	/** Back to the label; with accept, the edited value is set and told to the listeners. */
	public void stopEdit(boolean accept) {
		if (!editing)
			return;
		editing = false;
		cards.show(this, LABEL);
		if (accept) {
			String value = field.getText();
			label.setText(addBackHTML(value));
			for (EditListener l : new ArrayList<>(listeners))
				l.editableLabelValueSet(value);
		}
	}

	/** The plain text to edit; by default the label text without its HTML tags and escapes. */
	protected String removeHTML(String labelText) {
		return labelText == null ? ""
				: labelText.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&amp;", "&");
	}

	/** The label text for an edited value; by default the value in an html label. */
	protected String addBackHTML(String labelText) {
		return "<html>" + labelText.replace("&", "&amp;").replace("<", "&lt;");
	}
}
