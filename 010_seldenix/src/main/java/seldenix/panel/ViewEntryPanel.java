package seldenix.panel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

import hkutil.SpringUtilities;
import seldenix.App;
import seldenix.obj.FieldLabel;
import seldenix.obj.Node;

/**
 * Read-only view of a node: its icon and name, then one row per field with the field name and its
 * data. Folders (image index 0) show only their name.
 */
public class ViewEntryPanel extends JPanel {

	public ViewEntryPanel(Node node) {
		super(new BorderLayout());
		JLabel lblEntryLabel = new JLabel(node.getName(),
				App.createImageIcon("/images/" + node.getImageIndex() + ".png"), JLabel.LEADING);
		lblEntryLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		this.add(lblEntryLabel, BorderLayout.NORTH);

		JPanel springPanel = new JPanel(new SpringLayout());
		springPanel.setBackground(new Color(255, 255, 255));
		int rows = node.getImageIndex() == 0 ? 0 : node.getFieldCount();
		for (int i = 0; i < rows; i++) {
			springPanel.add(new JLabel(node.getFieldName(i) + " :", JLabel.TRAILING));
			springPanel.add(new FieldLabel(node.getFieldData(i), JLabel.LEADING));
		}
		if (rows > 0) {
			SpringUtilities.makeCompactGrid(springPanel, rows, 2, 6, 6, 6, 6);
		}
		JPanel holder = new JPanel(new BorderLayout());
		holder.setBackground(new Color(255, 255, 255));
		holder.add(springPanel, BorderLayout.NORTH);
		this.add(new JScrollPane(holder), BorderLayout.CENTER);
	}
}
