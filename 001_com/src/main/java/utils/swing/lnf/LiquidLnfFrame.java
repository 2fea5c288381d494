/*
 * A JFrame whose class initialisation installs the Liquid look and feel before the first frame is
 * built; failures are only printed.
 */
package utils.swing.lnf;

import javax.swing.JFrame;

import utils.swing.SafeLookAndFeel;

public class LiquidLnfFrame extends JFrame {
	
	static {
		try {
			SafeLookAndFeel.setLookAndFeel(new AppletLiquidLnf());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public LiquidLnfFrame() {
		super();
	}
	public LiquidLnfFrame(String title) {
		super(title);
	}
}
