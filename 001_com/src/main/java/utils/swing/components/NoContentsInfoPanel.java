package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.layout.GbPanel;

/**
 * 
 * Panel which will show either:
 * 
 * 1. Some image with some 'no contents' text on it
 * 
 * or
 * 
 * 2. Contents panel
 * 
 * The card layout is used to toggle between the two, with configurable font style, size, colour etc.
 * 
 * Example: Could be used for an empty table panel, the text on top of background may be useful to show empty contents
 * (rather than, say, a white panel, which would show nothing!)
 * 
 *
 */
public class NoContentsInfoPanel extends JPanel {
	private String noContentsText;
	private ImageIcon noContentsImage;
	private boolean hasContents = false;
	private CardLayout cl;
	private JLabel label;
	private GbPanel noContentsPanel;
	private JPanel iconAndDescription;

	/**
	 * Card names for the two layers.
	 */
	private static final String NONE = "0";
	private static final String CONTENTS = "1";

	/**
	 * Nothing is laid out here. setContentsPanel must be called before setHasContents, because the
	 * card layout is only created there.
	 */
	public NoContentsInfoPanel(String noContentsText, ImageIcon icon, boolean initiallyHasContents) {
		super();
		this.noContentsText = noContentsText;
		this.noContentsImage = icon;
		hasContents = initiallyHasContents;

		// Init 'no contents' elements
		label = new JLabel(noContentsText);
		label.setForeground(new Color(120, 120, 120));
		label.setFont(label.getFont().deriveFont(16f));
		label.setHorizontalAlignment(SwingConstants.CENTER);

		iconAndDescription = new JPanel();
		iconAndDescription.setLayout(new BorderLayout());

		if (noContentsImage != null)
			iconAndDescription.add(new JLabel(noContentsImage), BorderLayout.CENTER);

		iconAndDescription.add(label, BorderLayout.SOUTH);

		noContentsPanel = new GbPanel();
		noContentsPanel.add(iconAndDescription, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 0);
	}

	/**
	 * Optional below text 'No contents' title
	 */
	public void setSubText(String text) {
		if (text == null)
			return;

		// The html prefix makes Swing render the text as HTML.
		JWrapLabel subText = new JWrapLabel("<html>" + text);
		subText.setHorizontalAlignment(SwingConstants.CENTER);
		subText.setForeground(new Color(150, 150, 150));

		// Placed in row 1 below the icon and title and stretched horizontally. Each call adds
		// another label to the same cell and does not replace the old one.
		noContentsPanel.add(subText, 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(10, 20, 20, 20));
	}

	public void setContentsPanel(JComponent contentsPanel) {
		initUI(contentsPanel);
	}

	/**
	 * Sets label font
	 * 
	 * @param font
	 * @param foreground
	 */
	public void setFont(Font font, Color foreground) {
		// Affects only the main title label, not any sub text.
		label.setFont(font);
		label.setForeground(foreground);
	}

	/**
	 * Sets panel background (behind text)
	 * 
	 * @param bgColor
	 */
	public void setNoContentsBackground(Color bgColor) {
		// Both panels are coloured so the icon-and-label panel matches the area around it.
		noContentsPanel.setBackground(bgColor);
		iconAndDescription.setBackground(bgColor);
	}

	public void setNoContentsBorder(Border border) {
		noContentsPanel.setBorder(border);
	}

	private void initUI(JComponent contentsPanel) {
		cl = new CardLayout();
		setLayout(cl);

		add(noContentsPanel, NONE);
		// The card shown first follows the constructor flag, or the value last passed to
		// setHasContents.
		add(contentsPanel, CONTENTS);

		if (hasContents)
			cl.show(this, CONTENTS);
		else
			cl.show(this, NONE);
	}

	/**
	 * Whether panel has contents or not
	 * 
	 * @param hasContents
	 */
	public void setHasContents(boolean hasContents) {
		this.hasContents = hasContents;
		if (hasContents)
			cl.show(this, CONTENTS);
		else
			cl.show(this, NONE);
	}

}
