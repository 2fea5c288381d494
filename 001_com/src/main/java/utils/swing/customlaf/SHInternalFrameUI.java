package utils.swing.customlaf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame delegate whose title bar and frame border can be switched off, so a glass dialog
 * can show either as a framed window or as a bare panel.
 */
public class SHInternalFrameUI extends BasicInternalFrameUI {

	private boolean decorated = true;

	public SHInternalFrameUI(JInternalFrame frame) {
		super(frame);
	}

	public static ComponentUI createUI(JComponent c) {
		return new SHInternalFrameUI((JInternalFrame) c);
	}

	public void setDecorated(boolean decorated) {
		this.decorated = decorated;
		if (decorated) {
			// installing the delegate again builds the title bar in its place above the content
			if (getNorthPane() == null)
				frame.setUI(this);
			frame.setBorder(BorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
		} else {
			setNorthPane(null);
			frame.setBorder(BorderFactory.createEmptyBorder());
		}
		frame.revalidate();
	}

	public boolean isDecorated() {
		return decorated;
	}
}
