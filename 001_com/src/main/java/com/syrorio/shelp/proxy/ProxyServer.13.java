package com.syrorio.shelp.proxy;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.utils.KeyStoreUtility;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener
{
	private NotificationRegistry notificationRegistry = new NotificationRegistry(this);

	private ArrayList<OutputStream> techs = new ArrayList<OutputStream>();

	public void notifyAllTechs(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
		
		for (TechUser u : ServerConfig.get().technicians)
		{
			notificationRegistry.addNotification(u, n);
		}
		
	}


	public void notifyAllTechsInGroup(Notification n, int groupID)
	{
		TechGroup g = ServerConfig.get().getGroupByID(groupID);
		// An unknown group ID notifies nobody; the lookup only gates the loop, and membership is
		// tested by ID.
		if(g!=null)
		{
			for (TechUser u : ServerConfig.get().technicians)
			{
				if(u.isInGroup(groupID))
				{
					notificationRegistry.addNotification(u, n);
				}
			}
		}
	}

	public void notifyTechsAndGroups(Notification n, int[] groups, int[] techs)
	{
		// Tracks users already notified, so someone in several listed groups, or in a group and
		// also in techs, gets the notification once.
		ArrayList<TechUser> notifiedUsers=new ArrayList<TechUser>();
		
		if(groups!=null)
		{
			// groupID is an index into groups, not a group ID; the ID is groups[groupID].
			for (int groupID=0;groupID<groups.length;groupID++)
			{
				for (TechUser u : ServerConfig.get().technicians)
				{
					if(!notifiedUsers.contains(u)&&u.isInGroup(groups[groupID]))
					{
						notificationRegistry.addNotification(u, n);
						notifiedUsers.add(u);
					}
				}
			}
		}
		
		if(techs!=null)
		{
			for (int techID : techs)
			{
				TechUser u=ServerConfig.get().getTechnicianByID(techID);
				if(!notifiedUsers.contains(u))
				{
					notificationRegistry.addNotification(u, n);
					notifiedUsers.add(u);
				}
			}
		}
	}
	
	public void notifyTechnician(Notification n, long techID)
	{
		TechUser tech=ServerConfig.get().getTechUserByID(techID);
		if(tech!=null)
		{
			notificationRegistry.addNotification(tech, n);
		}
	}
	
	public void notifySimpleHelpAdmin(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
	}
	
	
	
	/**
	 * Stores the keystore passwords and type in the server config and saves it.
	 */
	public void reloadKeyStore(char[] keyPassword, char[] storePassword, String keystoreType)
	{
		ServerConfig.get().keystoreKeyPassword = new String(keyPassword);
		ServerConfig.get().keystoreStorePassword = new String(storePassword);
		ServerConfig.get().keystoreType = keystoreType;
		try
		{
			ServerConfig.get().saveToDefaultFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	class LetsEncryptRequestThread extends Thread
	{
		public LetsEncryptRequestThread()
		{
			super("LetsEncryptRequestThread");
			this.setDaemon(true);
		}

		public void run()
		{
			// Runs for the life of the process, checking once per pass and then sleeping a day;
			// the daemon flag set in the constructor keeps it from holding the JVM open.
			while (true)
			{
				try
				{
					String keystoreType = ServerConfig.get().keystoreType;
					if (keystoreType != null)
					{
						if (keystoreType.equals("LetsEncrypt"))
						{
							File keyStoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
							if (keyStoreFile.exists())
							{
								char[] store = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();

								KeyStore ks = KeytoolUtil.loadKeystore(keyStoreFile, store);
								long expiry = KeyStoreUtility.getExpiryDate(ks);
								String certHostname = KeyStoreUtility.getCertificateDNSName(ks);

								if (certHostname == null)
								{
									// No DNS name in the certificate; fall back to the configured hostname.
									certHostname = ServerConfig.get().hostname;
								}

								if (expiry > 0)
								{
									long rem = expiry - System.currentTimeMillis();
									// Milliseconds per day; the division floors and max clamps a
									// past expiry to 0. Example: 13.9 days left gives 13, which is
									// under 14 and triggers renewal.
									int days_remaining = (int) Math.max(0, rem / 86400000L);
									boolean need_renew = days_remaining < 14;
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days_remaining + " days)");
									if (need_renew)
									{
										LetsEncryptUtil leUtil = new LetsEncryptUtil();
										leUtil.requestCertificate(certHostname, store, "contact@" + certHostname);
									}
								}
								else
								{
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry);
								}
							}
						}
						else if (keystoreType.equals("Uploaded"))
						{
							File keyStoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
							if (keyStoreFile.exists())
							{
								char[] store = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								KeyStore ks = KeytoolUtil.loadKeystore(keyStoreFile, store);
								long expiry = KeyStoreUtility.getExpiryDate(ks);
								if (expiry > 0)
								{
									long rem = expiry - System.currentTimeMillis();
									int days_remaining = (int) Math.max(0, rem / 86400000L);
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days_remaining + " days)");
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				try
				{
					// 86,400,000 ms, one day, which fits in an int.
					Thread.sleep(24 * 60 * 60 * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	interface ConcurrencyPiper
	{

		void killConnections();

		boolean claimOneSession();

		void releaseOneSession();
		
		boolean setClaimedSessionCount(int n);
		
		boolean associateFwdID(String fwdID, ForwardCheck fwdAgent);

		boolean linkFwdID(String fwdID, ForwardCheck fwdAgent);

		boolean linkUdpFwdID(String string, int position);

	}

}
