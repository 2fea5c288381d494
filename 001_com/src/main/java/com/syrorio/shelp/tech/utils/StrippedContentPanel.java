/*
 * Stacks sections vertically in a shared GbPanel, putting each one at the row equal to the panel's
 * current component count, so the order of calls is the display order. Sections are TitledSection
 * panels, with an optional title row and an optional expand button that notifies a listener, or
 * ExpandableTitledSection panels that fold their content when the title is clicked. Once the
 * sections are added, setBackgroundColours walks the panel and gives visible sections alternating
 * backgrounds and separator lines, starting dark or light according to the constructor flag.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/** 
 * container which allows the addition of components with headers and alternative background colours without borders. 
 */
public class StrippedContentPanel{

  private GbPanel parentPanel;
  /**
   * When true, the first styled section gets BACKGROUND_COLOR, otherwise BACKGROUND_COLOR_LIGHTER.
   * It defaults to true.
   */
  private boolean startDark;
  
  public StrippedContentPanel(GbPanel parentPanel){
    this(parentPanel,true);
  }
  
  public StrippedContentPanel(GbPanel parentPanel, boolean startDark){
    this.startDark = startDark;
    this.parentPanel = parentPanel;
  }
  
  /** 
     * Notified when the expand button of a titled section is pressed. 
     */
    public static interface StrippedContentPanelListener{
      public void sectionExpanded();
    }


  /**
   * Appends an empty panel with a vertical weight of 1000, where sections use 0, so it takes up
   * the spare height and keeps the sections packed at the top.
   */
  public JPanel addVerticalFiller(){
    JPanel panel  = new JPanel();
    parentPanel.add(panel, 0, parentPanel.getComponentCount(), 1, 1, 10, 1000, GridBagConstraints.NORTH,  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    return panel;
  }

  public JPanel addContent(JComponent jc, String title){
    return addContent(  jc,  title,   true);
  }

  /**
   * With allowChangeBackground false, setBackgroundColours leaves this section's border and colour
   * alone and does not count it for the alternation.
   */
  public JPanel addContent(JComponent jc, String title,  boolean allowChangeBackground){
    TitledSection tmp = new TitledSection(jc,title,null,null,allowChangeBackground);
    parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0,  GridBagConstraints.NORTH,  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    return tmp;
  }

  /**
   * Returns the TitledSection itself so callers can reach setButtonHeight. The expand button
   * appears only when both the title and the listener are non-null.
   */
  public TitledSection addContent(JComponent jc, String title,   StrippedContentPanelListener listener,String tooltip){
    TitledSection tmp = new TitledSection(jc,title,listener,tooltip,true);
    parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0,  GridBagConstraints.NORTH,  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    return tmp;
  }
  
  public JPanel addExpandableContent(JComponent jc, String title) {
    ExpandableTitledSection tmp = new ExpandableTitledSection(jc,title);
    parentPanel.add(tmp, 0, parentPanel.getComponentCount(), 1, 1, 10, 0,  GridBagConstraints.NORTH,  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    return tmp;
  }

  public static JPanel createTitledSection(JComponent main, String title){
    return new TitledSection(main,title,null,null,true);
  } 
  
  /** Creates a core section panel which contains a title and a main component. */
  public static class TitledSection extends JPanel implements ActionListener{

    public JComponent main;
    public JLabel titleLabel;
    private StrippedContentPanelListener listener;
    private JButton titleButton;
    private boolean allowChangeBackground;

    public TitledSection(JComponent main, String title,
        StrippedContentPanelListener listener,
        String tooltip, boolean allowChangeBackground) {
      super(new BorderLayout());
      this.allowChangeBackground = allowChangeBackground;
      this.main = main;
      this.listener = listener;
      add(main, BorderLayout.CENTER);

      // Without a title there is no header row and titleLabel stays null, which toString checks
      // for.
      if(title!=null){
        GbPanel topPanel = new GbPanel();
        titleLabel = new JLabel();
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 5, 0));
        titleLabel.setFont(SHStyle.largeFont);
        titleLabel.setText(title);
        topPanel.add(titleLabel, 0,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        add(topPanel,BorderLayout.NORTH);

        // The button only exists when a listener was given, so actionPerformed can use both
        // without null checks.
        if(listener!=null){
          titleButton = new JButton(ImageLoader.getImageIcon("images/16/general/expand.png"));
          titleButton.setToolTipText(tooltip);
          titleButton.addActionListener(this);
          topPanel.add(titleButton, 1,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        }
      }
    }

    public void setButtonHeight(int height){
      if(titleButton!=null){
        SwingUtil.setHeight(titleButton,height);
      }
    }

    @Override
    public String toString(){
      if(titleLabel!=null){
        return titleLabel.getText();
      }
      return super.toString();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Hides the button after one press, which makes expansion a one-time event for this section.
      titleButton.setVisible(false);
      listener.sectionExpanded();
    }
  }

  /**
   * This is a non-static inner class, so it is created through an enclosing StrippedContentPanel,
   * as addExpandableContent does. It needs a non-null title because the constructor sets an icon
   * on titleLabel.
   */
  class ExpandableTitledSection extends TitledSection implements MouseListener{

    public ExpandableTitledSection(JComponent main, String title) {
      super(main, title, null, null,true);
      titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
      
      titleLabel.addMouseListener(this);
      
      main.setVisible(false);
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // Each mouse release on the title toggles the content and swaps the arrow, pointing down
      // while the content is shown and right while it is hidden.
      boolean visible = !main.isVisible();
      main.setVisible(visible);
      if(visible){
        titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"));
      }else{
        titleLabel.setIcon(ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
      }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
      
    }
    
  }

  /**
   * Applies alternating background colours and separator borders to the visible sections 
   * (all components except the last one).
   */
  public void setBackgroundColours(){

    int count=0;

    // count%2 is compared with dark. With startDark true, dark is 0, so styled sections 0, 2 and 4
    // get BACKGROUND_COLOR and sections 1 and 3 get the lighter colour; startDark false swaps
    // them.
    int dark=0;
    if(startDark==false){
      dark=1;
    }

    // The last component is left out of the loop, so it keeps its own border and background.
    for(int i=0; i<parentPanel.getComponentCount()-1; i++) {
      JComponent section = (JComponent)parentPanel.getComponent(i);

      if(section.isVisible()){
        // Hidden sections and TitledSections that opt out do not advance count, so the alternation
        // carries on unbroken across them.
        if(section instanceof TitledSection==false || ((TitledSection)section).allowChangeBackground==true){

          // Only the first styled section lacks the one-pixel top separator, and every styled
          // section gets 4 pixels of padding.
          if(count>0){
            section.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1,0, 0, 0,AccessStyle.DETAILS_CONTENT_BORDER),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)
            ));
          }else{
            section.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
          }


          if(count%2==dark){
            section.setBackground(SHStyle.BACKGROUND_COLOR);
          }else{
            section.setBackground(SHStyle.BACKGROUND_COLOR_LIGHTER);
          }

          // Direct children are recoloured to match the stripe, but deeper descendants are not
          // touched.
          for(Component child : section.getComponents()){
            if(count%2==dark){
              child.setBackground(SHStyle.BACKGROUND_COLOR);
            }else{
              child.setBackground(SHStyle.BACKGROUND_COLOR_LIGHTER);
            }
          }

          count++;
        }  
      }
    }
  }


}
