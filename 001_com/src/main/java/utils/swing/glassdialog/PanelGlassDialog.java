/*
 * Places a panel supplied by the caller in the center of the inherited content panel during
 * initUI, inside an OK/optional-Cancel dialog with no icon.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class PanelGlassDialog extends OKCancelCUIGlassDialog {

	/**
	 * This field shadows the inherited contentPanel, so initUI reaches the base panel through
	 * super.contentPanel.
	 */
	JPanel contentPanel = null;

	public PanelGlassDialog(RootPaneContainer rootPane, String title, int width, int height, boolean showCancel) {
		super(rootPane, width, height, title, showCancel, null);
	}

	public void setContentPanel(JPanel contentPanel) {
		this.contentPanel = contentPanel;
	}

	@Override
	protected void initUI(ImageIcon icon) {
		super.initUI(icon);
		// Show the custom content panel, if one is set
		if (contentPanel != null)
			super.contentPanel.add(contentPanel, BorderLayout.CENTER);
	}
	
	protected JPanel getContentPanel() {
		return contentPanel;
	}
}
