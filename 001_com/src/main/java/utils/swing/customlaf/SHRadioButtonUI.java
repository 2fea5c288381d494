package utils.swing.customlaf;

import com.birosoft.liquid.LiquidRadioButtonUI;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * UI delegate for radio buttons.
 */
public class SHRadioButtonUI extends BasicRadioButtonUI
{
   /**
    * One delegate serves every radio button, so it must not keep per-component state.
    */
   private static final SHRadioButtonUI staticButtonUI = new SHRadioButtonUI();
   private static SHRadioButtonIcon skinnedIcon;

   /**
    * Return the UI delegate shared by all radio buttons.
    */
   public static ComponentUI createUI(JComponent c)
   {
	  //Liquid's delegate is created but not used
	  LiquidRadioButtonUI.createUI(c);
	  return staticButtonUI;
   }
   
   /**
    * The icon is created lazily and shared by all radio buttons.
    */
   protected SHRadioButtonIcon getSkinnedIcon()
   {
       if (skinnedIcon == null)
           skinnedIcon = new SHRadioButtonIcon();
       return skinnedIcon;
   }

   @Override
   public void installUI (JComponent c)
   {
      super.installUI (c);
      // This must follow super.installUI, which sets icon from the look-and-feel defaults and
      // would otherwise overwrite this one.
      icon = getSkinnedIcon(); // Substitute our own icon
   }
}
