/*
 * Draws the cells of the active-session table. Column 0 shows the technician name with a tablet or
 * user icon. Column 2 shows a kill-session button image, in its hover form when ActiveSessionTable
 * has reported that row as hovered. Long values are formatted as elapsed time. Whether the button
 * appears at all comes from ActiveSessionTable.canTerminateSession. ActiveSessionTable also calls
 * getButtonSize and getFixedColumnSizes to size the button column and hit-test clicks on it.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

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

public class ActiveSessionRenderer extends DefaultTableCellRenderer
{
	private ElapsedTimeFormatter timeFormat = new ElapsedTimeFormatter();
	private Color background;
	/**
	 * Row whose button is drawn highlighted; -1 means no row is hovered.
	 */
	private int hoverRow = -1;

	private Image hoverImage;
	private Image nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon;
	private ImageIcon nonHoverIcon;
	private AccessPanelListener listener;

	public ActiveSessionRenderer(AccessPanelListener l) {
		this.listener = l;

		// A new instance has null fields here, so this block runs in every constructor call and
		// builds both button images.
		if(hoverImage == null){
			hoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), true);
			nonHoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), false);
			
			// Draw user icon onto the technician image
			technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = technicianImage.createGraphics();
			ImageIcon imageIcon = ImageLoader.getImageIcon("images/16/people/user.png");
			g2d.drawImage(imageIcon.getImage(), hoverImage.getWidth(null) - imageIcon.getIconWidth() , (hoverImage.getHeight(null) - imageIcon.getIconHeight()) / 2, null);
			g2d.dispose();

			hoverIcon = new RetinaImageIcon(hoverImage);
			nonHoverIcon = new RetinaImageIcon(nonHoverImage);
		}
	}

	public Dimension getButtonSize() {
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));
	}

	public void setRowBackground(Color c){
		background = c;
	}
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The same label is reused for every cell, so the icon is cleared first; otherwise the
		// previous cell's icon would stay on this one.
		label.setIcon(null);
		if(column == 0){
			AbstractSession session = (AbstractSession) value;
			label.setText(session.getTechnicianDisplayName());
			if (session.isMobile()) {
				label.setIcon(ImageLoader.getImageIcon("images/16/computer/tablet.png"));
			} else {
				label.setIcon(ImageLoader.getImageIcon("images/16/people/user.png"));
			}
		} else if (column == 2) {
			label.setText("");
			AbstractSession session = (AbstractSession) value;
			// Row -1 makes canTerminateSession return false, leaving the cell without a button.
			boolean allowedToTerminate = ActiveSessionTable.canTerminateSession(listener, session, row);
			if (allowedToTerminate) {
				if(hoverRow == row) {
					label.setIcon(hoverIcon);
				} else {
					label.setIcon(nonHoverIcon);
				}
			} else {
				label.setIcon(null);
			}
		}
		// Long values come from the elapsed-time column, registered for Long in
		// ActiveSessionTable, and are shown formatted instead of as raw numbers.
		if(value instanceof Long){
			label.setText(timeFormat.getFormattedTime((Long)value) );
		}
		return label;
	}
	
	public int[] getFixedColumnSizes() {
		// The third column is pinned to the button width plus 2 pixels; ActiveSessionTable passes
		// this array as both minimum and maximum widths.
		return new int[] {-1, -1, hoverIcon.getIconWidth() + 2};
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// The stored row colour is applied just before painting, overriding whatever background
		// the superclass set for selection.
		setBackground(background);
		super.paintComponent(g);
	}

	/**
	 * Only records the row; the caller must repaint the affected cells for the change to show.
	 */
	public void setHoverRow(int row)
	{
		hoverRow = row;
	}

}
