/*
 * Applies the same flavor choice as the AWT DragAndDropHandler, but reads straight from a
 * Transferable the caller provides. It neither accepts a drop action nor completes a drop, so
 * accepting and completing are left to the caller. Failures are printed and swallowed, and
 * addListFromDrop returns nothing, so the caller cannot tell whether a listener was called.
 */
package utils.swing.dnd.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.TextDropListener;

/**
 * Passes files or text dropped as a Transferable on to the registered listeners
 */
public class DndTransferHandler {

	FileDropListener fdrop;

	TextDropListener tdrop;

	public DndTransferHandler(FileDropListener f) {
		this.fdrop = f;
	}

	public DndTransferHandler(TextDropListener f) {
		this.tdrop = f;
	}

	public DndTransferHandler(FileDropListener f, TextDropListener t) {
		this.fdrop = f;
		this.tdrop = t;
	}

	@SuppressWarnings("unchecked")
	public void addListFromDrop(Transferable t) {
		// Each flag limits its listener to a single call, taken from the first matching flavor in
		// the offered order.
		boolean fdropped = false;
		boolean tdropped = false;
		DataFlavor[] flav = t.getTransferDataFlavors();
		for (int i = 0; i < flav.length; i++) {
			if (fdrop != null && !fdropped && flav[i].isFlavorJavaFileListType()) {
				fdropped = true;
				try {
					java.util.List<File> file_list = (java.util.List<File>) t.getTransferData(flav[i]);
					java.io.File[] files = new java.io.File[file_list.size()];
					file_list.toArray(files);
					fdrop.filesDropped(files);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (tdrop != null && !tdropped && flav[i].isFlavorTextType()) {
				tdropped = true;
				try {
					// Reader-based text is read one character at a time into a StringBuilder, and
					// the reader is closed in finally.
					if (flav[i].isRepresentationClassReader()) {
						Reader reader = flav[i].getReaderForText(t);
						StringBuilder bout = new StringBuilder();
						try {
							for (int n = reader.read(); n != -1; n = reader.read()) {
								bout.append((char) n);
							}
						} finally {
							reader.close();
						}
						tdrop.textDropped(bout.toString());
					} else {
						Object o = t.getTransferData(flav[i]);
						if (o instanceof java.lang.String) {
							tdrop.textDropped((String) o);
						} else {
							System.out.println("Failed drop: " + o.getClass());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs only when a file listener exists and no file-list flavor was offered. The uri-list
		// string is split on \n and each trimmed line is turned into a File through a URI, so a
		// line that is not a file URI aborts the whole fallback.
		if (fdrop != null && !fdropped) {
			// Fall back to the URI list flavour
			try {
				DataFlavor flavour = new DataFlavor("text/uri-list;class=java.lang.String");
				fdropped = true;
				String data = (String) t.getTransferData(flavour);
				String uris[] = data.split("\n");
				File files[] = new File[uris.length];
				for (int i = 0; i < uris.length; i++) {
					files[i] = new File(new URI(uris[i].trim()));
				}
				fdrop.filesDropped(files);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
