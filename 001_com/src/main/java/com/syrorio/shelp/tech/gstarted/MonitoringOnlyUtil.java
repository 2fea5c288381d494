/*
 * Shows a simpler upsell popup and builds buttons that open the buy, update or trial pages through
 * SHWebsiteURLUtil. Unlike ManagementUtil, it makes no in-app trial request, and every action only
 * opens a web page.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class MonitoringOnlyUtil
	{
	
	public static void disallowedPopup(RootPaneContainer rpc,Component c)
		{
		// Any OK result from the dialog opens the buy page, and closing it does nothing.
		UpsellDialog dialog=new UpsellDialog(rpc,new UpsellPane());
		dialog.showDialog();
		if(dialog.isOKResult()==true)
			{
			SHWebsiteURLUtil.launchBuyPage();
			}
		}

	static class UpsellDialog extends PanelGlassDialog
		{
		public UpsellDialog(RootPaneContainer rootPane,JPanel panel)
			{
			super(rootPane,"",500,400,true);
			setContentPanel(panel);
			// With only the buy and Close labels, disallowedPopup can treat any OK result as the
			// buy choice without checking the button text.
			setButtons(Language.get("GETTING_STARTED_BUY"),Language.get("CLOSE"));
			}
		}

	/**
	 * Each factory returns a new button with a translated label, a 16-pixel icon and a stateless
	 * listener that opens one page.
	 */
	public static JButton getBuyLicenseButton()
		{
		JButton buy=new JButton(Language.get("GETTING_STARTED_BUY"),ImageLoader.getImageIcon("images/16/general/basket_plus.png"));
		buy.addActionListener(new BuyLauncher());
		return buy;
		}

	public static JButton getUpdateLicenseButton()
		{
		JButton buy=new JButton(Language.get("GETTING_STARTED_UPDATE"),ImageLoader.getImageIcon("images/16/general/basket_up.png"));
		buy.addActionListener(new UpdateLauncher());
		return buy;
		}

	public static JButton getTrialLicenseButton()
		{
		JButton buy=new JButton(Language.get("GETTING_STARTED_GET_TRIAL"),ImageLoader.getImageIcon("images/16/general/clock.png"));
		buy.addActionListener(new TrialLauncher());
		return buy;
		}

	public static JButton getTrialVersionLicenseButton()
		{
		JButton buy=new JButton(Language.get("GETTING_STARTED_GET_TRIAL"),ImageLoader.getImageIcon("images/16/general/clock.png"));
		buy.addActionListener(new TrialLauncher());
		return buy;
		}

	private static class BuyLauncher implements ActionListener
		{
		public void actionPerformed(ActionEvent e)
			{
			SHWebsiteURLUtil.launchBuyPage();
			}
		}

	/**
	 * Unlike the management version, this listener takes no licence source and always opens the
	 * generic update page.
	 */
	private static class UpdateLauncher implements ActionListener
		{
		public void actionPerformed(ActionEvent e)
			{
			SHWebsiteURLUtil.launchUpdatePage();
			}
		}

	private static class TrialLauncher implements ActionListener
		{
		public void actionPerformed(ActionEvent e)
			{
			SHWebsiteURLUtil.launchTrialPage();
			}
		}

	/**
	 * Manual test harness that loads translations, opens a test frame and shows the popup.
	 */
	public static void main(String[] args) throws IOException
		{
		Language.loadTranslations();
		SimpleHelpLiquidLnfFrame frame=SimpleHelpLiquidLnfFrame.getTestFrame();
		frame.setSize(700,500);
		frame.setVisible(true);
		disallowedPopup(frame,null);
		}
		
	}
