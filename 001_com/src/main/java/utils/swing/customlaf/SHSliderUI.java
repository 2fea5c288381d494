package utils.swing.customlaf;

import com.birosoft.liquid.LiquidSliderUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import utils.ostools.OS;

/** This class modifies the settings for the Liquid SliderUI */
public class SHSliderUI extends LiquidSliderUI
{
  /**
   * This runs once at class load, before any createUI call. It replaces Liquid's private static
   * slider skins, so every slider is affected. On Retina the thumb uses the hdpi image wrapped in
   * SHSkin.
   */
  static
  {
    boolean isRetina = OS.isOSXRetina();

    Skin horizSlider;
    Skin horizThumb;
    if (isRetina)
    {
      horizSlider = new SHSkin("images/sliderhorizbackground.png", 1, 6, 0, 6, 0);
      horizThumb = new SHSkin("images/sliderhorizhdpi.png", 4, 0);
    }
    else
    {
      horizSlider = new Skin("images/sliderhorizbackground.png", 1, 6, 0, 6, 0);
      horizThumb = new Skin("images/sliderhoriz.png", 4, 0);
    }

    setStaticField("skinHorizSlider", horizSlider);
    setStaticField("skinThumbHoriz", horizThumb);
  }

  /** By overwriting it the rectangle around the JSlider thumb is not drawn anymore */
  @Override
  public void paintFocus(Graphics g)
  {
    // empty
  }

  /** Sets the static field from the superclass */
  private static void setStaticField(String name, Object value)
  {
    try
    {
      Field f = LiquidSliderUI.class.getDeclaredField(name);
      f.setAccessible(true); // required to be able to set a private field
      // The target is null because the field is static.
      f.set(null, value);
    }
    catch (Throwable t)
    {
      // Failures are only printed. The field then keeps the skin Liquid assigned, and class
      // loading continues.
      t.printStackTrace();
    }
  }

  public static ComponentUI createUI(JComponent c)
  {
    return new SHSliderUI();
  }
}
