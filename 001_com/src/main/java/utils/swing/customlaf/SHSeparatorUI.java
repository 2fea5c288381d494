/*
 * Draws horizontal separators whose parent is not a JComponent as a gray line with a white line
 * below it, and leaves every other separator to the Liquid painting.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidSeparatorUI;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;

public class SHSeparatorUI extends LiquidSeparatorUI
{
  public static ComponentUI createUI(JComponent c)
  {
    return new SHSeparatorUI();
  }

  public void paint(Graphics g, JComponent c)
  {
    if (((JSeparator) c).getOrientation() != JSeparator.VERTICAL && !(c.getParent() instanceof JComponent))
    {
      // Integer halving picks the middle row: a height of 5 gives y = 2, so the gray line sits on
      // row 2 and the white line on row 3.
      int y = c.getHeight() / 2;

      g.setColor(new Color(189, 188, 188));
      g.drawLine(0, y, c.getWidth(), y);

      g.setColor(new Color(255, 255, 255));
      g.drawLine(0, y + 1, c.getWidth(), y + 1);
    }
    else
      super.paint(g, c); // Paint vertical ones and those inside components like usual
  }
}
