/*
 * Installs the customized Liquid look and feel once, from a static initializer, and provides a
 * JFrame whose constructors apply font antialiasing, dynamic layout and a one-time title bar
 * measurement. setLnf first activates the system look and feel so that a file chooser can be
 * created and kept while it is active. It then loads the custom look and feel by reflection only
 * if the Liquid library is present, registers a class loader for UI lookups and updates the file
 * view icons. Failures set failedToLoad instead of being thrown, and getTestFrame builds an 800 by
 * 600 frame that, in debug mode, outlines the component under the mouse.
 */
package utils.swing.customlaf;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.ostools.OS;
import utils.swing.SafeJFileChooser;
import utils.swing.SafeLookAndFeel;
import utils.swing.aa.AntiAliasingEnforcer;

public class SimpleHelpLiquidLnfFrame extends JFrame {

	/**
	 * Set before any work begins, so setLnf runs its body once and a failed attempt is not
	 * retried.
	 */
	static boolean hasBeenSet = false;

	public static boolean failedToLoad = false;// If this is true, something failed bad

	/**
	 * Stays null if creating the chooser threw.
	 */
	public static JFileChooser defaultOSFileChooser = null;

	static {
		// Runs on class initialization, so the look and feel is installed before any frame of this
		// type is constructed.
		setLnf();
	}

	@Override
	public void setIconImage(Image image) {
		// Icon changes are ignored on Mac OS X.
		if (OS.isMacOS()) {
			return;
		}
		super.setIconImage(image);
	}

	public static SimpleHelpLiquidLnfFrame getTestFrame() {
		return getTestFrame(false);
	}

	static class TestBorder implements javax.swing.border.Border {
		private Border original;
		private Color transparentBlue = new Color(0, 0, 255, 150);
		private Stroke basicStroke = new BasicStroke(10.0f);

		/**
		 * Must be called before painting, because original starts as null; a null argument becomes
		 * an empty border.
		 */
		public void setBorder(Border original) {
			this.original = original;
			if (original == null) {
				this.original = BorderFactory.createEmptyBorder();
			}
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width,
				int height) {
			// Paints the wrapped border and then a translucent blue rectangle with a 10-pixel
			// stroke over it; the stroke is restored in finally.
			original.paintBorder(c, g, x, y, width, height);
			Graphics2D g2d = (Graphics2D) g;
			Stroke originalStroke = g2d.getStroke();
			try {
				g2d.setStroke(basicStroke);
				g2d.setColor(transparentBlue);
				g2d.drawRect(x, y, width, height);
			} finally {
				g2d.setStroke(originalStroke);
			}
		}

		public Insets getBorderInsets(Component c) {
			// Uses the original border's insets so that outlining a component does not change its
			// layout.
			return original.getBorderInsets(c);
		}

		public boolean isBorderOpaque() {
			return original.isBorderOpaque();
		}
	}

	public static SimpleHelpLiquidLnfFrame getTestFrame(boolean debug) {
		final TestBorder border = new TestBorder();
		SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		if (debug) {
			// Registered on the toolkit, so it receives mouse events from every window.
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				Border lastBorder = null;
				JComponent lastComponent = null;

				public void eventDispatched(AWTEvent event) {
					if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_MOVED) {
						Object source = event.getSource();
						// Further moves inside the component that is already outlined are ignored,
						// so its saved border is not overwritten with the TestBorder itself.
						if (lastComponent != null && lastComponent.equals(source)) {
							return;
						}
						if (source instanceof JComponent) {
							JComponent c = (JComponent) source;
							if (lastComponent != null) {
								// Restores the previous component's saved border before outlining
								// the new one, because a single shared TestBorder wraps one
								// component at a time.
								lastComponent.setBorder(lastBorder);
								lastComponent.repaint();
							}
							lastComponent = c;
							lastBorder = c.getBorder();
							border.setBorder(lastBorder);
							c.setBorder(border);
							c.repaint();
						} else {
							System.out.println("Unknown source " + source);
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
		return frame;
	}

	public SimpleHelpLiquidLnfFrame() {
		initFrame();
	}

	public SimpleHelpLiquidLnfFrame(String title) {
		super(title);
		initFrame();
	}

	private void initFrame() {
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		System.out.println("[SimpleHelpLiquidLnfFrame] Active layout support is "
				+ Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"));
		// Lays out and repaints contents while the window is being resized.
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		checkTitleBarHeight(this);
	}

	/**
	 * Attempts to set the LNF safely.
	 */
	public static void setLnf() {
		try {
			if (!hasBeenSet) {
				System.out.println("[SimpleHelpLiquindLnfFrame] Setting LNF as it has not been set before.");
				hasBeenSet = true;
				System.out.println("[SimpleHelpLiquindLnfFrame] Setting System LNF");
				// The system look and feel is set first so that the chooser created next is built
				// under it.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				try {
					// Create the default OS file chooser while the system LNF is active.
					System.out.println(
							"[SimpleHelpLiquindLnfFrame] Creating default OS File Chooser");
					defaultOSFileChooser = new SafeJFileChooser();
					System.out.println("[SimpleHelpLiquindLnfFrame] Got default OS File Chooser");
				} catch (Throwable t) {
					System.out.println("Caught JFileChooser creation fail stacktrace "
							+ "(will not affect anything further):");
					t.printStackTrace();
				}

				System.out.println("[SimpleHelpLiquindLnfFrame] Setting Liquid LNF");
				Class<?> forName = null;
				try {
					// Probe only: if the class is missing, the system look and feel stays active
					// and failedToLoad stays false.
					forName = Class.forName("com.birosoft.liquid.LiquidLookAndFeel");
				} catch (ClassNotFoundException ex) {
					System.out.println("[SimpleHelpLiquidLnfFrame] Defaulting to standard LNF");
				}

				if (forName != null) {
					try {// Instantiate the custom LNF via reflection.
						Class<?> shClass = Class
								.forName("utils.swing.customlaf.SimpleHelpLiquidLnf");
						SimpleHelpLiquidLnf instance = (SimpleHelpLiquidLnf) shClass.newInstance();
						SafeLookAndFeel.setLookAndFeel(instance);
						System.out.println("[SimpleHelpLiquidLnfFrame] Set LnF succesfully.");
						// UIDefaults looks up the "ClassLoader" entry to load delegate classes
						// registered by name, such as the SH* classes. It is stored at both the
						// look-and-feel and developer levels.
						UIManager.getLookAndFeelDefaults().put("ClassLoader",
								SimpleHelpLiquidLnfFrame.class.getClassLoader());
						UIManager.getDefaults().put("ClassLoader",
								SimpleHelpLiquidLnfFrame.class.getClassLoader());
						// Update the file view icons.
						instance.postInitUpdateIcons();
						System.out.println(
								"[SimpleHelpLiquidLnfFrame] Setting the LnF UI ClassLoader done");
					} catch (Exception e) {
						e.printStackTrace();
						failedToLoad = true;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			failedToLoad = true;
		}
	}

	public static boolean failedToLoad() {
		// True only when setLnf ran its body and a step failed.
		if (failedToLoad && hasBeenSet) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean checkedWindowHeight = false;

	public static int EMPTY_WINDOW_DECORATIONS_HEIGHT = -1;

	public static void checkTitleBarHeight(JFrame frame) {
		if (!checkedWindowHeight) {
			checkedWindowHeight = true;
			// Packing a frame that is still empty leaves about the height of the decorations, with
			// a floor of 25. For example, a packed height of 22 is stored as 25, and the value is
			// -1 until the first frame is built.
			frame.pack();
			EMPTY_WINDOW_DECORATIONS_HEIGHT = Math.max(25, frame.getSize().height);
			System.out.println("[SimpleHelpLiquindLnfFrame] Toolbar height is "
					+ EMPTY_WINDOW_DECORATIONS_HEIGHT);
		}
	}
}
