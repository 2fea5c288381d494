/*
 * Shows a toolbox in its own popup menu beside a button and reports the item chosen. The base
 * runItem hides the menu and reaches runToolBoxItem, which stores the item and calls pickedTool.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import utils.swing.SwingUtil;

public abstract class PickToolPopup extends AbstractToolPopup {

	public PickToolPopup(int machineCount, int[] osRequired) {
		super(new JPopupMenu(), machineCount, osRequired);
	}
	/**
	 * Last item chosen; null until a pick happens.
	 */
	ToolBoxItem pickedItem = null;
	@Override
	public void runToolBoxItem(ToolBoxItem item, int sessionsToUse) {
		pickedItem = item;
		pickedTool(pickedItem);
	}
	protected abstract void pickedTool(ToolBoxItem pickedItem);
	
	/**
	 * Sizes the root view to 500 by 300, loads the toolbox into it and wraps it in a borderless
	 * scroll pane. The menu then opens 5 pixels right of the button's right edge, level with its
	 * top.
	 */
	public void show(ToolBox tb, JComponent pickAToolButton) {
		SwingUtil.setSize(getRootComponent(), 500, 300);
		load(tb);
		JScrollPane scroller = new JScrollPane(getRootComponent());
		scroller.setBorder(BorderFactory.createEmptyBorder());
		menu.add(scroller);
		menu.show(pickAToolButton, pickAToolButton.getWidth()+5, 0);
	}
	
	
}
