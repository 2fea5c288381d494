/*
 * Builds a panel with an icon above a centred, wrapping caption: the icon label sits in the north
 * of a BorderLayout and the caption fills the centre.
 */
package com.syrorio.shelp.tech.utils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;

/** 
 * This is a panel consisting of an icon with text underneath.  
 */
public class IconAndText extends ColorPropagatingPanel{

  /**
   * Default icon padding of 10 pixels above and below and none at the sides.
   */
  static final Border iconBorder = BorderFactory.createEmptyBorder(10, 0, 10, 0);

  private JLabel iconLabel;
  private JLabel label;

  public IconAndText(ImageIcon icon, String text){
    this(icon,text,iconBorder);
  }
  
  public IconAndText(ImageIcon icon, String text, Border iconBorder){
    setLayout(new BorderLayout());
    iconLabel = new JLabel(icon);
    iconLabel.setBorder(iconBorder);
    add(iconLabel,BorderLayout.NORTH);
    
    // The text goes inside an HTML centred div, so any markup in it is rendered rather than shown
    // literally.
    label = new JWrapLabel("<html><div style='text-align: center;'>"+text+"</div></html>");
    label.setVerticalAlignment(SwingConstants.TOP);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(SHStyle.mediumFont);
    label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    add(label,BorderLayout.CENTER);
  }


  public void setImage(ImageIcon icon) {
    iconLabel.setIcon(icon);
  }
  
  public void setText(String text) {
    // Wraps the new text in the same HTML div as the constructor so the centring is kept.
    label.setText("<html><div style='text-align: center;'>"+text+"</div></html>");
  }

}
