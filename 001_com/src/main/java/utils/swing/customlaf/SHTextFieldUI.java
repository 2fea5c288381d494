package utils.swing.customlaf;

import com.birosoft.liquid.LiquidTextFieldUI;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import utils.swing.SwingUtil;

/** 
 * Initial for new Preferred size of SearchTextField. Currently not working
 * correct in Liquid-Laf.
 */
public class SHTextFieldUI extends LiquidTextFieldUI
{
  public static ComponentUI createUI(JComponent c)
  {
    return new SHTextFieldUI();
  }

  /** Calls super class */
  @Override
  public void installUI(JComponent component)
  {
    super.installUI(component);
  }

  @Override
  public Dimension getPreferredSize(JComponent c)
  {
    Dimension d = super.getPreferredSize(c);

    // Liquid's PrefferedSize is sometimes smaller than normal textfields.. wtf
    int temp = Math.max(d.height, SwingUtil.JTEXTFIELD_REF.getPreferredSize().height);
    d.height = temp;

    return d;
  }

  @Override
  public Dimension getMinimumSize(JComponent c)
  {
    // This starts from the preferred size, not super.getMinimumSize, so the minimum width equals
    // Liquid's preferred width. Layouts will not shrink the field below that.
    Dimension d = super.getPreferredSize(c);

    // The MinimumSize is also sometimes on Liquid too small
    int temp = Math.max(d.height, SwingUtil.JTEXTFIELD_REF.getPreferredSize().height);
    d.height = temp;

    return d;
  }
}
