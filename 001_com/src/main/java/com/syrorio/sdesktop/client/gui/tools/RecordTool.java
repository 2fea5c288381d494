/*
 * A technician-side tool that pauses and resumes session video recording through the VideoRecorder
 * singleton and keeps isRecording in step with it. The state reaches the user through two optional
 * views: the toolbar button built by initToolButtonUI and the lazily built RecordPanel. updateUI
 * refreshes whichever of these exists. The state is saved as an on/off property, replayed on load
 * and sent out as a message, and a permission that forces recording resumes a paused recorder. In
 * simulate mode the recorder is left alone and only the flag and views flip.
 */
package com.syrorio.sdesktop.client.gui.tools;

import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.client.gui.tools.ui.AbstractToolButton;
import com.syrorio.sdesktop.client.gui.tools.ui.RecordToolButton;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.video.VideoRecorder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeListener;

import utils.message.Message;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SegmentedButtonGroup;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RecordTool extends Tool {

	/**
	 * True while recording and false while paused; it starts at the default, which is false.
	 */
	protected boolean isRecording;
	
	public RecordTool() {
		super(Language.DEFLANG.getString("TOOLS_RECORD"), CONTROL_GROUP, null);
		isRecording = isOnByDefault();
	}

	protected RecordToolButton buttonUI = null;

	@Override
	public int getUniqueID() {
		return 0x00F00011;
	}

	/**
	 * Needs initToolButtonUI to have run first, since the container is found from the button's
	 * root component.
	 */
	@Override
	protected RootPaneContainer getRpcForConfigurationUI() {
		return (RootPaneContainer)buttonUI.getRootComponent().
										getRootPane().getParent();
	}


	
	/**
	 * Does nothing while paused; while recording it restarts the recorder and asks the UI for a
	 * whole-screen grab.
	 */
	public void restartRecording() {
		if (isRecording) {
			VideoRecorder.getInstance().restartRecording();
			// request a full screen grab for the restarted recording
			ui.requestEntireScreenForRecording();
		}
	}
	
	@Override
	public boolean toolActioned() {
		if (!isSimulate()) {
			// The new paused value is the opposite of the recorder's own current state, not of
			// isRecording, so the toggle follows the recorder if the two differ.
			boolean isPaused = !VideoRecorder.getInstance().isPaused();
			VideoRecorder.getInstance().setPaused(isPaused);
			if (!isPaused) {
				// request a full screen grab when recording resumes
				ui.requestEntireScreenForRecording();
			}
			this.isRecording = !isPaused;
		} else {
			this.isRecording = !this.isRecording;
		}
		updateUI(this.isRecording);
		return true;
	}

	@Override
	public boolean isAdvanced() {
		return false;
	}
	
	@Override
	public boolean configure( ) {
		return false;
	}
	
	@Override
	public AbstractToolButton initToolButtonUI(ChangeListener listener) {
		System.out.println("[ToolsPanel] " + this.title + " initToolButtonUI called");
		buttonUI = new RecordToolButton(this, false, listener);
		if (!isRecording) buttonUI.setPaused();
		else buttonUI.setRecording();
		return buttonUI;
	}

	public boolean isOnByDefault() {
		return false;
	}
	
	private RecordPanel recordPanel;
	
	private void updateUI(boolean isRecording) {
		if (buttonUI != null) {
			if (isRecording) buttonUI.setRecording();
			else buttonUI.setPaused();
		}
		if (recordPanel != null) {
			if (isRecording) recordPanel.setIsRecording();
			else recordPanel.setIsPaused();
		}
	}
	
	@Override
	public void loadFrom(Properties props, boolean applySettings) {
		// Example: the key is TOOL_15728657, which is 0x00F00011 in decimal. A value of on in any
		// letter case means recording, any other value means paused, and a missing key keeps the
		// default of paused.
		boolean defaultSetting = isOnByDefault();
		String currentSetting = props.getProperty("TOOL_" + getUniqueID());
		boolean setting = defaultSetting;
		if (currentSetting != null)
			setting = currentSetting.equalsIgnoreCase("on");
		
		updateUI(setting);
		isRecording = setting;
		
		System.out.println("[AbstractOnOffTool] Loaded state for "
				+ title + " [" + applySettings + "," + isRecording 
				+ "," + defaultSetting + "]");
		// Only a loaded on differs from the off default, and in that case toolActioned flips the
		// recorder from its current paused state.
		if (applySettings && isRecording != defaultSetting) toolActioned();
	}

	@Override
	public void saveTo(Properties props) {
		String currentSetting = "on";
		if (!isRecording) 
			currentSetting = "off";
		props.setProperty("TOOL_" + getUniqueID(), currentSetting);
	}

	@Override
	public Message getDesiredStateAsMessage() {
		Message message = new Message(1);
		message.append(getUniqueID());
		message.append(isRecording);
		return message;
	}

	@Override
	public boolean showForThisRemoteOS(int remoteOSBase, int remoteOSVariant) {
		return true;
	}

	@Override
	public boolean isTechnicianSideOnly() {
		return true;
	}

	@Override
	public boolean isPermitted(TechGroupPermissions permissions) {
		// Returns false whenever recording is forced, and first resumes a paused recorder, so a
		// forced session is recording however the tool was set.
		boolean mustRecord = permissions.mustAlwaysRecord();
		if (mustRecord) {
			System.out.println("[RecordTool] Technician has a permission " +
					"forcing session recording");
			if (VideoRecorder.getInstance().isPaused()) 
				toolActioned();
		}
		return !mustRecord;
	}
	
	/**
	 * Inner panel with a caption and a segmented pair of restart and start/stop buttons; because
	 * the class is non-static, its buttons act directly on the enclosing tool.
	 */
	public class RecordPanel implements ActionListener {

		public GbPanel rootComponent = new GbPanel(new Insets(3, 3, 3, 3));
		private JLabel sessionRecording;
		private JButton startStopButton;
		private JButton restartButton;

		public RecordPanel() {
			initUI();
		}
		
		private void initUI() {
			rootComponent.setBorder(BorderFactory.createMatteBorder(1,0,0,0,
					SHStyle.BACKGROUND_COLOR));
			
			sessionRecording = new JLabel(Language.get("HISTORY_SESSION_VIDEOS"));
			startStopButton = new JButton(ImageLoader.getImageIcon("images/16/media/record.png"));
			restartButton = new JButton(ImageLoader.getImageIcon("images/16/media/rewind.png"));

			startStopButton.addActionListener(this);
			restartButton.addActionListener(this);
			
			int X = 0;
			rootComponent.add(sessionRecording, X++, 0, 1, 1, 1, 1,
					GridBagConstraints.WEST, 
					GridBagConstraints.HORIZONTAL);
			// The label takes all spare width with weight 1, while both buttons keep weight 0.
			// Their insets are zero on the shared edge, so the pair sits flush.
			rootComponent.add(restartButton, X++, 0, 1, 1, 0, 1,
					GridBagConstraints.WEST, 
					GridBagConstraints.HORIZONTAL,
					new Insets(3, 3, 3, 0));
			rootComponent.add(startStopButton, X++, 0, 1, 1, 0, 1,
					GridBagConstraints.WEST, 
					GridBagConstraints.HORIZONTAL,
					new Insets(3, 0, 3, 3));
			
			SegmentedButtonGroup.createSegmentedButtonGroup(
					restartButton, startStopButton);
		}

		public Component getRootComponent() {
			return rootComponent;
		}
		
		/**
		 * While recording, the button shows pause, the action it would take next; setIsPaused
		 * switches it back to record.
		 */
		public void setIsRecording() {
			startStopButton.setIcon
			(ImageLoader.getImageIcon("images/16/media/pause.png"));
			startStopButton.repaint();
		}

		public void setIsPaused() {
			startStopButton.setIcon
			(ImageLoader.getImageIcon("images/16/media/record.png"));
			startStopButton.repaint();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == startStopButton) toolActioned();
			else if (e.getSource() == restartButton) restartRecording();
		}

		public void setVisible(boolean isVisible) {
			rootComponent.setVisible(isVisible);
		}

		public void setEnabled(boolean b) {
			rootComponent.setEnabled(b);
			startStopButton.setEnabled(b);
			restartButton.setEnabled(b);
			sessionRecording.setEnabled(b);
		}

	}

	/**
	 * Built on first request and then synced, since a new panel always starts with the record
	 * icon.
	 */
	public RecordPanel getRecordPanel() {
		if (recordPanel == null) {
			recordPanel = new RecordPanel();
			updateUI(isRecording);
		}
		return recordPanel;
	}
}
