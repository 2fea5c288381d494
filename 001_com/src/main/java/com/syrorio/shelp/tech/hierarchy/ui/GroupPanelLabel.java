package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The title bar of a group's panel in the contents view: the group's path and element count.
 * Subclasses add their controls (initUI) and show the group's counters (updateWithNewStats, called
 * once the label is built and on each change).
 */
public abstract class GroupPanelLabel<TG extends TreeGroup<TE>, TE extends TreeElement> extends JPanel implements ActionListener {

	protected TG group;

	protected JLabel titleLabel;

	protected GroupPanelLabel() {
		super(new BorderLayout(5, 5));
	}

	protected void initUI(boolean isFirstGroupAdded) {
		// Every panel but the first gets a gap above it.
		setBorder(BorderFactory.createEmptyBorder(isFirstGroupAdded ? 3 : 13, 8, 3, 8));
		titleLabel = new JLabel();
		add(titleLabel, BorderLayout.CENTER);
		updateTitle();
	}

	/** "A / B (n)": the names from the top-level group down and the elements the group holds. */
	public void updateTitle() {
		StringBuilder title = new StringBuilder();
		for (TreeGroup<TE> g = group; g != null; g = g.getParent()) {
			title.insert(0, title.length() == 0 ? g.groupName : g.groupName + " / ");
		}
		titleLabel.setText(title + " (" + group.getElementCount() + ")");
	}

	public void updateWithNewStats() {
	}
}
