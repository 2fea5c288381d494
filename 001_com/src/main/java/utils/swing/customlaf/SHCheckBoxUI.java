/*
 * A checkbox delegate that places itself and its icon into static fields of the Liquid checkbox
 * delegate by reflection. The constructor stores a new SHCheckBoxIcon in the static skinnedIcon
 * field. The first createUI call also builds one instance and stores it as Liquid's shared
 * delegate. Every call then returns what Liquid's own factory returns.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidCheckBoxUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SHCheckBoxUI extends LiquidCheckBoxUI
{
	private SHCheckBoxIcon skinned;

	public SHCheckBoxUI()
	{
		try
		{
			skinned = new SHCheckBoxIcon();
			Field field = LiquidCheckBoxUI.class.getDeclaredField("skinnedIcon");
			field.setAccessible(true);
			// A null target is passed because the field is static, so this icon replaces the icon
			// seen by every Liquid checkbox delegate.
			field.set(null, skinned);
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
	}
	
	@Override
	protected void paintFocus(Graphics g, Rectangle t, Dimension size)
	{
		//we dont want the focus to be painted
	}

	private static boolean first = true;
	
	/**
	 * Return our ui
	 */
	public static ComponentUI createUI(JComponent c)
	{
		// Only the first call performs the swap; later calls go straight to the Liquid factory.
		if(first)
		{
			first = false;
			
			try
			{
				Field field = LiquidCheckBoxUI.class.getDeclaredField("checkBoxUI");
				field.setAccessible(true);
				
				Field modifiersField = Field.class.getDeclaredField("modifiers");
				modifiersField.setAccessible(true);
				// Clearing the FINAL bit in the Field object's modifiers lets the following set
				// write the static final field.
				modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
				field.set(null, new SHCheckBoxUI());
			}
			catch( Throwable t )
			{
				t.printStackTrace();
			}
		}
		
		return LiquidCheckBoxUI.createUI(c);
	}
}
