/*
 * A panel with a main button and, unless a single button is asked for, a narrow arrow button
 * beside it that opens the subclass's popup menu. In split mode, pressing the mouse on the arrow
 * opens the menu, and the main button fires only the listeners added through addActionListener. In
 * single mode the main button opens the menu through menuActionListener, alongside any added
 * listeners. The setters forward to the main button, and setEnabled also updates the arrow when it
 * exists.
 */
package com.syrorio.shelp.util.swing;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import utils.swing.customlaf.SegmentedButtonGroup;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class ShPopupMenuButton extends GbPanel implements MouseListener
{
	/**
	 * Null in single-button mode, so setEnabled checks it before use.
	 */
	private JButton button2;
	private JButton button1;

	public void setHorizontalAlignment(int horizontalAlignment)
	{
		button1.setHorizontalAlignment(horizontalAlignment);
	}

	public void setFontSize(float fontSize)
	{
		button1.setFont(button1.getFont().deriveFont(fontSize));
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		button1.setEnabled(enabled);
		if (button2!=null) button2.setEnabled(enabled);
	}

	public void addActionListener(ActionListener actionListener)
	{
		button1.addActionListener(actionListener);
	}

	public abstract JPopupMenu getPopupMenu();

	public ShPopupMenuButton(String label,Icon icon)
	{
		this(label,icon,false);
	}

	public ShPopupMenuButton(String label,Icon icon,boolean makeSingleButton)
	{
		setOpaque(false);
		button1=new JButton(label,icon);

		if (!makeSingleButton)
		{
			button2=new JButton(ImageLoader.getImageIcon("images/16/general/small_bullet_arrow_down.png"))
			{
				public Dimension getPreferredSize()
				{
					// Preferred equals minimum, so the layout never widens the arrow beyond it.
					return getMinimumSize();
				}

				public Dimension getMinimumSize()
				{
					Dimension d=super.getPreferredSize();
					// 15 px, or the icon's width where it is wider (the placeholder carries a word).
					d.width=Math.max(15, getIcon().getIconWidth());
					return d;
				}
			};
		}

		add(button1,0,0,1,1,1000,1,10,1);
		if (!makeSingleButton)
		{
			add(button2,1,0,1,1,1,1,10,3);
			button2.addMouseListener(this);
			// Only in split mode are the two buttons joined as one segmented control.
			SegmentedButtonGroup.createSegmentedButtonGroup(new JButton[]{button1,button2});
		}
		else
		{
			// Runs after the field initializers, so menuActionListener is already set here even
			// though it is declared below.
			button1.addActionListener(menuActionListener);
		}
	}

	private ActionListener menuActionListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Rectangle bounds=button1.getBounds();
			// The coordinates are relative to button1, and y adds its height to its y in the
			// panel; with bounds y=0 and height=24 the menu opens at (-1,24), just under the
			// button.
			getPopupMenu().show(button1,-1,bounds.y+bounds.height);
		}
	};

	public void mouseClicked(MouseEvent me)
	{

	}

	/**
	 * Opens on mouse press, not click, so the menu shows as soon as the button goes down; the
	 * other listener methods do nothing.
	 */
	public void mousePressed(MouseEvent me)
	{
		Rectangle bounds=me.getComponent().getBounds();
		getPopupMenu().show(me.getComponent(),-1,bounds.y+bounds.height);
	}

	public void mouseReleased(MouseEvent me)
	{

	}

	public void mouseEntered(MouseEvent me)
	{

	}

	public void mouseExited(MouseEvent me)
	{

	}

	/**
	 * Gives callers the main button itself, for example as an anchor for their own popups.
	 */
	public JButton getSourceButton()
	{
		return button1;
	}

	public String getText()
	{
		return button1.getText();
	}

	public void setIcon(Icon icon)
	{
		button1.setIcon(icon);
	}

	public void setText(String s)
	{
		button1.setText(s);
	}
}
