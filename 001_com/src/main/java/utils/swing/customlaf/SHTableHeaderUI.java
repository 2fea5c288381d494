package utils.swing.customlaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table header delegate: flat header cells on the panel background, split by thin lines in the
 * border colour.
 */
public class SHTableHeaderUI extends BasicTableHeaderUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHTableHeaderUI();
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		TableCellRenderer current = header.getDefaultRenderer();
		if (current == null || current instanceof javax.swing.plaf.UIResource)
			header.setDefaultRenderer(new Renderer());
	}

	private static class Renderer extends DefaultTableCellRenderer implements javax.swing.plaf.UIResource {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, false, false, row, column);
			setHorizontalAlignment(JLabel.LEFT);
			setBackground(SHStyle.SIMPLE_TAB_BACKGROUND_LIGHT);
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, SHStyle.BORDER_COLOR),
					BorderFactory.createEmptyBorder(2, 4, 2, 4)));
			return this;
		}
	}
}
