/*
 * Serves as the base for toolbox views hosted in a Swing popup menu. Running an item hides the
 * popup, logs it, and hands the item plus the session count held by ToolBoxUI to the subclass's
 * runToolBoxItem, always returning a null result. Static helpers build the osRequired arrays,
 * using 0 for Windows, 1 for OS X and 2 for Linux.
 */
package com.syrorio.shelp.tech.utils.tools;

import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.utils.MachineSelection;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;

import javax.swing.JPopupMenu;

public abstract class AbstractToolPopup extends ToolBoxUI {

	protected JPopupMenu menu;
	protected AbstractToolPopup(JPopupMenu menu, int sessionsToUse, int[] osRequired) {
		super(false, osRequired, sessionsToUse);
		this.menu = menu;
		
	}

	public void performSave() {}
	
	@Override
	public void synchroniseResources(ToolBoxUI editor, ToolBoxItem myItem) {}

	@Override
	public ToolBoxGroup[] getSharedToolboxGroups() { return null;	}

	@Override
	public ToolBoxResult runItem(ToolBoxItem item) {
		// Hiding the menu first means the popup is already gone when the subclass starts the tool.
		menu.setVisible(false);
		System.out.println("[PickAToolPopup] Tool selected for execution " + item);
		int sessionsUsed = getSessionsToUse();
		runToolBoxItem(item, sessionsUsed);
		return null;
	}
	
	public abstract void runToolBoxItem(ToolBoxItem item, int sessionsToUse);
	
	
	// OS codes: 0 = Windows, 1 = OS X, 2 = Linux
	public static int[] getOSFor(Machine m) {
		// Always one element; a base type outside 0 to 2 leaves the default 0, so it reads as
		// Windows.
		int[] result = new int[1];
		if (m.getOsBaseType() == 0) { result[0] = 0; }
		if (m.getOsBaseType() == 1) { result[0] = 1; }
		if (m.getOsBaseType() == 2) { result[0] = 2; }
		return result;
	}

	public static int[] getForAllOS() {
		int[] result = new int[3];
		result[0] = 0;
		result[1] = 1;
		result[2] = 2;
		return result;
		
	}
	public static int[] getOSFor(MachineSelection sel) {
		// Two passes: the first counts the OS families present, the second fills an exactly sized
		// array in Windows, OS X, Linux order. E.g. windows=3, osx=0, linux=1 gives [0, 2], and an
		// empty selection gives an empty array.
		int take = 0;
		if (sel.windows > 0) { take++; }
		if (sel.osx > 0) { take++; }
		if (sel.linux > 0) { take++; }
		
		int[] result = new int[take];
		take = 0;
		if (sel.windows > 0) { result[take++] = 0;}
		if (sel.osx > 0) { result[take++] = 1;}
		if (sel.linux > 0) { result[take++] = 2;}
		return result;
	}
	
}
