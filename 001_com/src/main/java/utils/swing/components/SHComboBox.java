/*
 * A combo box that applies JComboBoxFixer and installs a renderer drawing any item whose string
 * form is SEPARATOR as a horizontal line, and every other item as a label with an optional icon
 * chosen by index through IconInterface. The renderer is created in initUI, which each constructor
 * calls, so setIconInterface can rely on it existing. AdjustedLiquidComboBoxUI builds an opaque
 * popup whose list repaints the popup whenever mouse roll-over moves the selection.
 */
package utils.swing.components;

import com.birosoft.liquid.LiquidComboBoxUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import utils.swing.JComboBoxFixer;

public class SHComboBox extends JComboBox {

	/** Provides icons in combo boxes **/
	public interface IconInterface {
		public ImageIcon getIconFor(int index);
	}

	/**
	 * Matched against each item's toString, so an item that is this exact string renders as a
	 * separator.
	 */
	public static String SEPARATOR = "SEPARATOR";

	private ComboBoxRenderer renderer;

	public SHComboBox() {
		initUI();
	}

	public SHComboBox(Object[] elements) {
		super(elements);
		initUI();
	}

	public void setIconInterface(IconInterface iconInterface) {
		renderer.setIconInterface(iconInterface);
	}

	/**
	 * Applies the combo box fix and installs a renderer that supports separators and icons
	 */
	private void initUI() {
		JComboBoxFixer.fix(this);

		renderer = new ComboBoxRenderer();
		setRenderer(renderer);
	}

	class AdjustedLiquidComboBoxUI extends LiquidComboBoxUI {

		private SHComboBox shComboBox;

		public AdjustedLiquidComboBoxUI(SHComboBox shComboBox) {
			super();
			this.shComboBox = shComboBox;
		}

		@Override
		protected ComboPopup createPopup() {
			BasicComboPopup basicComboPopup = new BasicComboPopup(shComboBox) {
				@Override
				protected void configurePopup() {
					super.configurePopup();
					// Forces the popup opaque after the base configuration, so its background is
					// painted.
					setOpaque(true);
				}

				// Force repaint on roll-over focus change

				@Override
				protected void updateListBoxSelectionForEvent(MouseEvent anEvent, boolean shouldScroll) {
					// The selection before the mouse update is kept so a repaint happens only when
					// roll-over really moved it.
					int old = list.getSelectedIndex();
					super.updateListBoxSelectionForEvent(anEvent, shouldScroll);

					if (list.getSelectedIndex() != old) {
						// Walks up from the list through its viewport and scroll pane to the
						// popup, repainting the whole popup rather than just the list.
						list.getParent().getParent().getParent().repaint();
					}
				}
			};

			return basicComboPopup;
		}

	}

	class ComboBoxRenderer extends JLabel implements ListCellRenderer {
		private JSeparator separator;
		private IconInterface iconInterface = null;

		public ComboBoxRenderer() {
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
			separator = new JSeparator(JSeparator.HORIZONTAL);
			// Zero preferred width lets the list width decide, while the height of 10 gives the
			// line vertical room.
			separator.setPreferredSize(new Dimension(0, 10));
		}

		public void setIconInterface(IconInterface iconInterface) {
			this.iconInterface = iconInterface;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			// A null item renders as empty text.
			String text = value == null ? "" : value.toString();

			if (SEPARATOR.equals(text))
				return separator;
			else {
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				setFont(list.getFont());
				setText(text);
				// One label is reused for every cell, so the icon is cleared first or an earlier
				// row's icon would carry over; index -1, the combo's closed display, never gets an
				// icon.
				setIcon(null);
				if (iconInterface != null && index >= 0) {

					ImageIcon iconFor = iconInterface.getIconFor(index);
					if (iconFor != null)
						setIcon(iconFor);
				}
			}

			return this;
		}
	}
}
