package utils.swing.components;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * A message text field with icons drawn inside it, on its left or right. Clicking an icon tells the
 * IconClickListeners its id. An icon added as a clear button shows only while there is text, and a
 * click on it empties the field.
 */
public class JIconTextField extends MessageTextField {

	public interface IconClickListener {
		void iconClicked(String id);
	}

	private static final int GAP = 3;

	private static class FieldIcon {
		Icon icon;
		final boolean right;
		final boolean clearButton;
		final String id;
		int x;

		FieldIcon(Icon icon, boolean right, boolean clearButton, String id) {
			this.icon = icon;
			this.right = right;
			this.clearButton = clearButton;
			this.id = id;
		}
	}

	private final List<FieldIcon> icons = new ArrayList<>();
	private final List<IconClickListener> listeners = new ArrayList<>();
	private Border outerBorder;

	public JIconTextField() {
		this(null);
	}

	public JIconTextField(String message) {
		super(message, null);
		outerBorder = getBorder();
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				FieldIcon fi = iconAt(e.getX());
				if (fi == null)
					return;
				if (fi.clearButton)
					setText("");
				for (IconClickListener l : new ArrayList<>(listeners))
					l.iconClicked(fi.id);
			}

			public void mouseMoved(MouseEvent e) {
				setCursor(iconAt(e.getX()) != null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void addIcon(Icon icon, boolean right, boolean clearButton, String id) {
		icons.add(new FieldIcon(icon, right, clearButton, id));
		updateBorder();
	}

	/** Shows a different icon in the place of the icon with this id. */
	public void changeIcon(Icon icon, String id) {
		for (FieldIcon fi : icons)
			if (fi.id.equals(id))
				fi.icon = icon;
		updateBorder();
		repaint();
	}

	public void addIconClickListener(IconClickListener listener) {
		listeners.add(listener);
	}

	@Override
	public void setBorder(Border border) {
		outerBorder = border;
		updateBorder();
	}

	private void updateBorder() {
		if (icons == null)
			super.setBorder(outerBorder);
		else {
			int left = 0, right = 0;
			for (FieldIcon fi : icons) {
				if (fi.right)
					right += fi.icon.getIconWidth() + GAP;
				else
					left += fi.icon.getIconWidth() + GAP;
			}
			Border pad = BorderFactory.createEmptyBorder(0, left, 0, right);
			super.setBorder(outerBorder == null ? pad : BorderFactory.createCompoundBorder(outerBorder, pad));
		}
	}

	private boolean showing(FieldIcon fi) {
		return !fi.clearButton || getDocument().getLength() > 0;
	}

	private FieldIcon iconAt(int x) {
		for (FieldIcon fi : icons)
			if (showing(fi) && x >= fi.x && x < fi.x + fi.icon.getIconWidth())
				return fi;
		return null;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets outer = outerBorder == null ? new Insets(0, 0, 0, 0) : outerBorder.getBorderInsets(this);
		int left = outer.left + GAP, right = getWidth() - outer.right - GAP;
		for (FieldIcon fi : icons) {
			int w = fi.icon.getIconWidth();
			if (fi.right) {
				right -= w;
				fi.x = right;
				right -= GAP;
			} else {
				fi.x = left;
				left += w + GAP;
			}
			if (showing(fi))
				fi.icon.paintIcon(this, g, fi.x, (getHeight() - fi.icon.getIconHeight()) / 2);
		}
	}
}
