/*
 * Declares what a main client window offers: the outer panel and its five border panels, plus
 * calls to add components and to show or hide panels.
 */
package com.syrorio.sdesktop.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * Common interface for the main client panel.
 */
public interface MainPanel {
	public boolean isFullScreenCapable();
	public boolean hasFocus();
	public void aflip(Container box, String options, Component item);
	public void flipPanel(JPanel item, boolean on);
	public JPanel main_panel();
	public JPanel north_panel();
	public JPanel east_panel();
	public JPanel south_panel();
	public JPanel west_panel();	
	public JPanel centre_panel();
}
