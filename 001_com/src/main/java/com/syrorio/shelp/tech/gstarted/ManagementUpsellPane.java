/*
 * Builds the panel shown inside the management upsell dialog. It stacks a logo, a faded divider, a
 * title, a wrapped description and a row of two icon-and-text items from top to bottom in a single
 * grid-bag column, with a filler row at the end.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.IconAndText;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ManagementUpsellPane extends GbPanel
	{
	
	public ManagementUpsellPane()
		{
		super(new Insets(5,5,5,5));
		initUI();
		}
	
	protected void initUI()
		{
		// The empty border adds 10 pixels of padding on the left and right only.
		setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
		setBackground(SHStyle.TECH_BACKGROUND);
		FadedHorizontalLine line=new FadedHorizontalLine();
		SwingUtil.setWidth(line,400);
		JLabel titleLabel=new JLabel(Language.get("UPSELL_TITLE"));
		// A text area is used so the description word-wraps to the panel width. It is made
		// read-only and disabled so it takes no focus or input, and its disabled text colour is
		// set to the label's normal colour so it does not look greyed out.
		JTextArea area=new JTextArea();
		area.setText(Language.get("UPSELL_DESCRIPTION"));
		// The area copies the title label's font before that font is enlarged to 16 points below,
		// so the description keeps the default size.
		area.setFont(titleLabel.getFont());
		area.setBackground(getBackground());
		area.setEditable(false);
		area.setEnabled(false);
		area.setWrapStyleWord(true);
		area.setDisabledTextColor(titleLabel.getForeground());
		area.setLineWrap(true);
		titleLabel.setFont(titleLabel.getFont().deriveFont(16f));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(JLabel.CENTER);
		JPanel iconRow=new ColorPropagatingPanel(new GridLayout(1,0,20,20));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/48/general/alerts.png"),Language.get("UPSELL_ALERT")));
		iconRow.add(new IconAndText(ImageLoader.getImageIcon("images/48/general/box.png"),Language.get("UPSELL_TOOLBOX")));
		iconRow.setBackground(getBackground());
		// Y counts rows, and each add takes the next row, so components appear in the order they
		// are added.
		int Y=0;
		JLabel image=new JLabel(ImageLoader.getImageIcon("images/logos/combined/SH_Combined.png"));
		image.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		add(image,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		add(line,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		add(titleLabel,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		add(area,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		add(iconRow,0,Y++,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		// filler panel takes up the remaining vertical space
		JPanel panel=new JPanel();
		panel.setBackground(getBackground());
		add(panel,0,Y++,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		}
	
	}
