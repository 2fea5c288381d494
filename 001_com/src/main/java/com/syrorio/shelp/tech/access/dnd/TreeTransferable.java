/*
 * Base drag-and-drop payload that hands over its transfer-entry array when asked for its supported
 * flavor and rejects every other flavor with UnsupportedFlavorException.
 */
package com.syrorio.shelp.tech.access.dnd;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public abstract class TreeTransferable<TG extends TreeGroup<TE>, TE extends TreeElement> implements Transferable {

	TransferEntry<TG, TE>[] machines;
	private DataFlavor[] flavors;

	public TreeTransferable(TransferEntry<TG, TE>[] machines) {
		this.machines = machines;
		// initFlavors runs before the subclass constructor body finishes, so implementations must
		// not rely on subclass instance fields.
		flavors = initFlavors();
	}
	
	
	protected abstract DataFlavor[] initFlavors();

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return machines;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only the first flavor is compared, so an implementation must put its accepted flavor at
		// index 0.
		return flavors[0].equals(flavor);
	}	
	
}
