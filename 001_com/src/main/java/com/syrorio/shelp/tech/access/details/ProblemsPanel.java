/*
 * Shows a warning strip with one row per known machine problem: a hash mismatch and HTTP/1.0 use.
 * Both rows are built once in the constructor, and initFor then shows or hides each row from the
 * machine's problem flags. Only when OEM_IS_SH is set does each row get a question button that
 * opens a troubleshooting web page. The class overrides setBackground and setBorder as empty
 * methods, so its own warning colour and border are applied through super and outside calls cannot
 * change them.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ProblemsPanel extends GbPanel implements ActionListener{

	
	/**
	 * One row per problem: an icon at WEST, wrapped text at CENTER and, under the SH branding, a
	 * help button at EAST.
	 */
	private JPanel hashPanel = new ColorPropagatingPanel(new BorderLayout(10,10));
	
	private JPanel http10Panel = new ColorPropagatingPanel(new BorderLayout(10, 10));
	
	private JButton hashButton = new JButton();
	private JButton http10Button = new JButton();
	
	private JWrapTextAreaLabel hashLabel = new JWrapTextAreaLabel();
	private JWrapTextAreaLabel http10Label = new JWrapTextAreaLabel();
	
	
	public ProblemsPanel() {
		super(new Insets(3,3,3,3));
		
		initUI();
	}
	
	private void initUI() {
		// super is required here, because this class's own setBorder and setBackground ignore
		// their arguments.
		super.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.WARNING_GRADIENT_COLOR),
				BorderFactory.createEmptyBorder(3,0,3,0)));
		super.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
		hashPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
		http10Panel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
		
		hashLabel.setText(Language.get("PROBLEM_HASH"));
		http10Label.setText(Language.get("PROBLEM_HTTP10"));
		hashLabel.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
		http10Label.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
		
		hashPanel.add(hashLabel, BorderLayout.CENTER);
		http10Panel.add(http10Label, BorderLayout.CENTER);
		
		// The buttons always exist and are wired to actionPerformed, but they are only placed in a
		// row under this branding.
		if (OemBranding.OEM_IS_SH) {
			GbPanel rightPanel = new GbPanel();
			rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
			rightPanel.add(hashButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			hashPanel.add(rightPanel, BorderLayout.EAST);
			
			rightPanel = new GbPanel();
			rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
			rightPanel.add(http10Button, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			http10Panel.add(rightPanel, BorderLayout.EAST);
		}
		
		JLabel iconLabel = new JLabel(ImageLoader.getImageIcon("images/16/general/warning_faded.png"));
		GbPanel leftPanel = new GbPanel();
		leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
		// The hash row anchors its icon at NORTH, while the HTTP/1.0 row below uses CENTER.
		leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		hashPanel.add(leftPanel, BorderLayout.WEST);
		
		iconLabel = new JLabel(ImageLoader.getImageIcon("images/16/general/warning_faded.png"));
		leftPanel = new GbPanel();
		leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
		leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		http10Panel.add(leftPanel, BorderLayout.WEST);
		
		// Rows go in grid cells (0,0) and (0,1), each filled horizontally.
		super.add(hashPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		super.add(http10Panel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		hashButton.setToolTipText(Language.get("FIND_OUT_MORE"));
		http10Button.setToolTipText(Language.get("FIND_OUT_MORE"));
		hashButton.setIcon(ImageLoader.getImageIcon("images/16/general/question.png"));
		http10Button.setIcon(ImageLoader.getImageIcon("images/16/general/question.png"));

		hashButton.addActionListener(this);
		http10Button.addActionListener(this);
	}
	
	/**
	 * Each row is visible exactly when its flag is set; with both flags false both rows are
	 * hidden, but the strip itself stays visible.
	 */
	public void initFor(Machine machine) {
		hashPanel.setVisible(machine.isProblemHashMismatch());
		http10Panel.setVisible(machine.isProblemHTTP_1_0());
	}
	
	/**
	 * Empty, so containers that propagate colours cannot replace the warning background set in
	 * initUI.
	 */
	public void setBackground(Color c) {
		// dummy: swallow updates to be our default color
		
	}
	
	public void setBorder(Border b) {
		// swallow border
	}

	/**
	 * Each button opens its own troubleshooting page; any other source does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == hashButton)	SHWebsiteURLUtil.launchTroubleShootingServerID();
		else if (e.getSource() == http10Button)		SHWebsiteURLUtil.launchTroubleShootingHTTP10Page();
	}
}
