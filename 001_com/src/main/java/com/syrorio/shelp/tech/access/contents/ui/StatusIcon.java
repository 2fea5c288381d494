package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import utils.swing.images.ImageLoader;

/**
 * Icon class to report the various state of a machine.
 *
 */
public class StatusIcon implements Icon
{
	/**
	 * The icon size always comes from the blue blob, whichever image is drawn. Images of other
	 * sizes are centred on the same point.
	 */
	private int width = ImageLoader.getImageIcon("images/blobs/blue_3.png").getIconWidth();
	private int height = ImageLoader.getImageIcon("images/blobs/blue_3.png").getIconHeight();
	private Machine machine;
	
	/**
	 * The order of checks sets precedence: offline, then problem, restart, upgrade, sessions, then
	 * isInUse. An isInUse of 0 or any unlisted value draws nothing. The session count is drawn
	 * only over the blue dot.
	 */
	public static void renderStatus(Graphics g, Machine machine, int xCenter, int yCenter) {
		ImageIcon statusIcon = null;
		boolean drawSessionCount = false;
		if (machine.isAvailable()) {
			if (machine.hasAnyProblem()) {
				statusIcon = ImageLoader.getImageIcon("images/16/general/warning_faded.png");
			} else if (machine.needsRestarting()) {
				// if machine needs restarting we show a yellow refresh icon
				statusIcon = ImageLoader.getImageIcon("images/blobs/yellow_3_refresh.png");
			} else if (machine.needsUpgrading()) {
				// if machine needs upgrading we show a red upgrade icon
				statusIcon = ImageLoader.getImageIcon("images/blobs/red_3_upgrade.png");
			} else if (machine.getActiveSessionCount() > 0) {
				// If active sessions, draw a blue dot and superimpose count
				statusIcon = ImageLoader.getImageIcon("images/blobs/blue_3.png");
				drawSessionCount = true;
			} else if (machine.isInUse() == Machine.IN_USE_YES) {
				//if machine is online and in use, we show a blue status icon
				statusIcon = ImageLoader.getImageIcon("images/blobs/blue_3.png");
			} else if(machine.isInUse() == Machine.IN_USE_UNKNOWN){
				// no icon for this state
			}  else if (machine.isInUse() == Machine.IN_USE_NO){
				// machine is online and not in use, show a green icon
				statusIcon = ImageLoader.getImageIcon("images/blobs/green_3.png");	
			}
		}
		else{
			statusIcon = ImageLoader.getImageIcon("images/blobs/red_3.png");
		}

		if (statusIcon != null) {
			// Centres the image on the given point. For example, a 16 px image at xCenter 8 is
			// drawn from x 0.
			g.drawImage(statusIcon.getImage(), xCenter - statusIcon.getIconWidth() / 2, yCenter - statusIcon.getIconHeight() / 2, null);
		}
			
		if (drawSessionCount) {
			// Draw the count aligned with center of dot
			Font font = g.getFont();
			// The caller's font is restored afterwards, but the colour stays changed.
			try {
				g.setColor(AccessStyle.SESSION_INDICATOR_COLOUR);
				g.setFont(new Font(null, Font.BOLD, 10));
				int count = machine.getActiveSessionCount();
				String countString = Integer.toString(count);
				int desiredWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), countString);
				// The baseline sits the font descent plus one pixel below the centre.
				int y = yCenter + g.getFontMetrics().getDescent() +1;
				g.drawString(countString, xCenter - desiredWidth / 2, y);
			} finally {
				g.setFont(font);
			}
		}
	}
	
	public void setMachine(Machine machine){
		this.machine = machine;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Nothing is painted until setMachine has been called.
		if(machine == null)
			return;
		renderStatus(g, machine, x + width / 2, y + height / 2);
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}

}
