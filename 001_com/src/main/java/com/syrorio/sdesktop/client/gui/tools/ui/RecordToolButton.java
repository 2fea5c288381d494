package com.syrorio.sdesktop.client.gui.tools.ui;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;

import javax.swing.event.ChangeListener;

import utils.swing.images.ImageLoader;

/**
 * The recording tool's button: the pause icon while recording, the record icon while paused.
 */
public class RecordToolButton extends AbstractToolButton
{
	public RecordToolButton(Tool tool, boolean showTitle, ChangeListener listener) {
		super(tool, showTitle, listener);
	}

	public void setPaused() {
		setIcon(ImageLoader.getImageIcon("images/16/media/record.png"));
		setSelected(false);
	}

	public void setRecording() {
		setIcon(ImageLoader.getImageIcon("images/16/media/pause.png"));
		setSelected(true);
	}
}
