/*
 * Renders the cells of an RDP session table: a user icon in column 0, a screen icon in column 1,
 * plain text in column 2, and in column 3 a "Connect" button image for sessions whose state is 1.
 * The button image is highlighted when the row matches the hover row set by the table's owner. The
 * owner also supplies a row background, which is applied on every paint, and can read the button
 * size and the fixed column widths.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;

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

import jwrapper.jwutils.JWWindowsOS;

import utils.swing.RetinaImageIcon;
import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;

public class RDPSessionRenderer extends DefaultTableCellRenderer {
	
	private Color background;
	/**
	 * -1 means no row is hovered.
	 */
	private int hoverRow = -1;
	
	private Image hoverImage;
	private Image nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon;
	private ImageIcon nonHoverIcon;
	
	/**
	 * hoverImage is always null at this point, so the block runs for each new renderer; the screen
	 * icon is drawn right-aligned and vertically centred on a transparent image the size of the
	 * button, so an 80x24 button and a 16x16 icon put the icon at (64, 4).
	 */
	public RDPSessionRenderer() {
		if (hoverImage == null) {
			hoverImage = SwingUtil.getButtonImage(Language.get("CONNECT"), true);
			nonHoverImage = SwingUtil.getButtonImage(Language.get("CONNECT"), false);
			
			technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null),
					BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D g2d = technicianImage.createGraphics();
			ImageIcon imageIcon = ImageLoader.getImageIcon("images/16/computer/screen.png");
			g2d.drawImage(imageIcon.getImage(), hoverImage.getWidth(null) - imageIcon.getIconWidth(),
					(hoverImage.getHeight(null) - imageIcon.getIconHeight()) / 2, null);
			
			g2d.dispose();
			
			this.hoverIcon = new RetinaImageIcon(hoverImage);
			this.nonHoverIcon = new RetinaImageIcon(nonHoverImage);
		}
	}
	
	public Dimension getButtonSize() {
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));
	}
	
	public void setRowBackground(Color c) {
		background = c;
	}
	
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The same label is reused for every cell, so the icon from the previous cell must be
		// cleared first.
		label.setIcon(null);
		
		if (column == 0) {
			label.setIcon(ImageLoader.getImageIcon("images/16/people/user.png"));
		} else if (column == 1) {
			label.setIcon(ImageLoader.getImageIcon("images/16/computer/screen.png"));
		} else if (column == 2) {
			
		} else if (column == 3) {
			label.setText("");
			
			// Column 3 values must be RDPSessionInfo; only sessions with state 1 get a button, and
			// other states leave the cell blank.
			JWWindowsOS.RDPSessionInfo info = (JWWindowsOS.RDPSessionInfo) value;
			
			if (info.state == 1) {
				if (hoverRow == row) {
					label.setIcon(hoverIcon);
				} else {
					label.setIcon(nonHoverIcon);
				}
				
			} else {
				label.setIcon(null);
			}
		}
				
		return label;

	}
	
	public int [] getFixedColumnSizes() {
		// Column 3 is fixed at the button width plus 2 pixels, for example 82 for an 80-pixel
		// image; the other three columns get -1.
		return new int [] { -1, -1, -1, hoverIcon.getIconWidth() + 2};
	}
	
	@Override
	public void paintComponent(Graphics g) {
		// The stored row background replaces whatever the superclass chose for selection or focus
		// before the label is painted.
		setBackground(background);
		super.paintComponent(g);
	}

	public void setHoverRow(int row) {
		hoverRow = row;
	}
	


}
