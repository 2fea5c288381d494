package seldenix;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Start of the program: builds the main window on the Swing thread and keeps it in MainFrame,
 * which the dialogs use as their owner. Images are looked up from the classpath root.
 */
public class App {
	public static Main MainFrame;

	//Returns an ImageIcon, or null if the path was invalid.
	public static ImageIcon createImageIcon(String path) {
		URL imgURL = App.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame = new Main();
				MainFrame.setLocationRelativeTo(null);
				MainFrame.setVisible(true);
			}
		});
	}
}
