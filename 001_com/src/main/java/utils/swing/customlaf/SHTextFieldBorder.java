package utils.swing.customlaf;

import com.birosoft.liquid.borders.LiquidTextFieldBorder;
import com.birosoft.liquid.skin.Skin;

import java.awt.Component;
import java.awt.Insets;

/** 
 * Textfieldborder with transparent skin and new getSkin-Method which can be overridden to get different skins.
 */
public class SHTextFieldBorder extends LiquidTextFieldBorder
{
  /**
   * The skin is created on the first getSkin call and reused afterwards.
   */
  private Skin skin = null;

  private Insets insets;

  public SHTextFieldBorder(Insets insets)
  {
    this.insets = insets;
  }

  public SHTextFieldBorder()
  {
  }

  @Override
  public Insets getBorderInsets(Component c)
  {
    // Only the no-argument constructor leaves insets null and falls back to Liquid's insets.
    // Otherwise the same Insets object goes to every caller, so mutating it affects all later
    // layouts.
    if (insets == null)
      return super.getBorderInsets(c);
    else
      return insets;
  }

  /** 
   * Using a transparent skin here, because unsolicited hard-coded mouse-over-effects with a skin.getSize()==2 skin appears.
   * Look at Skin.draw for more info.
   */
  public Skin getSkin()
  {
    if (skin == null)
      skin = new SHSkin("images/textbox.png", 2, 3);

    return skin;
  }
}
