/*
 * Adds a run step to the pick popup: choosing an item first records it through PickToolPopup, then
 * executeTool runs it. The pick callback is empty, so subclasses act only in executeTool.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBoxItem;

public abstract class PickAndRunToolPopup extends PickToolPopup {
	protected PickAndRunToolPopup(int sessionsUsed, int[] osRequired) {
		super(sessionsUsed, osRequired);
	}

	@Override
	public void runToolBoxItem(ToolBoxItem item, int sessionsToUse) {
		super.runToolBoxItem(item, sessionsToUse);
		executeTool(item, sessionsToUse);
	}
	
	protected abstract void executeTool(ToolBoxItem script, int sessionsToUse);
	
	@Override
	protected void pickedTool(ToolBoxItem itemPicked) { }

}
