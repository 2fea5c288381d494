/*
 * Confirmation dialog that passes its settings to OKCancelCUIGlassDialog. It adds only a
 * constructor with a default size and a demo that shows two dialogs in turn over a frame.
 */
package utils.swing.glassdialog;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

public class ConfirmGlassDialog extends OKCancelCUIGlassDialog
{
	public ConfirmGlassDialog(RootPaneContainer rootPane, int w, int h,
			String title, boolean includeCancelOption, ImageIcon icon)
	{
		super(rootPane, w, h, title, includeCancelOption, icon);
	}

	/**
	 * Fixes the size at 450 by 150; the other settings pass through unchanged.
	 */
	public ConfirmGlassDialog(RootPaneContainer rootPane, String title, boolean includeCancelOption, ImageIcon icon)
	{
		this(rootPane,450,150, title , includeCancelOption, icon);
	}

	/**
	 * The first dialog gets three OK labels and null for the cancel labels, the second gets both.
	 * isOKResult is printed after each showDialog call returns, so the two dialogs appear one
	 * after the other.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		JFrame frame = new SimpleHelpLiquidLnfFrame();
		frame.setSize(500, 500);
		frame.setVisible(true);

		ConfirmGlassDialog dialog = new ConfirmGlassDialog(frame,"Title",true,null);
		dialog.setDescription("Hello, this is a warning descroption. <BR><BR>What do you think? Hello, this is a warning descroption. What do you think? Hello, this is a warning descroption. What do you think? Hello, this is a warning descroption. What do you think?");
		dialog.setButtons(new String[]
			{
				"Ok One" , "Ok Two", "Ok Three"
			},null );
		dialog.showDialog();

		System.out.println(dialog.isOKResult());

		dialog = new ConfirmGlassDialog(frame,"Title",true,null);
		dialog.setDescription("Hello, this is a warniasdasd as das das d");

		dialog.setButtons(new String[]
			{
				"Ok One" , "Ok Two", "Ok Three"
			},new String[]
			{
				"Cancel 1" , "Cancel 2"
			});
		dialog.showDialog();

		System.out.println(dialog.isOKResult());
	}
}
