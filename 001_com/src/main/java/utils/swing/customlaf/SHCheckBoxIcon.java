/*
 * A checkbox icon that reads the superclass's private state model by reflection and draws the
 * frame for the button's current state from its skin. It uses a double-resolution image on Retina
 * displays.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidCheckBoxIcon;
import com.birosoft.liquid.skin.SkinToggleButtonIndexModel;

import java.awt.Component;
import java.awt.Graphics;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;

import utils.ostools.OS;

public class SHCheckBoxIcon extends LiquidCheckBoxIcon
{
	SkinToggleButtonIndexModel indexModel;
	
	public SHCheckBoxIcon()
	{
		try
		{
			// If this lookup fails, indexModel stays null, and every paintIcon call throws a
			// NullPointerException that is caught and printed, so nothing is drawn.
			Field f = LiquidCheckBoxIcon.class.getDeclaredField("indexModel");
			f.setAccessible(true);
			indexModel = (SkinToggleButtonIndexModel) f.get(this);
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		
		// The skin is set only if the superclass left it null.
		if( skin == null )
		{
			if( OS.isOSXRetina() )
			{
				skin = new SHSkinSizeAdjusted("images/checkboxhdpi.png", 8, 0);
			}
			else
			{
				skin = new SHSkin("images/checkbox.png", 8, 0);
			}
		}
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		try
		{
			AbstractButton button = (AbstractButton) c;
			indexModel.setButton(button);
			int index = indexModel.getIndexForState();
			if( OS.isOSXRetina() )
			{
				// The double-resolution image holds twice as many frames, so state index 3, for
				// example, maps to frame 6.
				index = index*2;
			}
			// The skin is fetched through getSkin(), so a subclass that overrides it draws its own
			// image with this same index logic.
			getSkin().draw(g, index, x, y, getSkin().getHsize(), getSkin().getVsize());
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
	}
}
