/*
 * Shows a Copy button that copies text from the subclass to the system clipboard and briefly shows
 * an animated arrow icon in place of its label. actionPerformed swaps in the icon, passes
 * getClipboardText() to ClipboardUtil, then schedules ResetButtonTimerTask on a shared Timer to
 * put the label back after 500 ms.
 */
package com.syrorio.shelp.util.swing;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;

import utils.swing.SwingUtil;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;

public abstract class CopyToClipboardButton implements ActionListener
{
	public JButton rootComponent=new JButton(Language.get("COPY"));

	/**
	 * Static, so every instance shows the same icon object.
	 */
	private static final ArrowAnimatedIcon ARROW_ICON=new ArrowAnimatedIcon();
	
	public CopyToClipboardButton()
	{
		rootComponent.addActionListener(this);
		
		// The height is read while the label is still set, before any click replaces it with the
		// icon.
		int height=rootComponent.getPreferredSize().height;
		SwingUtil.setHeight(rootComponent,height);
	}

	public abstract String getClipboardText();
	
	/**
	 * A single Timer shared by all instances; its one thread runs every reset task in turn.
	 */
	private static final Timer timer=new Timer();
	
	public void actionPerformed(ActionEvent e)
	{
		rootComponent.setText("");
		rootComponent.setIcon(ARROW_ICON);
		rootComponent.repaint();
		
		try
		{
			ClipboardUtil.setClipboardAsText(getClipboardText());
		}
		finally
		{
			// Scheduled in finally so the label comes back even when getClipboardText or the
			// clipboard call throws.
			timer.schedule(new ResetButtonTimerTask(),500/*ms*/);
		}
	}
	
	class ResetButtonTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			rootComponent.setText(Language.get("COPY"));
			rootComponent.setIcon(null);
			rootComponent.repaint();
		}
	}

	public Component getRootComponent()
	{
		return rootComponent;
	}
}
