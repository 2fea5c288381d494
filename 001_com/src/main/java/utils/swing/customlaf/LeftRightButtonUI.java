/*
 * Paints a button's label as two strings, one at the left of the text area and one right-aligned
 * near the button's right edge, both read from the component through LeftRightButtonInterface.
 * createUI gives each component its own instance, and paintText draws these strings while ignoring
 * its text argument. When the model is disabled each string is drawn twice, first in a brighter
 * and then in a darker shade of the background shifted one pixel up and left, giving an embossed
 * look.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

import utils.swing.components.LeftRightButtonInterface;

/**
 * Custom Look-And-Feel for the ButtonUI designed for <code>LeftRightButton</code>.
 *
 */
public class LeftRightButtonUI extends SHButtonUI {
  
  /**
   * Override the standard method for creating a new UI to create our specific derivative version.
   */
  public static ComponentUI createUI(JComponent c) {
    return new LeftRightButtonUI();
  }

  /**
   * Render a string in the specified graphics context, at the indicated location.
   */
  public static void drawString (JComponent c, Graphics g, String text, int x, int y) {
    // Null or empty strings are skipped; on a Graphics2D the antialiasing hint is set on the
    // context itself, so it stays in effect for later drawing with it.
    if (text == null || text.length() <= 0)
      return;
    if (g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.drawString(text, x, y);
    } else g.drawString(text, x, y);
  }

  
  /**
   * Render both the left and right text associated with this object.
   */
  protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
    // The component must implement LeftRightButtonInterface and be an AbstractButton, otherwise
    // these casts throw ClassCastException.
    String leftText = ((LeftRightButtonInterface)c).getLeftText();
    String rightText = ((LeftRightButtonInterface)c).getRightText();
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    FontMetrics fm = c.getFontMetrics(g.getFont());
    b.getDisplayedMnemonicIndex();

    /* Draw the Text */
    if(model.isEnabled()) {
      /*** paint the text normally */
      g.setColor(b.getForeground());
      if (leftText != null)
        drawString(c, g, leftText, textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
      // A null right colour leaves the foreground colour in place for the right text.
      Color rightColor = ((LeftRightButtonInterface)c).getRightColour();
      if (rightColor != null)
        g.setColor(rightColor);
      // The right text's x is the width minus the shift, minus the string width, minus 10: for a
      // width of 200, a shift of 0 and a 40-pixel string, x is 150, so the text ends 10 pixels
      // from the right edge.
      if (rightText != null)
        drawString(c, g, rightText, c.getWidth() - getTextShiftOffset() - 
            SwingUtilities.computeStringWidth(fm, rightText) - 10,
            textRect.y + fm.getAscent() + getTextShiftOffset());
    } else {
      /*** paint the text disabled ***/
      g.setColor(b.getBackground().brighter());
      if (leftText != null)
        drawString(c, g, leftText, textRect.x, textRect.y + fm.getAscent());
      if (rightText != null)
        drawString(c, g, rightText, c.getWidth() - getTextShiftOffset() - 
            SwingUtilities.computeStringWidth(fm, rightText) - 10,
            textRect.y + fm.getAscent() + getTextShiftOffset());
      g.setColor(b.getBackground().darker());
      if (leftText != null)
        drawString(c, g, leftText, textRect.x - 1, textRect.y + fm.getAscent() - 1);
      if (rightText != null)
        drawString(c, g, rightText, c.getWidth() - getTextShiftOffset() - 
            SwingUtilities.computeStringWidth(fm, rightText) - 10 - 1,
            textRect.y + fm.getAscent() + getTextShiftOffset() - 1);
    }
  }

}
