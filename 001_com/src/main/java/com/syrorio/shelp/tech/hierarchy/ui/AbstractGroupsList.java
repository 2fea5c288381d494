package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.layout.GbPanel;

/**
 * The contents view of the selected groups: one panel (grid or table, made by the subclass) for
 * each selected group and each group below it that holds elements, one under the other in tree
 * order, or a "no content" message when none does. It follows the model: element changes go to
 * the panel of their group, and a group added or removed in view rebuilds the panels. Selections
 * in the panels are gathered into one TreeSelection for the listener.
 */
public abstract class AbstractGroupsList<TG extends TreeGroup<TE>, TE extends TreeElement> implements AbstractModelChangeListener<TG, TE> {

	protected HierarchyPanelListener hierarchyPanelListener;

	protected JScrollPane rootScrollPane;

	private final GbPanel contents = new GbPanel(new Insets(0, 0, 0, 0));

	private final ArrayList<AbstractGroupPanel<TG, TE>> groupPanels = new ArrayList<AbstractGroupPanel<TG, TE>>();

	private final SelectionUtil<TG, TE> selectionModel = new SelectionUtil<TG, TE>(this);

	private final LinkedHashSet<TE> paintedElements = new LinkedHashSet<TE>();

	private final RunOnSilentThreadLock paintedLock = new RunOnSilentThreadLock(50, 500);

	private AbstractTreeModel<TG, TE> model;

	private TG[] shownGroups;

	public AbstractGroupsList(HierarchyPanelListener hierarchyPanelListener) {
		this.hierarchyPanelListener = hierarchyPanelListener;
		rootScrollPane = new JScrollPane(contents);
		rootScrollPane.setBorder(BorderFactory.createEmptyBorder());
		rootScrollPane.getVerticalScrollBar().setUnitIncrement(20);
		contents.setBackground(getBackground());
	}

	protected abstract void notifySelectionChange(TreeSelection<TG, TE> selection);

	protected abstract AbstractGroupPanel<TG, TE> createGroupPanel(AbstractTreeModel<TG, TE> groupInterface, TG group,
			HierarchyPanelListener listener, boolean isFirstAdded, AbstractGroupsList<TG, TE> groupsList, boolean showIcons);

	protected abstract Color getBackground();

	protected abstract TreeSelection<TG, TE> initTreeSelection();

	/** Told the elements that the shown panels hold. */
	protected abstract void elementsAreShowing(List<TE> elements);

	protected abstract void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<TG, TE> groupInterface,
			AbstractGroupsList<TG, TE> groupsList);

	protected abstract void addToGroupPanel(AbstractGroupPanel<TG, TE> groupPanel, TG parent, TE[] inserted, TE[] removed,
			TE[] updated, Machine.MachineChanges updateResults);

	protected abstract ImageIcon getNoContentIcon();

	protected abstract String getNoContentText();

	protected abstract String getNoContentSubText();

	/** A subclass puts a column header over the panels here (called when the panels are built). */
	protected void addHeading() {
	}

	public JComponent getRootComponent() {
		return rootScrollPane;
	}

	public void setVisible(boolean visible) {
		rootScrollPane.setVisible(visible);
	}

	public SelectionUtil<TG, TE> getSelectionModel() {
		return selectionModel;
	}

	public List<AbstractGroupPanel<TG, TE>> getGroupPanels() {
		return groupPanels;
	}

	/**
	 * Shows the given groups and the groups below them that hold elements.
	 */
	public void initUI(AbstractTreeModel<TG, TE> model, TG[] groups) {
		this.model = model;
		this.shownGroups = groups;
		rebuild();
	}

	private void rebuild() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::rebuild);
			return;
		}
		addHeading();
		// Only a selection that the rebuild clears is reported: the first build runs while the listener is still being made.
		boolean hadSelection = false;
		for (AbstractGroupPanel<TG, TE> panel : groupPanels) hadSelection |= panel.getSelectedElements().length > 0;
		groupPanels.clear();
		contents.removeAll();
		synchronized (paintedElements) {
			paintedElements.clear();
		}
		selectionModel.reset();
		ArrayList<TG> groups = new ArrayList<TG>();
		if (shownGroups != null) {
			for (TG g : shownGroups) {
				collectGroups(g, groups);
			}
		}
		ArrayList<TE> showing = new ArrayList<TE>();
		int y = 0;
		for (TG g : groups) {
			AbstractGroupPanel<TG, TE> panel = createGroupPanel(model, g, hierarchyPanelListener, y == 0, this, true);
			groupPanels.add(panel);
			contents.add(panel.getRootComponent(), 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
			showing.addAll(g.getElements());
		}
		if (groups.isEmpty()) {
			contents.add(noContentPanel(), 0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		}
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		contents.add(filler, 0, y, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
		contents.revalidate();
		contents.repaint();
		if (!showing.isEmpty()) {
			elementsAreShowing(showing);
		}
		if (hadSelection) notifySelectionChange();
	}

	/** Pre-order: the group, if it holds elements, then the groups below it. */
	private void collectGroups(TG group, ArrayList<TG> result) {
		if (group == null) {
			return;
		}
		if (group.getElementCount() > 0 && !result.contains(group)) {
			result.add(group);
		}
		TG[] children = model.getGroupsIn(group);
		if (children != null) {
			for (TG child : children) {
				collectGroups(child, result);
			}
		}
	}

	private JPanel noContentPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(40, 10, 10, 10));
		JLabel text = new JLabel(getNoContentText(), getNoContentIcon(), JLabel.CENTER);
		text.setVerticalTextPosition(JLabel.BOTTOM);
		text.setHorizontalTextPosition(JLabel.CENTER);
		panel.add(text, BorderLayout.CENTER);
		if (getNoContentSubText() != null) {
			panel.add(new JLabel(getNoContentSubText(), JLabel.CENTER), BorderLayout.SOUTH);
		}
		return panel;
	}

	private AbstractGroupPanel<TG, TE> getPanelFor(TG group) {
		for (AbstractGroupPanel<TG, TE> panel : groupPanels) {
			if (panel.group == group || panel.group.equals(group)) {
				return panel;
			}
		}
		return null;
	}

	/** True when the group is one of the shown groups or lies below one. */
	private boolean isInView(TG group) {
		if (shownGroups == null) {
			return false;
		}
		for (TreeGroup<TE> g = group; g != null; g = g.getParent()) {
			if (Arrays.asList(shownGroups).contains(g)) {
				return true;
			}
		}
		return false;
	}

	/** Gathers the panels' selections and hands them to the subclass. */
	public void notifySelectionChange() {
		TreeSelection<TG, TE> selection = initTreeSelection();
		for (AbstractGroupPanel<TG, TE> panel : groupPanels) {
			TE[] selected = panel.getSelectedElements();
			if (selected.length > 0) {
				selection.addMachines(panel.group, selected);
			}
		}
		notifySelectionChange(selection);
	}

	public void clearSelectionsNotInGroup(AbstractGroupPanel<TG, TE> keep) {
		for (AbstractGroupPanel<TG, TE> panel : groupPanels) {
			if (panel != keep) {
				panel.clearSelection();
			}
		}
	}

	public void selectAllExceptIn(AbstractGroupPanel<TG, TE> except) {
		for (AbstractGroupPanel<TG, TE> panel : groupPanels) {
			if (panel != except) {
				panel.selectAllElementsInGroup(panel.group);
			}
		}
		notifySelectionChange();
	}

	public void ensureMachineIsSelected(TG group, TE element) {
		AbstractGroupPanel<TG, TE> panel = getPanelFor(group);
		if (panel != null) {
			clearSelectionsNotInGroup(panel);
			panel.ensureElementIsSelected(group, element);
			notifySelectionChange();
		}
	}

	/** Called by the panels for each element they draw on screen. */
	public void justPainted(TE element) {
		synchronized (paintedElements) {
			paintedElements.add(element);
		}
		elementsHaveBeenPainted(paintedLock, model, this);
	}

	/** The elements drawn since the panels were last rebuilt. */
	public ArrayList<TE> getPaintedElements() {
		synchronized (paintedElements) {
			return new ArrayList<TE>(paintedElements);
		}
	}

	@Override
	public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices) {
		if (isInView(parentGroup)) {
			rebuild();
		}
	}

	@Override
	public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices) {
		if (isInView(parentGroup)) {
			rebuild();
		}
	}

	@Override
	public void machinesChanged(final TG parent, final TE[] inserted, final TE[] removed, final TE[] updated,
			final Machine.MachineChanges updateResults) {
		if (!isInView(parent)) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AbstractGroupPanel<TG, TE> panel = getPanelFor(parent);
				if (panel == null || parent.getElementCount() == 0) {
					// a group starts or stops holding elements
					if ((panel == null) == (parent.getElementCount() > 0)) {
						rebuild();
					}
					return;
				}
				addToGroupPanel(panel, parent, inserted, removed, updated, updateResults);
				panel.updateLabel();
			}
		});
	}

	@Override
	public void filterProcessorChanged() {
	}
}
