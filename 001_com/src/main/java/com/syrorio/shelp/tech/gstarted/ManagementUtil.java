/*
 * Drives the upsell and trial flow for the management feature. It offers ready-made buttons that
 * open purchase, update or trial pages, and an upsell popup. It also runs an in-app trial request
 * that collects user details, asks TrialUtil for a trial, sends the local trial marker to the
 * server through the TechClient and then reports the outcome. Each dialog result is read right
 * after showDialog returns, and page opening is delegated to SHWebsiteURLUtil.
 */
package com.syrorio.shelp.tech.gstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import jwrapper.jwutils.JWSystem;

import utils.site.transact.TrialUtil;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.ConfirmGlassDialog;
import utils.swing.glassdialog.OKCancelCUIGlassDialog;
import utils.swing.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class ManagementUtil
	{
	
	/**
	 * Acts on the button the user pressed. The trial button starts the in-app trial request when
	 * OEM_IS_SH is true and otherwise opens the trial web page. The other OK choice opens the buy
	 * page, and closing the dialog does nothing.
	 */
	public static void disallowedPopup(RootPaneContainer rpc,Component c,final TechClient client)
		{
		final UpsellDialog dialog=new UpsellDialog(rpc,new ManagementUpsellPane());
		dialog.showDialog();
		if(dialog.isOKResult()==true)
			{
			// The pressed button is identified by comparing its text with the translated TRIAL_NOW
			// string, so both strings must come from the same Language lookup.
			if(dialog.getResultButtonText().equals(Language.get("TRIAL_NOW")))
				{
				if(OemBranding.OEM_IS_SH==true)
					{
					try
						{
						getTrialNow(rpc,client);
						}
					catch(Exception x){ x.printStackTrace(); }
					}
				else
					{
					SHWebsiteURLUtil.launchTrialPage();
					}
				}
			else
				{
				launchBuyPage();
				}
			}
		}

	/**
	 * The trial and buy labels go in the first button array and Close goes in the second;
	 * disallowedPopup tells trial from buy by the result text.
	 */
	static class UpsellDialog extends PanelGlassDialog
		{
		public UpsellDialog(RootPaneContainer rootPane,JPanel panel)
			{
			super(rootPane,"",500,400,true);
			setContentPanel(panel);
			setButtons(new String[]{Language.get("TRIAL_NOW"),Language.get("GETTING_STARTED_BUY")},new String[]{Language.get("CLOSE")});
			}
		}

	/**
	 * Each button factory builds a new JButton with a translated label, a 16-pixel icon and its
	 * own listener, so every call returns an independent button.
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

	public static JButton getUpgradeButton(String text)
		{
		JButton buy=new JButton(text,ImageLoader.getImageIcon("images/16/general/basket_up.png"));
		buy.addActionListener(new UpdateLauncher());
		return buy;
		}
	
	/**
	 * The listener opens the upgrade page for licensesource instead of the generic update page; a
	 * null licensesource behaves like the one-argument version.
	 */
	public static JButton getUpgradeButton(String text,String licensesource)
		{
		JButton buy=new JButton(text,ImageLoader.getImageIcon("images/16/general/basket_up.png"));
		buy.addActionListener(new UpdateLauncher(licensesource));
		return buy;
		}


	/**
	 * Unlike the other buttons, this one holds the root pane and TechClient, because clicking it
	 * runs the full in-app trial request.
	 */
	public static JButton getTrialNowButton(RootPaneContainer rpc, TechClient tc) throws Exception
		{
		JButton buy=new JButton(Language.get("TRIAL_NOW"),ImageLoader.getImageIcon("images/16/general/clock.png"));
		buy.addActionListener(new TrialNowLauncher(rpc,tc));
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
			launchBuyPage();
			}
		}

	private static class UpdateLauncher implements ActionListener
		{
		/**
		 * Null unless it is passed to the constructor; it decides between the licence-specific
		 * upgrade page and the generic update page.
		 */
		String licenseSource;
		public UpdateLauncher(){}
		public UpdateLauncher(String licenseSource)
			{
			this.licenseSource=licenseSource;
			}
		public void actionPerformed(ActionEvent e)
			{
			if(licenseSource!=null)
				{
				SHWebsiteURLUtil.launchUpgradeForLicense(licenseSource);
				}
			else
				{
				launchUpdatePage();
				}
			}
		}

	private static class TrialLauncher implements ActionListener
		{
		public void actionPerformed(ActionEvent e)
			{
			launchTrialPage();
			}
		}

	private static class TrialNowLauncher implements ActionListener
		{
		RootPaneContainer rpc;
		TechClient client;
		public TrialNowLauncher(RootPaneContainer rpc,TechClient client)
			{
			this.rpc=rpc;
			this.client=client;
			}
		public void actionPerformed(ActionEvent e)
			{
			try
				{
				// Any exception that escapes the trial request is printed and otherwise dropped,
				// so the user sees only the dialogs that getTrialNow opens itself.
				getTrialNow(rpc,client);
				}
			catch(Exception x){ x.printStackTrace(); }
			}
		}
	
	/**
	 * Returns email, full name and company in that order, or null if the user cancels. A null
	 * licence is treated as an empty one. The prompt appears only when the trimmed licence email
	 * is empty, and then all three values come from the dialog. For example, a licence with a name
	 * and company but no email still shows the form, and the entered values replace the licence's
	 * values.
	 */
	public static String[] getUserTrialInfo(RootPaneContainer rpc,Properties license)
		{
		if(license==null){ license=new Properties(); }
		// email, name and company come from the licence, or are asked for if no email is set
		String email=license.getProperty("email","").trim();
		String fullname=license.getProperty("name","").trim();
		String company=license.getProperty("company","").trim();
		if(email.equals("")==true)
			{
			TextField txemail=new TextField(Language.get("INFO_EMAIL"),null,5);
			TextField txname=new TextField(Language.get("INFO_FULLNAME"),null,0);
			TextField txcompany=new TextField(Language.get("INFO_COMPANY"),null,0);
			OKCancelCUIGlassDialog diag=new OKCancelCUIGlassDialog(rpc,500,200,Language.get("TRIAL_NOW"),true,ImageLoader.getImageIcon("images/48/general/clock.png"));
			diag.setDescription(Language.get("TRIAL_NOW_DESC"));
			diag.setButtons(Language.get("TRIAL_NOW"),Language.get("CANCEL"));
			diag.addCUIField(txemail);
			diag.addCUIField(txname);
			diag.addCUIField(txcompany);
			diag.showDialog();
			if(diag.isOKResult()==true)
				{
				email=txemail.getTextFieldValue();
				fullname=txname.getTextFieldValue();
				company=txcompany.getTextFieldValue();
				}
			else
				{
				return null;
				}
			}
		return new String[]{email,fullname,company};
		}

	/**
	 * Each call creates a new TrialUtil rooted at the folder that JWSystem shares across all app
	 * versions.
	 */
	public static TrialUtil getTU()
		{
		return new TrialUtil(JWSystem.getAllAppVersionsSharedFolder());
		}	

	/**
	 * Cancelling the details prompt ends the flow with no message. Only an IOException from the
	 * trial request is caught here; it is shown with its text and ends the flow before the marker
	 * is sent. Any other exception, including one from fetching the licence or sending the marker,
	 * reaches the caller.
	 */
	public static void getTrialNow(RootPaneContainer rpc,TechClient client) throws Exception
		{
		String[] entered=getUserTrialInfo(rpc,client.getLicenseFromServer());
		if(entered!=null)
			{
			String email=entered[0];
			String name=entered[1];
			String company=entered[2];
			TrialUtil tu=getTU();
			try
				{
				tu.requestNewTrial(TrialUtil.FEATURE_MANAGEMENT,email,name,company);
				}
			catch(IOException x)
				{
				x.printStackTrace();
				ConfirmGlassDialog diag=new ConfirmGlassDialog(rpc,Language.get("TRIAL_PROBLEM"),false,ImageLoader.getImageIcon("images/48/general/error.png"));
				diag.setDescription(Language.get("TRIAL_PROBLEM_CONNECT")+"<br><br>("+x+")");
				diag.setButtons(new String[]{Language.get("CLOSE")},new String[0]);
				diag.showDialog();
				return;
				}
			// send the local trial marker to the server
			System.out.println("[ManagementUtil] Notifying server of trial");
			// The marker is sent before the started check, so the server receives the local state
			// even when the check below reports a problem.
			byte[] trialMarker=tu.getRawLocalTrialMarker(TrialUtil.FEATURE_MANAGEMENT);
			client.setServerTrialMarker(TrialUtil.FEATURE_MANAGEMENT,trialMarker);
			// There are three outcomes. A trial that has started and ended offers the buy or
			// upgrade pages, a trial that is still running shows the days left, and a trial that
			// has not started shows an error.
			if(tu.hasTrialStarted(TrialUtil.FEATURE_MANAGEMENT)==true)
				{
				if(tu.hasTrialEnded(TrialUtil.FEATURE_MANAGEMENT)==true)
					{
					ConfirmGlassDialog diag=new ConfirmGlassDialog(rpc,500,180,Language.get("TRIAL_ENDED_TITLE"),false,ImageLoader.getImageIcon("images/48/general/clock.png"));
					diag.setDescription(Language.get("TRIAL_ENDED_DESC"));
					diag.setButtons(new String[]{Language.get("BUY_NEW"),Language.get("UPGRADE")},new String[]{Language.get("EXIT")});
					diag.showDialog();
					if(diag.isOKResult()==true)
						{
						// An OK button other than UPGRADE, which is BUY_NEW, opens the buy page;
						// Exit does nothing.
						if(diag.getResultButtonText().equals(Language.get("UPGRADE")))
							{
							launchUpdatePage();
							}
						else
							{
							launchBuyPage();
							}
						}
					}
				else
					{
					ConfirmGlassDialog diag=new ConfirmGlassDialog(rpc,500,180,Language.get("TRIAL_READY_TITLE"),false,ImageLoader.getImageIcon("images/48/general/clock.png"));
					// The days left are turned into a string and passed as the single substitution
					// argument for the TRIAL_READY_DESC text.
					diag.setDescription(Language.get("TRIAL_READY_DESC",new String[]{tu.trialDaysLeft(TrialUtil.FEATURE_MANAGEMENT)+""}));
					diag.setButtons(new String[]{Language.get("GET_STARTED")},new String[0]);
					diag.showDialog();
					}
				}
			else
				{
				ConfirmGlassDialog diag=new ConfirmGlassDialog(rpc,Language.get("TRIAL_PROBLEM"),false,ImageLoader.getImageIcon("images/48/general/error.png"));
				diag.setDescription(Language.get("TRIAL_PROBLEM_NOTSTARTED"));
				diag.setButtons(new String[]{Language.get("CLOSE")},new String[0]);
				diag.showDialog();
				}
			}
		}

	public static void launchBuyPage()
		{
		SHWebsiteURLUtil.launchBuyPage();
		}

	public static void launchUpdatePage()
		{
		SHWebsiteURLUtil.launchUpdatePage();
		}

	public static void launchTrialPage()
		{
		SHWebsiteURLUtil.launchTrialPage();
		}
	
	/**
	 * Manual test harness that loads translations, opens a test frame and shows the upsell popup
	 * with no TechClient.
	 */
	public static void main(String[] args) throws IOException
		{
		Language.loadTranslations();
		SimpleHelpLiquidLnfFrame frame=SimpleHelpLiquidLnfFrame.getTestFrame();
		frame.setSize(700,500);
		frame.setVisible(true);
		disallowedPopup(frame,null,null);
		}
		
	}
