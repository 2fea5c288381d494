/*
 * Paints a 16-by-16 signal bar: a red frame and background, with a green fill rising from the
 * bottom in proportion to signal, read as a percentage of the height.
 */
package com.syrorio.shelp.tech.utils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import utils.swing.MiniStatGraph;

public class WifiIcon implements Icon
{
	int N = 2;
	double signal;
	
	public int getIconHeight()
	{
		return 16;
	}
	
	public int getIconWidth()
	{
		return N * 8;
	}
	
	public WifiIcon(double signal)
	{
		this.signal = signal;
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D)g;
		int w = getIconWidth();
		int h = getIconHeight();
		
		g2 = (Graphics2D)g2.create(x, y, w, h);
		
		g2.setColor(MiniStatGraph.RED[1]);
		g2.fillRect(0, 0, w, h);
		g2.setColor(MiniStatGraph.RED[0]);
		g2.fillRect(1, 1, w - 2, h - 2);
		
		// Green height in pixels, rounded up when the fraction exceeds 0.4: signal 53 gives 8.48,
		// so 9; signal 52 gives 8.32, so 8.
		double good = (signal * 0.01) * getIconHeight();
		
		if(good % 1 > 0.4)
			good = Math.floor(good) + 1;
		else
			good = Math.floor(good);
		
		g2.setColor(MiniStatGraph.GREEN_VERY_DARK);
		g2.fillRect(0, h - (int)good, w, h);
		g2.setColor(MiniStatGraph.GREEN[0]);
		// The inner fill is inset by one pixel, with its top clamped to at least 1.
		g2.fillRect(1, Math.max(1, h - (int)good), w - 2, Math.min(h - 2, (int)good - 1));
		g2.dispose();
	}
}
