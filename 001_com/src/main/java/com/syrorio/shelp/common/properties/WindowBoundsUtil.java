package com.syrorio.shelp.common.properties;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * A helper class for working out what bounds to use for the main window.
 *
 */
public class WindowBoundsUtil {
	
	/**
	 * This class contains the options for desired main window size.
	 *
	 */
	public static class DesiredWindowBounds {
		
		/**
		 * Maximize the window
		 */
		private boolean isMaximized = false;
		
		/**
		 * Use these bounds
		 */
		private Rectangle targetBounds = null;
		
		/**
		 * Use this width and height
		 */
		private Dimension targetSize = null;
		
		/**
		 * Returns true if both both objects are null or both equal each other.
		 * @param o1
		 * @param o2
		 * @return
		 */
		private boolean safeEquals(Object o1, Object o2) {
			if (o1 == null && o2 == null) {
				return true;
			} if (o1 != null && o2 != null) {
				return o1.equals(o2);
			} else
				return false;
		}
		
		/**
		 * Returns true if the specified object has the same bounds as the reference object.
		 * Object may be null.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DesiredWindowBounds)) {
				return false;
			} else {
				DesiredWindowBounds bounds = (DesiredWindowBounds) o;
				
				if (bounds.isMaximized != this.isMaximized)
					return false;
				
				if (safeEquals(bounds.targetBounds, targetBounds) == false)
					return false;
				
				if (safeEquals(bounds.targetSize, targetSize) == false)
					return false;
				
				return true;
			}
		}
		
		@Override
		public String toString() {
			if (isMaximized) {
				return "DesiredWindowBounds (1): Maximized";
			} else if (targetBounds != null) {
				return "DesiredWindowBounds (2): " + targetBounds;
			} else {
				return "DesiredWindowBounds (3): " + targetSize;
			}
		}
		
		/**
		 * This is used to apply the bounds settings to the window
		 * @param frame
		 */
		public void applyToWindow(JFrame frame) {
			// Checked in order: maximized wins over bounds, and bounds wins over size.
			if (isMaximized) {
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			} else if (targetBounds != null) {
				frame.setBounds(targetBounds);
			} else {
				if (targetSize != null)
					frame.setSize(targetSize);
				// With no size set, the frame keeps its current size and is centred on screen.
				frame.setLocationRelativeTo(null);
			}
		}
		
		/**
		 * Returns a string form that fromStringRepresentation can read back
		 * @return
		 */
		public String getStringRepresentation() {
			if (isMaximized) {
				// -1 marks an unset position or size. A size-only value looks like
				// "-1,-1,800,600".
				return "-1,-1,-1,-1";
			} else if (targetBounds != null) {
				return targetBounds.x + "," + targetBounds.y + "," + targetBounds.width + "," + targetBounds.height;
			} else if (targetSize != null) {
				return "-1,-1," + targetSize.width + "," + targetSize.height;
			} else
				return null;
		}
		
		/**
		 * Restore an object from a string representation
		 * @param rep can be null
		 * @return
		 */
		public static DesiredWindowBounds fromStringRepresentation(String rep) {
			if (rep == null)
				return null;
			
			DesiredWindowBounds ret = new DesiredWindowBounds();
			
			String bounds[] = rep.split("\\,");
			// Throws on fewer than four parts or on non-integer parts; unlike
			// getPreviousWindowSize, it does not return null.
			Rectangle size = new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
						
			if (size.x == -1 && size.y == -1 && size.width == -1 && size.height == -1) {
				ret.isMaximized = true;
			} else if (size.x == -1 && size.y == -1) {
				ret.targetSize = new Dimension(size.width, size.height);
			} else {
				ret.targetBounds = size;
			}
			
			return ret;
		}
	}
	
	/**
	 * This method is used to work out from the saved settings what the desired window bounds should be. It
	 * returns null if no valid window size option is set.
	 * @return
	 */
	public static DesiredWindowBounds getDesiredWindowBounds() {
		
		String windowSizeOption = TechProperties.INSTANCE.getProp(TechProperties.PROP_WINDOW_SIZE);
		int option = 0;
		System.out.println("[WindowBoundsUtil] Window size option is " + windowSizeOption);
		try {
			// A missing option makes parseInt throw on null, so a missing option and a non-numeric
			// one both lead to null.
			option = Integer.parseInt(windowSizeOption);
		} catch (Throwable t) {
			windowSizeOption = null;
		}
	
		if (windowSizeOption != null) {
			DesiredWindowBounds bounds = new DesiredWindowBounds();
			// An integer outside 0 to 6 returns an object with nothing set, which applyToWindow
			// centres at the current size.
			switch (option) {
			case 0:
				bounds.isMaximized = true;
				break;
			case 1:
				bounds.targetSize = WindowBoundsUtil.getWindowSizeAsPercentageOfScreen(0.8);
				break;
			case 2:
				bounds.targetSize = WindowBoundsUtil.getWindowSizeAsPercentageOfScreen(0.7);
				break;
			case 3: bounds.targetSize = WindowBoundsUtil.getWindowSizeAsPercentageOfScreen(0.6);
				break;
			case 4:
				bounds.targetSize = WindowBoundsUtil.getWindowSizeAsPercentageOfScreen(0.5);
				break;
			case 5:
				// last size width height
				Rectangle previousSize = SessionProperties.getPreviousWindowSize(SessionProperties.INSTANCE.getMyProperties());
				System.out.println("[WindowBoundsUtil] Previous size is " + previousSize);
				if (previousSize != null) {
					bounds.targetSize = new Dimension(previousSize.width, previousSize.height);
				}
				break;
			case 6: // full last size
				// Option 6 restores the position as well as the size.
				previousSize = SessionProperties.getPreviousWindowSize(SessionProperties.INSTANCE.getMyProperties());
				System.out.println("[WindowBoundsUtil] Previous size is " + previousSize);
				if (previousSize != null) {
					bounds.targetBounds = previousSize;
				}
				break;
			}
			return bounds;
		} else
			return null;
	}
	
	/**
	 * A 0.8 percentage would return a dimension that is 80% of the screen's width and height
	 * @param percentage
	 * @return
	 */
	private static Dimension getWindowSizeAsPercentageOfScreen(double percentage) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Only the default screen device is used, whichever monitor the window ends up on.
		Rectangle screenBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		Dimension screenSize = screenBounds.getSize();
		// getSize returns a new Dimension on each call, so orig keeps the unscaled size for the
		// log.
		Dimension orig = screenBounds.getSize(); 
		// The cast truncates, so a 1920x1080 screen at 0.8 gives 1536x864.
		screenSize.width = (int) (screenSize.width * percentage);
		screenSize.height = (int) (screenSize.height * percentage);
		
		System.out.println("[GUI] " + percentage + " % of " + orig + " is " + screenSize);
		
		return screenSize;
	}
}
