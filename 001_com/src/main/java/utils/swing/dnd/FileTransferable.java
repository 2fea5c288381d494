/*
 * Transferable that offers a fixed list of files under the Java file-list flavor.
 */
package utils.swing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileTransferable implements Transferable {

	private ArrayList<File> readyFiles;

	public FileTransferable(ArrayList<File> readyFiles) {
		this.readyFiles = readyFiles;
	}

	/**
	 * Returns the same list whatever flavor is requested; the flavor argument is not checked.
	 */
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		return (Object) readyFiles;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.javaFileListFlavor };
	}

	/**
	 * Accepts any file-list flavor, not only the exact one advertised above.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.isFlavorJavaFileListType();
	}

}
