/*
 * Group header label for a machine group that adds a green monitoring switch beside a localized
 * caption. Toggling the switch asks the access panel listener to turn monitoring on or off for the
 * whole group. updateWithNewStats sets the switch from the group's MachineGroupStats: disabled
 * when nothing is available or monitorable, checked when every available machine is monitored,
 * cleared when none is, and undefined in between.
 */
package com.syrorio.shelp.tech.access.contents;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineGroupStats;
import com.syrorio.shelp.tech.hierarchy.ui.GroupPanelLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.switches.steelcheckbox.ColorDef;
import utils.swing.components.switches.steelcheckbox.SteelCheckBox;

public class MachineGroupPanelLabel extends GroupPanelLabel<MachineGroup, Machine> {

	private SteelCheckBox monitorButton;

	private AccessPanelListener accessPanelListener;

	private JLabel monitorLabel;

	/**
	 * Fields are assigned before initUI because initUI reads accessPanelListener for the
	 * permission check.
	 */
	public MachineGroupPanelLabel(AccessPanelListener accessPanelListener, MachineGroup group, boolean isFirstGroupAdded) {
		this.group = group;

		this.accessPanelListener = accessPanelListener;
		initUI(isFirstGroupAdded);
	}

	@Override
	protected void initUI(boolean isFirstGroupAdded) {
		super.initUI(isFirstGroupAdded);
		JPanel monitorPanel = new JPanel(new BorderLayout(5, 5));
		monitorButton = new SteelCheckBox(ColorDef.GREEN);

		monitorButton.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		monitorButton.addActionListener(this);
		monitorLabel = new JLabel(Language.get("MONITOR"));
		monitorLabel.setFont(AccessStyle.GROUP_MONITOR_FONT);
		monitorLabel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);

		monitorPanel.add(monitorButton, BorderLayout.EAST);
		monitorPanel.add(monitorLabel, BorderLayout.CENTER);
		monitorPanel.setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		// The switch is always created, so actionPerformed and updateWithNewStats can use it. Only
		// its panel is left out when the user may not manage monitoring.
		if (accessPanelListener.getTechClient().getTechUser().getPermissions().canManageMonitoring()) {
			add(monitorPanel, BorderLayout.EAST);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sends the switch's new state for the whole group; the switch itself is not reset here.
		accessPanelListener.setMonitoring(group, monitorButton.isSelected());

	}

	@Override
	public void updateWithNewStats() {
		MachineGroupStats stats = (MachineGroupStats) group.getGroupStats();

		// For example, availableCount 5 with allowMonitoring 0 disables the switch, as does an
		// empty group.
		if (stats.availableCount == 0 || stats.allowMonitoring == 0) { // there are no machines or none can be monitored
			monitorButton.setEnabled(false);
		} else {
			monitorButton.setEnabled(true);
		}

		// With availableCount 4: monitored 4 checks the switch, monitored 0 clears it, and
		// monitored 2 shows the undefined state. An empty group (0 and 0) fails the first test and
		// falls to cleared.
		if (stats.availableCount == stats.monitored && stats.availableCount > 0) {
			monitorButton.setSelected(true);
		} else if (stats.monitored == 0) {
			monitorButton.setSelected(false);
		} else {
			monitorButton.setUndefined();
		}
	}

}
