package utils.swing.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane with a slim, flat divider: a thin line in the panel colour with no border or grip.
 */
public class SHSplitPane extends JSplitPane {

	public SHSplitPane(int orientation) {
		super(orientation);
		setBorder(null);
		setDividerSize(5);
	}

	@Override
	public void updateUI() {
		setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
					@Override
					public void paint(Graphics g) {
						g.setColor(getBackground());
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(new Color(200, 200, 200));
						if (orientation == HORIZONTAL_SPLIT)
							g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
						else
							g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
					}
				};
				divider.setBorder(BorderFactory.createEmptyBorder());
				return divider;
			}
		});
		revalidate();
	}
}
