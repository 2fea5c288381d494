/*
 * Toggles a single JLabel between a saving state (animated arrow icon, text with an ellipsis) and
 * a saved state (tick icon), then hides it again. The label starts hidden at a fixed width taken
 * from the wider of the two translated words. Callers add getRootComponent to their layout and
 * call saving() and then saved().
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.io.IOException;

import javax.swing.JLabel;

import utils.progtools.SingleThreadNotifier;
import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.images.ImageLoader;

/** 
 * Shows a saving/saved activity label. 
 */
public class SavingLabel {

  private ArrowAnimatedIcon icon = new ArrowAnimatedIcon();
  private JLabel rootComponent = new JLabel(ImageLoader.getImageIcon("images/16/general/tick.png"));
  
  private static final int SHOW_SAVED_TIME = 3000;
  
  /**
   * Computed once when the class is initialised, so translations must already be loaded by then,
   * as main does before the first construction. The widths are measured on plain labels without
   * the icon or the ellipsis.
   */
  private static int maxWidth = -1;
  static{
    JLabel test = new JLabel(Language.get("SAVING"));
    maxWidth = test.getPreferredSize().width;
    test = new JLabel(Language.get("SAVED"));
    maxWidth = Math.max(test.getPreferredSize().width, maxWidth);
  }
  
  public SavingLabel(){
    rootComponent.setVisible(false);
    SwingUtil.setWidth(rootComponent, maxWidth);
  }
  
  public int getMaxWidth(){
    return maxWidth;
  }
  
  public JLabel getRootComponent(){
    return rootComponent;
  }
  
  public void saving(){
    rootComponent.setIcon(icon);
    rootComponent.setText(Language.get("SAVING")+"...");
    rootComponent.setVisible(true);
    rootComponent.repaint();
  }
  
  public void saved(){
    rootComponent.setIcon(ImageLoader.getImageIcon("images/16/general/tick.png"));
    rootComponent.setText(Language.get("SAVED"));
    rootComponent.setVisible(true);
    rootComponent.repaint();
    // The label is hidden by HIDERUNNER, which is handed to SingleThreadNotifier together with
    // SHOW_SAVED_TIME instead of being run here.
    SingleThreadNotifier.runMe(HIDERUNNER,SHOW_SAVED_TIME,false);
  }
  
  private final Runnable HIDERUNNER = new Runnable(){  public void run() { 
    rootComponent.setVisible(false);
    rootComponent.repaint();
  }};

  
  public static void main(String[] args) throws InterruptedException, IOException{
    Language.loadTranslations();
    SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
    
    SavingLabel label = new SavingLabel();
    
    System.out.println(label.getMaxWidth());
    System.out.println(label.getRootComponent().getPreferredSize().width);
    
    frame.getContentPane().add(label.getRootComponent());
    frame.setVisible(true);
    
    Thread.sleep(1000);
    label.saving();
    
    System.out.println(label.getRootComponent().getPreferredSize().width);
    Thread.sleep(1000);
    
    label.saved();
    System.out.println(label.getRootComponent().getPreferredSize().width);
  }
  
  
}
