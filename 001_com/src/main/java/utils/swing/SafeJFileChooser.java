package utils.swing;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * A file chooser that falls back to the plain look and feel's chooser when the current look and feel
 * fails to build one, so opening a chooser never throws.
 */
public class SafeJFileChooser extends JFileChooser {

	public SafeJFileChooser() {
		super();
	}

	public SafeJFileChooser(File currentDirectory) {
		super(currentDirectory);
	}

	@Override
	public void updateUI() {
		try {
			super.updateUI();
		} catch (RuntimeException x) {
			System.out.println("[SafeJFileChooser] look and feel chooser failed, using the basic one: " + x);
			String key = "FileChooserUI";
			Object previous = UIManager.get(key);
			UIManager.put(key, "javax.swing.plaf.metal.MetalFileChooserUI");
			try {
				super.updateUI();
			} finally {
				UIManager.put(key, previous);
			}
		}
	}
}
