package in.gov.selteza.gst.view;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/** Shows a driver of the settings combo box (its value is the driver id) as its image and name. */
public class ComboBoxRenderer extends JLabel implements ListCellRenderer<Integer> {

	private static final long serialVersionUID = 1L;

	private final ImageIcon[] images;
	private final String[] names;

	public ComboBoxRenderer(ImageIcon[] images, String[] names) {
		this.images = images;
		this.names = names;
		setOpaque(true);
		setHorizontalAlignment(SwingConstants.LEFT);
		setVerticalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value, int index,
			boolean isSelected, boolean cellHasFocus) {
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		int i = value == null ? -1 : value.intValue();
		if (i >= 0 && i < names.length) {
			setIcon(images[i]);
			setText(names[i]);
		} else {
			setIcon(null);
			setText("");
		}
		setFont(list.getFont());
		return this;
	}

}
