/*
 * A radio button icon that reuses SHCheckBoxIcon's painting but overrides getSkin to supply a
 * radio button image. The skin is built on the first call and kept in a static field shared by
 * every instance, using a double-resolution image on Retina displays.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

import javax.swing.JRadioButton;

import utils.ostools.OS;

public class SHRadioButtonIcon extends SHCheckBoxIcon
{
	/**
	 * This field hides the inherited skin field, so the skin the superclass constructor sets is
	 * not the one painted.
	 */
	static Skin skin;

	public Skin getSkin()
	{
		if (skin == null)
		{
			if( OS.isOSXRetina() )
			{
				skin = new SHSkinSizeAdjusted("images/radiobuttonhdpi.png", 8, 0);
			}
			else
			{
				skin = new Skin("images/radiobutton.png", 8, 0);
			}
		}
		return skin;
	}
	
	public static void main(String args[])
	{
		// Shows one radio button in a test frame for viewing the icon.
		SimpleHelpLiquidLnfFrame testFrame = SimpleHelpLiquidLnfFrame.getTestFrame();
		JRadioButton b = new JRadioButton("Test");
		testFrame.getContentPane().add(b);
		testFrame.setVisible(true);
	}
}
