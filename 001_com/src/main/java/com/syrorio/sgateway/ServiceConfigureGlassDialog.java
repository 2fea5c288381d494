/*
 * Shows a dialog that pre-fills a gateway service configuration for one customer and passes the
 * user's final settings to the client controller for installation. The constructor names the
 * config from a template or from the customer. When a controller is present it waits briefly for a
 * server URL from the remote side, then copies in the static proxy defaults, embeds a
 * configuration panel and shows the dialog. The panel reports back through done or cancelled. Both
 * set didInstallation and hide the dialog. done also shows a notice and sends the panel's config
 * and shortcut choice to the controller.
 */
package com.syrorio.sgateway;

import com.syrorio.SafeResourceBundle;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sgateway.common.SGServiceNameUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

import utils.message.Message;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;

public class ServiceConfigureGlassDialog extends GlassDialog implements WindowListener, ServiceConfigureListener {
	/**
	 * Static defaults shared by every instance; DEF_SERVER_URL is also overwritten whenever a
	 * server URL response arrives.
	 */
	public static String DEF_SERVER_URL = "";
	public static String DEF_PROXY_HOST = "";
	public static String DEF_PROXY_USERNAME = "";
	public static String DEF_PROXY_PASSWORD = "";
	public static int DEF_PROXY_PORT = 8080;
	
	/**
	 * Returns an empty title instead of failing if the language lookup throws anything.
	 */
	public String getTitle() {
		try {
			return(Language.DEFLANG.getString("INSTALL_SIMPLEGATEWAY_SESSION"));
		} catch(Throwable t) {
			t.printStackTrace();
			return("");
		}
	}

	SimpleGatewayServiceConfigure panel;
	ClientController controller;
	
	JFrame frame;
	
	/** if nameTemplate is null, the name is built from the customer */
	public ServiceConfigureGlassDialog(final JFrame frame, final ClientController controller, final String nameTemplate, final Customer customer, final boolean isBatch) {
		super(frame, 450, 420, true, false, false);
		this.frame = frame;
		this.controller = controller;
		
		// Any failure while centring is swallowed, so the dialog keeps the location the superclass
		// gave it.
		try {
			// layouting.
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			
			// Get the size of the screen
			Dimension screenSize = toolkit.getScreenSize();
			
			// Determine the new location of the window
			int x = (screenSize.width - getWidth()) / 2;
			// Centres the dialog: on a 1920x1080 screen a 450x420 window gets x = 735 and y = 330.
			int y = (screenSize.height - getHeight()) / 2;
			
			// Move the window
			setLocation(x, y);
		} catch(Throwable t) {
		}
		
		
		SimpleGatewayConfig conf = new SimpleGatewayConfig();
		if(nameTemplate == null) {
			// Backslashes replace the customer's slashes, so only the first slash separates the
			// prefix from the customer part, e.g. "Acme/East " becomes "<CUSTOMER>/Acme\East";
			// customer must be non-null on this path.
			conf.setName(new StringBuilder(String.valueOf(Language.DEFLANG.getString("CUSTOMER"))).append("/").append(customer.toString(false).replace('/','\\').trim()).toString());
		} else {
			conf.setName(SGServiceNameUtil.subsituteCustomerDetails(nameTemplate, customer));
		}
		// Without a controller no URL is requested and whatever value DEF_SERVER_URL already holds
		// is used.
		if(this.controller != null) {
			this.updateDefServerURLAndBlock();
		}
		
		conf.setURLs(new String[] {DEF_SERVER_URL});
		
		// Proxy settings cascade: the port and user are set only with a non-empty host, and the
		// password only with a non-empty user.
		if(DEF_PROXY_HOST != null && DEF_PROXY_HOST.length() > 0) {
			conf.setProxyHost(DEF_PROXY_HOST);
			conf.setProxyPort(DEF_PROXY_PORT);
			
			if(DEF_PROXY_USERNAME != null && DEF_PROXY_USERNAME.length() > 0) {
				conf.setProxyUser(DEF_PROXY_USERNAME);
				if(DEF_PROXY_PASSWORD != null && DEF_PROXY_PASSWORD.length() > 0) {
					conf.setProxyPass(DEF_PROXY_PASSWORD);
				}
			}
		}
		
		
		this.panel = new SimpleGatewayServiceConfigure(frame, conf, this, true, isBatch);
		this.getContentPane().add(this.panel);
		this.setFocusComponent(panel);
		// Must run after the panel is added and the focus component set, and before the dialog is
		// shown.
		this.init(false);
		this.setVisible(true);
	}

	/**
	 * Per-instance monitor shared by the waiting constructor and the response listener.
	 */
	Object SERVER_URL_LOCK = new Object();
	private void updateDefServerURLAndBlock() {
		// The request is sent while holding the lock, so a response handled on another thread
		// cannot notify before wait has released it; wait returns on notify or after at most 5000
		// ms.
		synchronized(SERVER_URL_LOCK) {
			// request the server URL from the remote side
			Message m = new Message(-1061158794);
			controller.doAsyncRemoteCommand(new ServerURLResponseListener(), m);
			try {
				SERVER_URL_LOCK.wait(5000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	class ServerURLResponseListener implements CommandResponseListener {
		public void response(Message m) {
			// The static field is updated before notifying, so the woken constructor reads the new
			// URL.
			DEF_SERVER_URL = m.getNextString();
			System.out.println("[ServerURLResponseListener] Got response " + DEF_SERVER_URL);
			synchronized(SERVER_URL_LOCK) {
				SERVER_URL_LOCK.notifyAll();
			}
		}
	}
	
	public void windowActivated(WindowEvent event) {}
	public void windowClosed(WindowEvent event) {}
	/**
	 * Closing only hides the dialog and leaves didInstallation unchanged.
	 */
	public void windowClosing(WindowEvent event) {
		this.setVisible(false);
	}
	public void windowDeactivated(WindowEvent event) {}
	public void windowDeiconified(WindowEvent event) {}
	public void windowIconified(WindowEvent event) {}
	public void windowOpened(WindowEvent event) { 
	}

	public boolean didInstallation = false;
	public boolean didInstallation() {
		return didInstallation;
	}
	public void done() {
		// The flag is set before hiding so callers waiting on visibility see the result; the panel
		// must be read after the notice is dismissed, and this path needs a non-null controller.
		didInstallation = true;
		this.setVisible(false);
		
		// request installation of service plugin.
		GlassOptionPane.showMessageDialog(
				frame, 
				Language.DEFLANG.getString("SIMPLEGATEWAY_INSTALL_REQUESTED_1") + "\n\n" + Language.DEFLANG.getString("SIMPLEGATEWAY_INSTALL_REQUESTED_2"), 
				Language.DEFLANG.getString("SIMPLEGATEWAY_INSTALL_REQUESTED_TITLE"), ImageLoader.getImageIcon("images/48/general/info.png"));
		
		SimpleGatewayConfig config = this.panel.createConfigFromSettings();
		boolean installShortcuts = this.panel.installShortcuts();
		this.controller.requestSimpleGatewayInstallation(config, installShortcuts);
	}
	public void cancelled() {
		didInstallation = false;
		this.setVisible(false);
	}
	
	/**
	 * Manual test harness: loads the English translations from a relative path, installs them as
	 * the default language and opens the dialog with no controller, so no server URL request is
	 * made.
	 */
	public static void main(String[] args) throws IOException {
		InputStream urlin = new FileInputStream("lib/translations/en.txt");
		byte[] tmp = DataUtils.readAll(urlin);
		urlin.close();
		SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
		
		Language.DEFLANG = language;

		SimpleHelpLiquidLnfFrame frame = new SimpleHelpLiquidLnfFrame();			
		frame.setSize(700, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		
		new ServiceConfigureGlassDialog(frame, null, "AUTODETECT", null, false);
	}
}
