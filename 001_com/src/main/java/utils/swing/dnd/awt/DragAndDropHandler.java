/*
 * Turns AWT drop events into FileDropListener and TextDropListener callbacks.
 * addDragAndDropToComponent installs this object as the component's drop target, and drop hands
 * the event to addListFromDrop. That method scans the offered flavors and gives the first
 * file-list flavor to the file listener and the first text flavor to the text listener. When a
 * file listener is set but no file-list flavor appeared, it falls back to reading a text/uri-list
 * string. The drag callbacks do nothing.
 */
package utils.swing.dnd.awt;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import utils.swing.dnd.FileDropListener;
import utils.swing.dnd.TextDropListener;

public class DragAndDropHandler implements DropTargetListener {
	
	/**
	 * Either listener may be null; a null listener turns off that kind of drop.
	 */
	FileDropListener fdrop;
	TextDropListener tdrop;

	public DragAndDropHandler(FileDropListener f) {
		this.fdrop = f;
	}

	public DragAndDropHandler(TextDropListener f) {
		this.tdrop = f;
	}

	public DragAndDropHandler(FileDropListener f, TextDropListener t) {
		this.fdrop = f;
		this.tdrop = t;
	}

	public void addDragAndDropToComponent(Component c) {
		new DropTarget(c, this);
	}

	@SuppressWarnings("unchecked")
	private void addListFromDrop(DropTargetDropEvent dtde) {
		// Each flag makes sure its listener is called at most once per drop, even when several
		// offered flavors match.
		boolean fdropped = false;
		boolean tdropped = false;
		DataFlavor[] flav = dtde.getCurrentDataFlavors();
		for (int i = 0; i < flav.length; i++) {
			if (fdrop != null && !fdropped && flav[i].isFlavorJavaFileListType()) {
				fdropped = true;
				Transferable tfer = dtde.getTransferable();
				try {
					// The LINK action is preferred when the source offers it; otherwise COPY is
					// accepted, including when the source offers neither.
					if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0) {
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
					} else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0) {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					} else {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					}
					// The file-list flavor yields a java.util.List of File, which is copied into
					// an array for the listener.
					java.util.List<File> file_list = (java.util.List<File>) tfer
							.getTransferData(flav[i]);
					java.io.File[] files = new java.io.File[file_list.size()];
					file_list.toArray(files);
					fdrop.filesDropped(files);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (tdrop != null && !tdropped && flav[i].isFlavorTextType()) {
				tdropped = true;
				Transferable tfer = dtde.getTransferable();
				try {
					if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0) {
						dtde.acceptDrop(DnDConstants.ACTION_LINK);
					} else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0) {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					} else {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					}
					// Reader-based text flavors are read one character at a time until -1, and the
					// reader is closed in finally even if reading fails.
					if (flav[i].isRepresentationClassReader()) {
						Reader reader = flav[i].getReaderForText(tfer);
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
						// For other text flavors, only a String payload is passed on; anything
						// else is just printed.
						Object o = tfer.getTransferData(flav[i]);
						if (o instanceof java.lang.String) {
							tdrop.textDropped((String) o);
						} else {
							System.out.println("Failed drop: "
									+ o.getClass());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (fdrop != null && !fdropped) {
			// Fall back to the URI list flavour
			try {
				DataFlavor flavour = new DataFlavor(
						"text/uri-list;class=java.lang.String");
				fdropped = true;
				Transferable tfer = dtde.getTransferable();
				if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) > 0) {
					dtde.acceptDrop(DnDConstants.ACTION_LINK);
				} else if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) > 0) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
				} else {
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
				}
				String data = (String) tfer.getTransferData(flavour);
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

	public void dragEnter(DropTargetDragEvent dtde) {
	}

	public void dragExit(DropTargetEvent dte) {
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	/**
	 * Every outcome, including any Throwable, reports the drop as complete with success true.
	 */
	public void drop(DropTargetDropEvent dtde) {
		try {
			addListFromDrop(dtde);
			dtde.dropComplete(true);
		} catch (ClassCastException e) {
			dtde.dropComplete(true);
		} catch (NullPointerException e) {
			dtde.dropComplete(true);
		} catch (Throwable t) {
			dtde.dropComplete(true);
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
