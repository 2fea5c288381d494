package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.images.ImageLoader;

/**
 * Shows the result of a toolbox item run on one machine: the error that kept it from running, or
 * its return code.
 */
public class ToolBoxResultUI {

	public final JPanel rootComponent = new JPanel(new BorderLayout());

	private final JLabel status = new JLabel();

	public ToolBoxResultUI() {
		status.setVerticalAlignment(JLabel.TOP);
		status.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootComponent.add(status, BorderLayout.CENTER);
		load(null);
	}

	/** A null result shows that none has arrived yet. */
	public void load(ToolBoxResult result) {
		if (result == null) {
			status.setIcon(null);
			status.setText(Language.get("TOOLBOX_NO_RESULT"));
		} else if (result.preLaunchError != null) {
			status.setIcon(ImageLoader.getImageIcon("images/16/general/cross.png"));
			status.setText(Language.get("ERROR") + ": " + result.preLaunchError);
		} else {
			status.setIcon(ImageLoader.getImageIcon(result.returnCode == 0 ? "images/16/general/tick.png"
					: "images/16/general/warning.png"));
			status.setText(Language.get("TOOLBOX_RETURN_CODE") + " " + result.returnCode);
		}
		rootComponent.revalidate();
		rootComponent.repaint();
	}
}
