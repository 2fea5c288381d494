package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Tells a technician on a monitoring-only licence that the action needs a full licence (the
 * monitoring-only upsell; the dialog around it offers the buy page).
 */
public class UpsellPane extends GbPanel {

	public UpsellPane() {
		super(new Insets(5, 5, 5, 5));
		setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		setBackground(SHStyle.TECH_BACKGROUND);
		JLabel titleLabel = new JLabel(Language.get("MONITORING_ONLY_UPSELL_TITLE"),
				ImageLoader.getImageIcon("images/48/general/error.png"), JLabel.CENTER);
		titleLabel.setFont(titleLabel.getFont().deriveFont(16f));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		JTextArea area = new JTextArea(Language.get("MONITORING_ONLY_UPSELL_DESCRIPTION"));
		area.setBackground(getBackground());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		int y = 0;
		add(new JLabel(ImageLoader.getImageIcon("images/logos/combined/SH_Combined.png")), 0, y++, 1, 1, 1, 0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(titleLabel, 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(area, 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		JPanel filler = new JPanel();
		filler.setBackground(getBackground());
		add(filler, 0, y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
	}
}
