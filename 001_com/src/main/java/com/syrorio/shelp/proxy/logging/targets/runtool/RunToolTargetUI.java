/*
 * Builds the Swing editor for a run-tool target: one row with a label, the current choice and a
 * pick button, above a filler panel. The chosen item and owner stay in this object's fields until
 * populateTarget copies them into a RunToolTarget, and initWithTarget copies them back the other
 * way. Picking opens a PickToolPopup on the current toolbox and records the item, with the
 * technician of TechClient.LAST_INSTANCE as its owner. It then signals completion and refreshes
 * the label. initUI must run before initWithTarget or setEnabled, because both use the components
 * it creates.
 */
package com.syrorio.shelp.proxy.logging.targets.runtool;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.access.AccessPanel;
import com.syrorio.shelp.tech.utils.tools.PickToolPopup;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RunToolTargetUI extends AbstractTargetUI {
	private GbPanel rootComponent = new GbPanel(new Insets(3, 3, 3, 3));

	private JLabel pickToolLabel;
	private JButton pickToolButton;
	private JLabel pickedToolLabel;

	/**
	 * Pending selection; a null or empty ID means no tool has been chosen, and the label then
	 * shows the grey none text.
	 */
	private String toolBoxItemID;
	private String toolBoxItemName;

	private int toolBoxOwner;
	private String toolBoxOwnerName;

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void populateTarget(AbstractTarget target) {
		// Casts without a check, so passing any other target type throws ClassCastException.
		RunToolTarget ntt = (RunToolTarget) target;
		ntt.setTooToRun(toolBoxItemID, toolBoxItemName, toolBoxOwner, toolBoxOwnerName);
	}
	
	public void setEventsToTarget(LogEvent[] events) {
		// Arrays.equals compares element by element and treats two null arrays as equal, so
		// setting the same events again skips the base handling.
		if (Arrays.equals(events, this.events))
			return;
		super.setEventsToTarget(events); // this is the normal behaviour of this method
	}

	public void setEnabled(boolean enabled) {
		rootComponent.setEnabled(enabled);
		pickToolLabel.setEnabled(enabled);
		pickedToolLabel.setEnabled(enabled);
		pickToolButton.setEnabled(enabled);
	}

	public void notifyIfComplete() {
		notifyComplete();
	}

	public void initWithTarget(AbstractTarget target) {
		// Any other target type leaves the current selection as it is.
		if (!(target instanceof RunToolTarget))
			return;
		RunToolTarget ntt = (RunToolTarget) target;
		toolBoxItemID = ntt.getToolBoxItemID();
		toolBoxOwner = ntt.getToolBoxOwnerID();
		toolBoxItemName = ntt.getToolName();
		toolBoxOwnerName = ntt.getToolBoxOwnerName();

		updateSummaryLabel();
	}

	private void updateSummaryLabel() {
		// A null or empty ID shows the localised none text in grey with no icon. Otherwise the
		// OWNED_BY text is formatted with the item name, then the owner name, and a spanner icon
		// is added.
		if (toolBoxItemID == null || toolBoxItemID.length() == 0) {
			pickedToolLabel.setIcon(null);
			pickedToolLabel.setText(Language.get("RUN_TOOL_NONE"));
			pickedToolLabel.setText("<html><font color=#626262>" + Language.get("RUN_TOOL_NONE"));
		} else {
			pickedToolLabel.setText(Language.get("OWNED_BY", new Object[] { toolBoxItemName, toolBoxOwnerName }));
			pickedToolLabel.setIcon(ImageLoader.getImageIcon("images/16/general/spanner.png"));
		}
	}

	protected void showPickerDialog() {
		PickToolPopup popup = new PickToolPopup(1, PickToolPopup.getForAllOS()) {
			protected void pickedTool(ToolBoxItem pickedItem) {
				// The owner is the technician logged in to the last TechClient instance; it is not
				// read from the picked item.
				TransientTechUser user = TechClient.LAST_INSTANCE.getTechUser();
				RunToolTargetUI.this.toolBoxOwnerName = user.displayName;
				RunToolTargetUI.this.toolBoxOwner = user.uniqueID;
				RunToolTargetUI.this.toolBoxItemID = pickedItem.getID();
				RunToolTargetUI.this.toolBoxItemName = pickedItem.getName();
				// The fields are set before completion is signalled, so listeners see the whole
				// selection. The label update is then posted to the Swing event thread.
				RunToolTargetUI.this.notifyIfComplete();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateSummaryLabel();
					}
				});
			}
		};
		popup.show(AccessPanel.INSTANCE.getCurrentToolBox(), pickToolButton);
	}

	protected void initUI() {
		rootComponent.setBackground(style.getInnerBorderColor());

		pickToolLabel = new JLabel(Language.get("RUN_TOOL_LABEL"));
		pickedToolLabel = new JLabel();
		pickToolButton = new JButton(Language.get("RUN_TOOL_PICK_BUTTON"));

		GbPanel notifyPanel = new GbPanel(new Insets(0, 0, 3, 0));
		notifyPanel.setBackground(style.getInnerBorderColor());
		notifyPanel.add(pickToolLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3));
		// Only the picked-tool label has weight 1, so it takes all spare width between the fixed
		// label and the button.
		notifyPanel.add(pickedToolLabel, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3));
		notifyPanel.add(pickToolButton, 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3));

		int Y = 0;
		rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		JPanel paddy = new JPanel();
		paddy.setBackground(style.getInnerBorderColor());
		// The row 1 filler has weighty 1000 and soaks up spare height, which keeps the tool row at
		// the top.
		rootComponent.add(paddy, 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		pickToolButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPickerDialog();
			}
		});
	}
}
