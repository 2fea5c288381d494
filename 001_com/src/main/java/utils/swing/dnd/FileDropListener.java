/*
 * Callback that receives the files from a drop as an array.
 */
package utils.swing.dnd;

import java.io.File;

public interface FileDropListener {

	public void filesDropped(File[] file);

}
