package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A check box whose text wraps: the box and a wrapping label side by side in one panel (the root
 * component). Clicking the text toggles the box.
 */
public class JWrapCheckBox {

	private final JCheckBox checkBox = new JCheckBox();
	private final JWrapLabel label;
	private final JPanel rootComponent = new JPanel(new BorderLayout(2, 0)) {
		@Override
		public void setBackground(Color bg) {
			super.setBackground(bg);
			if (label != null) {
				checkBox.setBackground(bg);
				label.setBackground(bg);
			}
		}
	};

	public JWrapCheckBox(String text) {
		label = new JWrapLabel(text.startsWith("<html>") ? text : "<html>" + text);
		checkBox.setOpaque(false);
		rootComponent.add(checkBox, BorderLayout.WEST);
		rootComponent.add(label, BorderLayout.CENTER);
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (checkBox.isEnabled())
					checkBox.doClick();
			}
		});
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public JCheckBox getCheckBoxComponent() {
		return checkBox;
	}

	public boolean isSelected() {
		return checkBox.isSelected();
	}

	public void setSelected(boolean selected) {
		checkBox.setSelected(selected);
	}

	public void addItemListener(ItemListener listener) {
		checkBox.addItemListener(listener);
	}
}
