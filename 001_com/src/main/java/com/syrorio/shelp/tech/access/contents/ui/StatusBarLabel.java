/*
 * Centered status-bar label in the small example-text style, showing the given icon with a
 * single-space text until real text is set.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.customlaf.SHStyle;

public class StatusBarLabel extends JLabel
{
	public StatusBarLabel(ImageIcon icon)
	{
		
		setText(" ");
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(SHStyle.smallerFont);
		setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		setIcon(icon);
	}
}
