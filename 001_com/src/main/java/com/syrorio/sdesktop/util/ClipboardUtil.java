package com.syrorio.sdesktop.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system clipboard: text, or a list of files.
 */
public class ClipboardUtil
{
	private static Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/** @throws Exception when the clipboard holds no text */
	public static String getClipboardAsText() throws Exception {
		return (String) clipboard().getData(DataFlavor.stringFlavor);
	}

	public static void setClipboardAsText(String text) {
		StringSelection sel = new StringSelection(text);
		clipboard().setContents(sel, sel);
	}

	/** @throws Exception when the clipboard holds no list of files */
	public static List getClipboardAsFiles() throws Exception {
		return (List) clipboard().getData(DataFlavor.javaFileListFlavor);
	}

	public static void setClipboardAsFiles(List<File> files) {
		final List<File> list = new ArrayList<File>(files);
		clipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return list;
			}
		}, null);
	}
}
