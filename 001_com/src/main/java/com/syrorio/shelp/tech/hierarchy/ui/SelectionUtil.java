package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.util.List;

/**
 * Selection across the group panels of one contents view. A plain or toggling click makes its
 * panel the anchor; a click that extends the selection in another panel selects everything from
 * the anchor's selection to the clicked panel: the rest of the anchor panel, every panel between,
 * and the start (or end) of the clicked one, which extends its own selection to the click.
 */
public class SelectionUtil<TG extends TreeGroup<TE>, TE extends TreeElement> {

	private final AbstractGroupsList<TG, TE> groupsList;

	private AbstractGroupPanel<TG, TE> anchorPanel;

	public SelectionUtil(AbstractGroupsList<TG, TE> groupsList) {
		this.groupsList = groupsList;
	}

	public void changeSelection(AbstractGroupPanel<TG, TE> panel, int index, boolean toggle, boolean extend) {
		if (!extend || anchorPanel == null || anchorPanel == panel) {
			if (!extend) {
				anchorPanel = panel;
			}
			return;
		}
		List<AbstractGroupPanel<TG, TE>> panels = groupsList.getGroupPanels();
		int from = panels.indexOf(anchorPanel);
		int to = panels.indexOf(panel);
		if (from == -1 || to == -1) {
			anchorPanel = panel;
			return;
		}
		boolean down = from < to;
		anchorPanel.selectElements(down);
		for (int i = Math.min(from, to) + 1; i < Math.max(from, to); i++) {
			panels.get(i).selectAllElementsInGroup(panels.get(i).group);
		}
		if (down) {
			panel.selectFirstElement();
		} else {
			panel.selectLastElement();
		}
	}

	public void reset() {
		anchorPanel = null;
	}
}
