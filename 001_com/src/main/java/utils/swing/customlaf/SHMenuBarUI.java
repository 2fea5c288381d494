package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

/**
 * Menu bar UI that paints no background.
 * 
 */
public class SHMenuBarUI extends BasicMenuBarUI
{
   static Skin skin;

   /**
    * Return our ui
    */
   public static ComponentUI createUI(JComponent c) 
   {
       return new SHMenuBarUI();
   }
   
   /**
    * Painting nothing leaves the bar transparent, so whatever is behind it shows through.
    */
   @Override
   public void paint(Graphics g, JComponent c)
   {
   }
}
