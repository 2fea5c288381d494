/*
 * Renders the two columns of the machine alerts table. Column 0 shows the alert name with an icon
 * for its triggered state, and column 1 shows a view-alert button image, drawn in its hover form
 * on the row set by setHoverRow. MachineAlertsTable keeps the hover row current and uses
 * getButtonSize and getFixedColumnSizes to size the button column and test clicks against it.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.LocatedAlert;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.RetinaImageIcon;
import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;

public class MachineAlertsRenderer  extends DefaultTableCellRenderer {

	private Color background;
	
	/**
	 * -1 means no row is hovered, so every button is drawn in its plain form.
	 */
	private int hoverRow = -1;

	private Image hoverImage, nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon, nonHoverIcon;
	
	public MachineAlertsRenderer() {

		
		// Builds the hover and plain button images for this renderer; the RetinaImageIcon wrappers
		// are what the cells display.
		if (hoverImage==null) {
			this.hoverImage = SwingUtil.getButtonImage(Language.get("MACHINE_DETAILS_VIEW_ALERT"), true); 
			this.nonHoverImage = SwingUtil.getButtonImage(Language.get("MACHINE_DETAILS_VIEW_ALERT"), false);
			
			technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = technicianImage.createGraphics();
			final ImageIcon imageIcon = ImageLoader.getImageIcon("images/16/computer/screen.png"); 	
			g2d.drawImage(imageIcon.getImage(), hoverImage.getWidth(null) - imageIcon.getIconWidth(), (hoverImage.getHeight(null) - imageIcon.getIconHeight())/2, null);
			g2d.dispose();
			 
			hoverIcon = new RetinaImageIcon(hoverImage); 
			nonHoverIcon= new RetinaImageIcon(nonHoverImage); 
		
		}
	}
	
	/**
	 * Used by the table to decide whether a click falls on the button.
	 */
	public Dimension getButtonSize() {
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));
	}
	
	
	
	public void setRowBackground(Color c) {
		background = c;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		final JLabel label = (JLabel)super.getTableCellRendererComponent(table,  value,  isSelected,  hasFocus,  row,  column);
		
		// The same label is reused for every cell, so the icon left from the previous cell is
		// cleared first.
		label.setIcon(null);
		
		final LocatedAlert alert = (LocatedAlert)value;
		
		if (column==BUTTON_COL-1) {
			 label.setText(alert.getName().getName());
			if (alert.isTriggered()) label.setIcon(ImageLoader.getImageIcon("images/16/general/flag_yellow.png"));
			else label.setIcon(ImageLoader.getImageIcon("images/16/general/alertsdownblue.png"));
		} else if (column==BUTTON_COL) {
			label.setText("");
			if ( (hoverRow==row)) {
				label.setIcon(hoverIcon);
			}	else {
				label.setIcon(nonHoverIcon);				
			}
		}
		
		
		return label;
	}
	private static final int BUTTON_COL = 1;
	public int[] getFixedColumnSizes() {
		// The button column is pinned to the icon width plus 2 pixels, e.g. 82 for an 80-pixel
		// image.
		return new int [] {-1, hoverIcon.getIconWidth() + 2 }; 
	}
	
	public void paintComponent(Graphics g){
		// apply the row background before painting
		setBackground(background);
		super.paintComponent(g);
	}

	public void setHoverRow(int row) {
		this.hoverRow   = row;
	}
	

	
}
