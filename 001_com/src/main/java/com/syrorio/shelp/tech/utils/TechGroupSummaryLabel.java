/*
 * Renders a row of rounded tags inside one JPanel, group names first with a group icon and then
 * technician names with a user icon. setPickedTechsAndGroups stores the names, picks FlowLayout
 * for one line or WrapLayout otherwise, and rebuilds the tags through initUI. Each tag sizes
 * itself on its first paint, once a Graphics exists, and draws its shape, icon and text on later
 * paints.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.WrapLayout;

/** 
 * Shows the picked groups and technicians as rounded labels with icons.
 */

public class TechGroupSummaryLabel {
  
  private JPanel rootComponent = new JPanel();
  
  private String[] groupNames;
  private String[] techNames;

  /**
   * Set in the constructor, it decides the layout used on every setPickedTechsAndGroups call.
   */
  private boolean oneLine;
  
  public TechGroupSummaryLabel(boolean oneLine){
    this.oneLine = oneLine;
  }
  
  public void setPickedNotifyAll(){
    // Replaces the groups with a single translated all-technicians entry while keeping whatever
    // technician names were last set.
    String[] groupNames = new String[]{Language.get("ALL_TECHNICIANS")};
    setPickedTechsAndGroups(groupNames,techNames);
  }
  
  public void setPickedTechsAndGroups(String[] groupNames, String[] techNames){
    this.groupNames = groupNames;
    this.techNames = techNames;
    if(oneLine){
      rootComponent.setLayout(new FlowLayout(FlowLayout.LEFT));
    }else{
      rootComponent.setLayout(new WrapLayout(FlowLayout.LEFT));
    }
    
    initUI();
  }
  
  public void initUI(){
    // The tags are thrown away and rebuilt on every call, and null or empty arrays add no tags.
    // Each tag copies the root background when it is created, so a later setBackground only
    // reaches tags built by the next initUI.
    rootComponent.removeAll();
    if(groupNames!=null && groupNames.length>0){
      for(String group : groupNames){
        SummaryBlobLabel label = new SummaryBlobLabel(group,ImageLoader.getImageIcon("images/16/people/group.png"));
        label.setBackground(rootComponent.getBackground());
        rootComponent.add(label);
      }
    }
    
    if(techNames!=null && techNames.length>0){
      for(String tech : techNames){
        SummaryBlobLabel label = new SummaryBlobLabel(tech,ImageLoader.getImageIcon("images/16/people/user.png"));
        label.setBackground(rootComponent.getBackground());
        rootComponent.add(label);
      }
    }
    
    rootComponent.revalidate();
    rootComponent.repaint();
  }

  
  private static class SummaryBlobLabel extends JPanel{
    
    private Icon icon;
    private String text;
    
    private int bufferx = 3;
    private int buffery = 3;
    /**
     * Stays true until the first paint, which measures the text instead of drawing it.
     */
    private boolean first = true;
    
    public SummaryBlobLabel(String text, Icon icon){
      this.text = text;
      this.icon = icon;
    }
    
    private void setPanelSize(Graphics2D g2d){
      setPanelSize(g2d.getFont(),g2d.getFontRenderContext(),g2d.getFontMetrics());
    }
    
    /**
     * For example, a text width of 40.2 and a font height of 15 with a 16x16 icon give a width of
     * 2*3+41=47, plus 3+16 for 66 in all, and a height of max(15+6, 16+6)=22. The same size is set
     * as the size, preferred, minimum and maximum, so layouts cannot stretch the tag.
     */
    private void setPanelSize(Font font, FontRenderContext frc, FontMetrics fm){
      Rectangle2D textBounds = font.getStringBounds(text,frc);
      int fontHeight   = fm.getHeight();
      // Add a buffer
      fontHeight += 2*buffery;
      int width = (int) (2*bufferx+  Math.ceil(textBounds.getWidth()));
      if(icon != null){
        width+=bufferx+icon.getIconWidth();
        fontHeight = Math.max(fontHeight, icon.getIconHeight()+2*buffery);
      }
      Dimension d = new Dimension(width, fontHeight);
      setSize(d);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
    }
    
    @Override
    public void paintComponent(Graphics g){
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      // Font metrics need the paint Graphics, so the first paint only sizes the tag and asks for a
      // new layout. The tag itself appears on the following paint.
      if(first){
        first = false;
        setPanelSize(g2d);
        // Size is only known once a graphics context exists, so lay out again
        revalidate();
        return;
        
      }
      
      super.paintComponent(g);
      int lineWidth = 1;
      g2d.setColor(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE);
      // The shape is inset by the one-pixel line width so the rounded outline stays inside the
      // bounds.
      g2d.fillRoundRect(lineWidth, lineWidth, getWidth()-2*lineWidth, getHeight()-2*lineWidth, 4, 4);
      g2d.setColor(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER);
      g2d.drawRoundRect(lineWidth, lineWidth, getWidth()-2*lineWidth, getHeight()-2*lineWidth, 4, 4);
      int x = bufferx;
      if(icon != null){
        // The icon is centred vertically. The text starts after it with another bufferx gap, with
        // its baseline at buffery plus the font ascent.
        icon.paintIcon(this, g2d, bufferx, getHeight()/2-icon.getIconHeight()/2);
        x+= icon.getIconWidth()+bufferx;
      }
      g2d.setColor(Color.BLACK);
      g2d.drawString(text, x, buffery+g.getFontMetrics().getAscent());
      
    }
    
    
  }
  
  public static void main(String[] args) throws Exception {
    Language.loadTranslations();
    final SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();
    
   
    JPanel test = new JPanel(new BorderLayout());
    test.setBackground(Color.white);
    
    TechGroupSummaryLabel techGroupSummaryLabel = new TechGroupSummaryLabel(true);
    techGroupSummaryLabel.setPickedTechsAndGroups(new String[]{"Group One","Administrators","Winners"},
        new String[]{"Tech","Alex","Jordan","Test Tech"});
    test.add(techGroupSummaryLabel.rootComponent,BorderLayout.NORTH);
    
    frame.getContentPane().add(test);
    frame.setVisible(true);
  }

  public Component getRootComponent() {
    return rootComponent;
  }

  public void setEnabled(boolean enabled) {
    rootComponent.setEnabled(enabled);
  }

  public void setVisible(boolean b) {
    rootComponent.setVisible(b);
  }

  public void setBackground(Color innerBorderColor) {
    rootComponent.setBackground(innerBorderColor);
  }
}
