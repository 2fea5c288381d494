package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * One group's panel in the contents view: its title label on top and, below it, the subclass's
 * view of the group's elements (grid or table), whose selection the subclass manages.
 */
public abstract class AbstractGroupPanel<TG extends TreeGroup<TE>, TE extends TreeElement> implements AbstractModelChangeListener<TG, TE> {

	protected TG group;

	protected JPanel rootComponent = new JPanel(new BorderLayout());

	protected HierarchyPanelListener<TG, TE> panelListener;

	protected AbstractTreeModel<TG, TE> model;

	protected GroupPanelLabel<TG, TE> label;

	private AbstractGroupsList<TG, TE> groupsList;

	@SuppressWarnings("unchecked")
	public AbstractGroupPanel(AbstractTreeModel<TG, TE> model, TG group, HierarchyPanelListener panelListener,
			boolean isFirstGroupAdded, AbstractGroupsList<TG, TE> groupsList) {
		this.model = model;
		this.group = group;
		this.panelListener = panelListener;
		this.groupsList = groupsList;
		label = initLabel(panelListener, group, isFirstGroupAdded);
		label.updateWithNewStats();
		rootComponent.add(label, BorderLayout.NORTH);
	}

	public AbstractGroupsList<TG, TE> getGroupsList() {
		return groupsList;
	}

	public TG getGroup() {
		return group;
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	/** Shows the group's current counts in the title. */
	public void updateLabel() {
		label.updateTitle();
		label.updateWithNewStats();
	}

	@Override
	public void filterProcessorChanged() {
	}

	protected abstract GroupPanelLabel<TG, TE> initLabel(HierarchyPanelListener panelListener, TG group, boolean isFirstGroupAdded);

	public abstract boolean isEmpty();

	protected abstract void clearSelection();

	/** Extends the selection from the anchor to the last element (true) or the first. */
	protected abstract void selectElements(boolean selectAfterAnchorRow);

	protected abstract void selectFirstElement();

	protected abstract void selectLastElement();

	protected abstract void selectAllElementsInGroup(TG group);

	protected abstract boolean allElementsSelected();

	public abstract TE[] getSelectedElements();

	public abstract void ensureElementIsSelected(TG group, TE element);
}
