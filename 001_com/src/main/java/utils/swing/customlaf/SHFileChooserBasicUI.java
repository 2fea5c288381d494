package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * File chooser delegate: the plain cross-platform chooser, used where no native one is taken.
 */
public class SHFileChooserBasicUI extends MetalFileChooserUI {

	public SHFileChooserBasicUI(JFileChooser chooser) {
		super(chooser);
	}

	public static ComponentUI createUI(JComponent c) {
		return new SHFileChooserBasicUI((JFileChooser) c);
	}
}
