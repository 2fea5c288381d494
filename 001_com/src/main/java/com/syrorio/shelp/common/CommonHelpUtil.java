/*
 * Runs the customer side of a remote support session inside a Swing root pane. It fetches
 * parameters and translations from the server codebase, loads native helpers, builds a branded
 * panel, and then leads the customer through an optional disclaimer and details form before a
 * Connector thread starts the session. processParameters sets the autoconnect, optional file
 * transfer, optional remote desktop and password flags that startCustomer and disclaimerAccepted
 * read later, so it must run before startCustomer. One ConnectionSettings object is filled in
 * stages, by the constructor, processParameters, the disclaimer checkboxes and detailsAccepted,
 * and every connecting path ends in a Connector. Subclasses supply the host, port, URLs and demo
 * customer type.
 */
package com.syrorio.shelp.common;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.NativeGrab;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerGUI;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.customer.details.DetailsListener;
import com.syrorio.shelp.customer.details.DetailsPanelGlassDialog;
import com.syrorio.shelp.customer.disclaimer.DisclaimerListener;
import com.syrorio.shelp.customer.disclaimer.DisclaimerPanelGlassDialog;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.ParamsParser;
import com.syrorio.shelp.util.TimerPanel;
import com.syrorio.tests.TestUtils;
import com.syrorio.tests.Testing;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.StreamUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.files.PermissionsUtil;
import utils.message.Message;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.components.FitImagePanel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.ResultPair;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassDialog;
import utils.swing.images.ImageLoader;
import utils.vm.VMFork;

/**
 * Implements the disclaimer and details listener callbacks so the glass dialogs can call back into
 * disclaimerAccepted, disclaimerRejected, detailsAccepted and detailsRejected. JWTestable lets a
 * test controller bind to this instance.
 */
public abstract class CommonHelpUtil implements DisclaimerListener, DetailsListener, JWTestable {

	/**
	 * Parsed from the details XML in startCustomer. It stays null if that fetch fails, and
	 * disclaimerAccepted treats null the same as having no fields.
	 */
	private CUIField[] detailFields;

	/**
	 * processParameters copies the host, port and connect URL into settings. loadTranslations and
	 * startCustomer trim the codebase back to its last slash before using it.
	 */
	public abstract String getHost();
	public abstract int getPort();
	public abstract String getConnectURL();
	public abstract String getCodeBase();
	public abstract String getDemoName();

	/**
	 * Only read by the constructor, and only when sdemoConnection is true.
	 */
	public abstract Customer getDemoCustomerType();

	public CommonHelpUtil(RootPaneContainer rpc, boolean sdemoConnection) {
		this.rpc = rpc;
		this.sdemoConnection = sdemoConnection;

		if(sdemoConnection)
			settings = new ConnectionSettings(getDemoCustomerType());
		else{
			// The reuse id is removed from the launch properties as soon as it is read, so a later
			// read of the property will not find it. An empty value means there is no id to reuse.
			String reuseCustomerID = JWLaunchProperties.getProperty("reuse_cust_id");
			JWLaunchProperties.deleteProperty("reuse_cust_id");

			if(reuseCustomerID.length() > 0){
				System.out.println("[CommonHelp] Reusing customer ID "+reuseCustomerID);

				settings = new ConnectionSettings(new Customer((byte)0, reuseCustomerID));
			}else{
				settings = new ConnectionSettings(new Customer((byte)0));
			}
		}
	}

	public ConnectionSettings getSettings() {
		return settings;
	}


	/**
	 * Hook that Connector calls after the GUI and controller are wired and before the callback
	 * request. It does nothing here, and subclasses can override it.
	 */
	public void customerConnectedNotice(ConnectionSettings cSettings){

		//do nothing
	}

	/**
	 * Builds a new ParameterHandler for the given codebase. If the fetch fails and no fetch on
	 * this instance has ever succeeded, it shows a server-down dialog and exits with status 1.
	 * Once one fetch has succeeded, later failures fall through. Errors in processParameters are
	 * only logged, so loadTranslations carries on.
	 */
	private void retrieveParametersFromServer(String codebase) throws Exception{

		//get parameters from server

		parameterHandler = new ParameterHandler(rpc,codebase);

		boolean connected = parameterHandler.retrieveParametersFromServer();

		if(!connected && !managedToConnectOnce){
			ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc,Language.get("SERVER_DOWN_TITLE"));

			dialog
			.setText(
					Language.get("SERVER_DOWN_TITLE"),
					Language.get("SERVER_DOWN_MESSAGE", new Object[]{getCodeBase()}),
					null);

			dialog.showDialog();

			System.exit(1);
		}else{
			managedToConnectOnce = true;
		}

		//process parameters

		try{
			System.out.println("[CommonHelpUtil] Processing parameters");

			processParameters();

			System.out.println("[CommonHelpUtil] Parameters all processed");
		}catch(Throwable t){
			System.out.println("[CommonHelpUtil] Error while processing parameters: "+t);
			t.printStackTrace();
		}

	}

	/**
	 * Clearing the icon lets the text replace the animated arrow. connectingLabel is null until a
	 * Connector has run, and the empty catch absorbs the resulting exception, so early calls do
	 * nothing.
	 */
	public void setInfoText(String s){
		try{
			connectingLabel.setIcon(null);
			connectingLabel.setText(s);
			connectingLabel.repaint();
			updateFrame();
		}catch(Exception e){
		}
	}

	/**
	 * Unlike setInfoText, this method checks for null itself.
	 */
	public void setInfoIcon(ImageIcon ii){
		if(connectingLabel!=null)
			connectingLabel.setIcon(ii);
	}

	/**
	 * sui is created by Connector.run, so a call made before that has no effect.
	 */
	public void inQueue(){
		if(sui==null)return;

		sui.setVisible(true);
	}

	/**
	 * Created in startCustomer. They are placed on the disclaimer only when the matching optional
	 * flag is set, and disclaimerAccepted reads them only in that case.
	 */
	JCheckBox ftpcheck;
	JCheckBox rdpcheck;
	private ServerGUI serverGUI;
	/**
	 * Shown in the footer. Connector renames it with reset as the session moves from queue to help
	 * session, and initStatusListener also hands it out as the status listener.
	 */
	protected TimerPanel timer = new TimerPanel("customer entering details",false);

	RootPaneContainer rpc;

	ParameterHandler parameterHandler;

	/**
	 * Key/value map parsed from AUTOCONNECT or from the text after the comma in connectnow. It is
	 * later passed to settings.parseAutoConnectInformation.
	 */
	HashMap autoparams = null;
	boolean autoconnect = false;
	boolean optionalautoconnect = false;
	boolean ftpoptional = false;
	boolean rdpoptional = false;

	private String invitationID = null;
	private boolean managedToConnectOnce = false;

	/**
	 * Host, port and URL are applied even when parameterHandler is null, as in main; everything
	 * after that needs a handler. connectnow is read after AUTOCONNECT, so it can turn autoconnect
	 * back off. Example: "optional,xyz" gives a comma index of 8 and the command "optional", so
	 * both autoconnect flags are set and "xyz" is parsed as details.
	 */
	public void processParameters(){

		//apply url etc

		settings.host = getHost();
		settings.port = getPort();
		settings.url = getConnectURL();

		if(parameterHandler==null)return;

		//apply parameters

		String acon = parameterHandler.getParameter("AUTOCONNECT");

		if(acon!=null){
			// Any AUTOCONNECT value turns autoconnect on. Only a leading "on," is stripped before
			// the rest is parsed as parameters.
			if(acon.startsWith("on,"))acon = acon.substring("on,".length());

			autoparams = ParamsParser.parseParams(acon);
			autoconnect = true;
		}

		// A non-empty invitation id makes startCustomer connect at once, with no disclaimer.
		settings.invitationID = getStringParameterNullIfEmpty("invite");
		settings.requestElevation = getStringParameterNullIfEmpty("requestelevation");

		String cnow = parameterHandler.getParameter("connectnow");

		if(cnow!=null){
			System.out.println("[CommonHelpUtil] Found connect now parameter "+cnow);
			cnow = cnow.trim();

			// A connectnow that is blank after trimming is ignored completely.
			if(cnow.length()>0){
				// The first comma separates the command from the details. Without a comma the
				// whole string is the command, and no details are parsed.
				int command = cnow.indexOf(',');

				if(command==-1)
					command = cnow.length();

				String commandString = cnow.substring(0,command);

				if(commandString!=null){
					commandString = commandString.toLowerCase();

					// These are prefix checks, so "nope" or "offline" also count as off. Any
					// command that does not match off or "optional", such as "yes" or "1", counts
					// as on.
					if(commandString.startsWith("no") ||
							commandString.startsWith("false") ||
							commandString.startsWith("off")){
						System.out.println("[CommonHelpUtil] Connectnow is off");
						autoconnect = false;
						optionalautoconnect = false;
					}else if(commandString.startsWith("optional")){
						System.out.println("[CommonHelpUtil] Connectnow is optional");
						autoconnect = true;
						optionalautoconnect = true;
					}else{
						System.out.println("[CommonHelpUtil] Connectnow is on");
						autoconnect = true;
						optionalautoconnect = false;
					}

					//get the details

					if(command < cnow.length()){
						cnow = cnow.substring(command+1);
						autoparams = ParamsParser.parseParams(cnow);

						//apply details
						settings.parseAutoConnectInformation(autoparams);
					}
				}
			}
		}

		// Technician and group filters apply only to non-demo connections.
		if(!sdemoConnection){
			settings.technicianFilter = getStringParameterNullIfEmpty("technician");
			settings.technicianGroupFilter = getStringParameterNullIfEmpty("techniciangroup");
		}

		// A null result means the parameter is absent or blank, and settings.chat keeps its
		// current value.
		Boolean result
		= getBooleanParameter("chat");

		if(result!=null)
			settings.chat = result;

		String s = parameterHandler.getParameter("filetransfer");

		// Unlike connectnow, these are exact matches after lowercasing and trimming. "option" or
		// "optional" enables the feature and offers a checkbox, and any other value simply enables
		// it.
		if(s!=null){
			s = s.toLowerCase().trim();

			if(s.equals("no") || s.equals("off") || s.equals("false")){
				settings.ftp = false;
			}else{

				if(s.equals("option") || s.equals("optional")){
					ftpoptional = true;
					settings.ftp = true;
				}else{
					settings.ftp = true;
				}
			}
		}

		s = parameterHandler.getParameter("remotedesktop");

		if(s!=null){
			s = s.toLowerCase().trim();

			if(s.equals("no") || s.equals("off") || s.equals("false")){
				settings.rdp = false;
			}else{

				if(s.equals("option") || s.equals("optional")){
					rdpoptional = true;
					settings.rdp = true;
				}else{
					settings.rdp = true;
				}
			}
		}

		// requirePassword forces disclaimerAccepted to show the details dialog even when there are
		// no detail fields.
		result
		= getBooleanParameter("password_required");

		if(result!=null)
			requirePassword = result;
	}

	/**
	 * Returns the trimmed value, or null if the parameter is absent or only whitespace.
	 * parameterHandler must already be set, which processParameters checks before it calls this.
	 */
	public String getStringParameterNullIfEmpty(String key){
		String s = parameterHandler.getParameter(key);

		if(s==null || s.trim().length()==0) return null;

		return s.trim();
	}

	/**
	 * Three-state result: null when absent or blank, FALSE for "no", "off" or "false" in any case,
	 * and TRUE for any other text.
	 */
	public Boolean getBooleanParameter(String key){
		String s = parameterHandler.getParameter(key);

		if(s==null || s.trim().length()==0) return null;

		s = s.toLowerCase().trim();

		if(s.equals("no") || s.equals("off") || s.equals("false")){
			return Boolean.FALSE;
		}else{
			return Boolean.TRUE;
		}
	}

	/**
	 * Same parsing as the three-state version, but an absent or blank parameter returns
	 * defaultResult.
	 */
	public boolean getBooleanParameter(String key, boolean defaultResult){
		String s = parameterHandler.getParameter(key);

		if(s==null || s.trim().length()==0) return defaultResult;

		s = s.toLowerCase().trim();

		if(s.equals("no") || s.equals("off") || s.equals("false")){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Order matters: parameters first, then the primary translations, then the secondary ones. A
	 * null DEFLANG_SRC aborts with an exception, while a failure fetching secondary translations
	 * is only printed.
	 */
	public void loadTranslations() throws Exception{

		String codebase = getCodeBase();

		codebase = codebase.substring(0,codebase.lastIndexOf('/')+1);

		if(!codebase.endsWith("/")) codebase+="/";

		retrieveParametersFromServer(codebase);

		Language.loadTranslations();

		if(Language.DEFLANG_SRC==null){

			System.out.println("[CommonHelpUtil] DEFLANG_SRC is null?");

			throw new Exception();
		}

		try{
			//now we have the primary translations, initiate a connection to the server
			// and try to get the rest

			System.out.println("[CommonHelpUtil] About to call downloadSecondaryTranslations");
			Language.downloadSecondaryTranslations(codebase);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

	private void setExecutable(File targetDir , String filename){
		File targetFile = new File(targetDir, filename);
		PermissionsUtil.setExecutableForMe(targetFile);
	}

	/**
	 * Each native singleton is started in its own try, so one failure does not stop the others,
	 * and the outer catch keeps every error from reaching the caller. The two mouse mover flags
	 * set here are later passed to the controller in Connector, so this should run before any
	 * Connector starts.
	 */
	public void loadNativeLibraries(boolean launchMouseMover)
	{
		try{
			NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());

			try{
				NativeUtils.getInstance();
			}catch(Throwable t){
				System.out.println("[CommonHelp] \tLibrary Loader Failed ("+t.getMessage()+")");
			}

			try{
				NativeScreenUtil.getInstance();
			}catch(Throwable t){
				System.out.println("[CommonHelp] \tScreen Utility Failed ("+t.getMessage()+")");
			}

			try{
				NativeGrab.getInstance();
			}catch(Throwable t){
				// Some throwables carry no message, so the whole throwable is printed instead.
				if(t.getMessage()==null)
					System.out.println("[CommonHelp] \tFailed ("+t+")");
				else
					System.out.println("[CommonHelp] \tFailed ("+t.getMessage()+")");
			}

			setExecutable(JWSystem.getAppFolder(), "elev_mac");

			if(CentralDebugging.ENABLE_NATIVE_HOOKS){
				setupInputCapture();
			}

			// Set the native java launcher for the VM fork factory
			File nativeLauncher = JWSystem.getNativeJavaLauncher();
			if (nativeLauncher != null) {
				VMFork.overrideDefaultJavaExe(nativeLauncher.getAbsolutePath());
			}

			if(launchMouseMover){

				try{
					mmovefailedCompletely = false;
					mmoveRestrictedLaunched = false;
					String classPath = System.getProperty("java.class.path");
					String pathSeparator = System.getProperty("path.separator");
					// The class path is split into separate jar paths for the mouse mover process.
					String[] jarPaths = classPath.split(pathSeparator);

					// Launch mouse mover
					if(MouseMover.mouseMoverRequired()){
						System.out.println("[CommonHelp] Mouse utility required. ");
						try{
							// When elevation is not wanted, the throw sends control straight to
							// the unelevated fallback below, which marks the mover as restricted.
							if(!settings.shouldElevateMouseMover()){
								throw new Throwable("MouseMover elevation not requested");
							}
							MouseMover.getInstance(jarPaths,true,true);
						}catch(Throwable t){
							System.out.println("[CommonHelpUtil] Mouse mover startup failed. Requesting unelevated instance.");
							t.printStackTrace();
							MouseMover.getInstance(jarPaths,true,false);
							mmoveRestrictedLaunched = true;
						}
					}else{
						// No mover is started now; the jar paths are stored for a later launch.
						MouseMover.setPathsForFutureUse(jarPaths);
					}

				}catch(Throwable t){
					// Reached when even the unelevated fallback throws, or when reading the class
					// path fails.
					mmovefailedCompletely = true;
					t.printStackTrace();
				}
			}

		}catch(Throwable e){
			e.printStackTrace();
		}

	}

	boolean mmovefailedCompletely = false;
	boolean mmoveRestrictedLaunched = false;

	/**
	 * Set once in the constructor. Demo connections skip the technician filters, content pane
	 * setup and network detection, and they always connect automatically.
	 */
	boolean sdemoConnection = false;

	/**
	 * Runs only when ENABLE_NATIVE_HOOKS is set. Each hook is installed on its own named thread,
	 * so neither install call holds up the caller or the other hook. Nothing is started if
	 * NativeUtils failed to initialise.
	 */
	private void setupInputCapture(){

		System.out.println("[CommonHelpUtil] Setting up keyboard capture hook");

		if(NativeUtils.getInstance() != null){
			new Thread("KeyboardHook"){
				@Override
				public void run(){
					System.out.println("[CommonHelpUtil] Loading keyboard hook.");
					NativeUtils.getInstance().installKeyboardHookAndBlockThread(null);
				}
			}.start();

			new Thread("MouseHook"){
				@Override
				public void run(){
					System.out.println("[CommonHelpUtil] Loading mouse hook.");
					NativeUtils.getInstance().installMouseHook();
				}
			}.start();
		}else{
			System.out.println("[CommonHelpUtil] Cannot set up keyboard capture hook as NativeUtils was not initialised.");
		}
	}

	public static String getDomainName(String url) throws URISyntaxException {

		URI uri = new URI(url);
		String domain = uri.getHost();

		return domain;
	}

	/**
	 * Returning a null input context keeps input methods off this panel, which holds each screen
	 * of the flow in turn.
	 */
	JPanel main = new JPanel(){
		@Override
		public InputContext getInputContext(){
			return null;
		}
	};
	/**
	 * Created again by each Connector run to host the ServerGUI. It stays hidden until the session
	 * is waiting or connected.
	 */
	JPanel sui;

	ConnectionSettings settings = null;


	private JLabel connectingLabel;

	/**
	 * Manual harness that points an anonymous subclass at a local port and runs processParameters
	 * without a handler, so only host, port and URL are set. It then drives the GUI through the
	 * connected and finished states after fixed delays. serverGUI only exists once the Connector
	 * thread has run, and the first sleep waits for that.
	 */
	public static void main(String[] args) throws URISyntaxException, IOException, InterruptedException{

		Language.loadTranslations();

		SimpleHelpLiquidLnfFrame frame = SimpleHelpLiquidLnfFrame.getTestFrame();

		CommonHelpUtil test = new CommonHelpUtil(frame, false) {

			@Override
			public String getHost() {
				return "localhost";
			}

			@Override
			public int getPort() {
				return 5401;
			}

			@Override
			public String getConnectURL() {
				return "http://localhost:5401";
			}

			@Override
			public String getCodeBase() {
				return "http://localhost:5401/";
			}

			@Override
			public String getDemoName() {
				return null;
			}

			@Override
			public com.syrorio.shelp.proxy.types.Customer getDemoCustomerType() {
				return null;
			}
		};

		frame.getContentPane().add(test.main);

		frame.setVisible(true);

		ClientBranding.loadBrandingFromServer(test.getCodeBase());

		test.processParameters();

		test.startCustomer();

		//hope off to sleep for 3 seconds;

		Thread.sleep(3000);

		test.serverGUI.setTechnicianConnectedStatus(true, "Alex", "lingo", System.currentTimeMillis());
		test.serverGUI.setConnected();
		test.serverGUI.setAvatar(FileUtil.readFile("/Users/atester/Desktop/avatar.png"), "atester", "Alex");

		//now disconnect

		Thread.sleep(2000);

		test.serverGUI.setFinished();
	}

	/**
	 * Set by Connector.run when a connection attempt begins.
	 */
	protected boolean started = false;

	/**
	 * Builds the frame of banner, main panel and footer, then takes one of three routes. It
	 * connects at once for non-optional autoconnect, demo sessions or invitations. In test mode it
	 * connects with preset options. Otherwise it fetches the disclaimer and detail fields and
	 * starts the disclaimer flow.
	 */
	public void startCustomer(){

		try{
			main.setOpaque(true);
		}catch(Exception e1){
		}


		System.out.println("[CommonHelp] SimpleHelp customer console started");


		try{
			// Installs a SecurityManager whose permission checks accept every request. Any error,
			// including a runtime that no longer allows a SecurityManager to be set, is ignored.
			System.setSecurityManager(new SecurityManager(){
				@Override
				public void checkPermission(Permission perm) {
					// allow anything.
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
					// allow anything.

				}
			});
		}catch(Throwable e1){
		};


		// Demo connections keep their existing glass dialogs.
		if(!sdemoConnection){
			try{
				GlassDialog.clearAllGlassDialogs();
			}catch(Throwable tt){
				tt.printStackTrace();
			};
		}

		ftpcheck = new JCheckBox(Language.get("ALLOW_REMOTE_FTP"),true);
		rdpcheck = new JCheckBox(Language.get("ALLOW_REMOTE_DESKTOP"),true);

		JPanel mainPanel = new JPanel();

		mainPanel.setLayout(new BorderLayout(0,0));

		// Caps the banner's preferred height at 300 pixels, so a tall splash image cannot push the
		// main panel out.
		northBrand = new FitImagePanel(){
			@Override
			public Dimension getPreferredSize(){
				Dimension dim = super.getPreferredSize();
				if(dim.height>300)
					dim.height = 300;
				return dim;
			}

		};

		BufferedImage splashImage
		= ClientBranding.get().getSplashImage(false);

		// Only show the image if we were able to load something.
		if(splashImage != null)
			northBrand.setImage(new ImageIcon(splashImage).getImage());


		southBrand = new JPanel();

		southBrand.setBorder(BorderFactory.createMatteBorder(1,0,0,0,SHStyle.BORDER_COLOR));

		GridBagLayout gbl = new GridBagLayout();

		southBrand.setLayout(gbl);

		// If the translation is only the bare version prefix, the build version is appended. A
		// missing translation becomes an empty label.
		String version = Language.get("SIMPLEHELP_HELP_VERSION");

		if(version!=null)
			version = version.trim();

		if(version==null)
			version = "";

		if(version.equals("SimpleHelp v"))
			version+=" "+Version.get();

		JLabel versionLabel = new JLabel(version,SwingConstants.RIGHT);
		JLabel secureLabel = new JLabel();
		secureLabel.setIcon(ImageLoader.getImageIcon("images/16/general/padlock.png"));
		secureLabel.setText(Language.get("SECURE_SHORT"));
		secureLabel.setToolTipText(Language.get("SECURE_LONG"));
		secureLabel.setHorizontalAlignment(SwingConstants.CENTER);

		timer.setFont(timer.getFont().deriveFont(Font.PLAIN));

		// The grid uses columns 0, 2 and 3, so column 1 stays empty. The constraints, not the
		// order the components are added in, decide where each one sits.
		gbl.setConstraints(timer,new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));
		gbl.setConstraints(secureLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
		gbl.setConstraints(versionLabel,new GridBagConstraints(3,0,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,0,5),0,0));

		// Computed once from the preferred widths at build time. The listener hides the secure
		// label when the footer is narrower than this and shows it again once it is wide enough.
		// textVisible stops repeated setVisible calls on every resize.
		int minRequiredWidth = timer.getPreferredSize().width + secureLabel.getPreferredSize().width + versionLabel.getPreferredSize().width;
		southBrand.addComponentListener(new ComponentAdapter(){
			private boolean textVisible = true;
			@Override
			public void componentResized(ComponentEvent e){
				Component c = (Component) e.getSource();
				if(minRequiredWidth > c.getWidth() && textVisible){
					textVisible = false;
					secureLabel.setVisible(false);
				}else if(minRequiredWidth <= c.getWidth() && !textVisible){
					textVisible = true;
					secureLabel.setVisible(true);
				}
			}
		});

		southBrand.add(versionLabel);
		southBrand.add(timer);
		southBrand.add(secureLabel);

		mainPanel.add(main,BorderLayout.CENTER);
		mainPanel.add(southBrand,BorderLayout.SOUTH);
		mainPanel.add(northBrand,BorderLayout.NORTH);

		// Demo connections leave the root pane's content untouched and skip the request URL and
		// network setup.
		if(!sdemoConnection){
			rpc.getContentPane().setLayout(new GridLayout(1,1));
			rpc.getContentPane().add(mainPanel);

			// The update URL becomes the customer's request URL, and its host becomes the request
			// domain. A host that cannot be parsed is only logged.
			String updateURL = JWSystem.getUpdateURL();

            if (updateURL != null) {
                settings.getCustomer().setRequestURL(updateURL);

                try {
                    String domainName = getDomainName(updateURL);
                    settings.getCustomer().setRequestDomain(domainName);
                } catch (Throwable t) {
                    System.out.println("[CommonHelpUtil] Warning. Unable to parse domain name " + updateURL
                            + " (" + t.getMessage() + ")");
                }
            }

			settings.getCustomer().detectNetworkSettings();
		}


		// An optional autoconnect does not connect here; it goes through the disclaimer and
		// prefilled details instead.
		if((autoconnect && optionalautoconnect==false) || sdemoConnection

				|| settings.invitationID!=null ){

			System.out.println("[CommonHelp] Automatic server connection initiated");

            new Connector(settings).start();

        }else{

			// Test mode enables chat and file transfer and skips the disclaimer. If a deferred
			// test control host is set, it binds to it first, and a binding failure exits with
			// status 1.
			if(Testing.amTesting()){

				System.out.println("[RS Testing] Automatically entering in test customer details");

				//Customer can chat, use the ftp, etc.
				settings.chat = true;
				settings.ftp = true;

                String deferTestControlHost = JWLaunchProperties.getPropertyPossiblyNull("INFO_CUST_DEFER");
                if (deferTestControlHost != null) {
                    // Bind into testcontrol.
                    try {
                        JWTestControl.shareJWT(this, deferTestControlHost,
                            TestUtils.TESTCONTROL_PORT);
                    }
                    catch(IOException x) {
                        x.printStackTrace();
                        System.exit(1);
                    }

                }

                // Launch the customer
				new Connector(settings).start();


			}else{

				String codebase = getCodeBase();

				codebase = codebase.substring(0,codebase.lastIndexOf('/')+1);

				if(!codebase.endsWith("/")) codebase+="/";

				// Caching is off, so each start fetches a fresh copy. Any failure leaves
				// disclaimer null, which is later treated as having no disclaimer.
				String disclaimerUrl = codebase+"simplehelpdisclaimer.txt?language="+Language.DEFLANG_ID;

				System.out.println("[CommonHelp] Retrieving SimpleHelp disclaimer...");

				String disclaimer = null;
				try{
					URL url = new URL(disclaimerUrl);
					URLConnection urlc = url.openConnection();
					urlc.setUseCaches(false);
					InputStream in = urlc.getInputStream();
					try{
						disclaimer = StreamUtils.readAllAsStringUTF8(in);
					}finally{
						in.close();
					}
				}catch(Throwable t){
					System.out.println("[CommonHelp] Unable to fetch disclaimer ("+t.getMessage()+")");
					t.printStackTrace();
				}

				System.out.println("[CommonHelp] Retrieving SimpleHelp details...");

				//now fetch the details
				String detailsUrl = codebase+"simplehelpdetails.txt";

				try{
					URL detailsurl = new URL(detailsUrl);
					URLConnection detailsurlc = detailsurl.openConnection();
					detailsurlc.setUseCaches(false);
					InputStream din = detailsurlc.getInputStream();
					try{
						String detailXML = StreamUtils.readAllAsStringUTF8(din);

						detailFields = CUIFieldRepository.fieldsFromXML(detailXML);
					}finally{
						din.close();
					}

					for(CUIField field : detailFields){
						field.setDisplayLabel(Language.get(field.getLabel()));
						System.out.println("[CommonHelp] Setting displaylabel for "+field.getLabel()+" to "+field.getDisplayLabel());
					}

				}catch(Throwable t){
					System.out.println("[CommonHelp] Unable to fetch details ("+t.getMessage()+")");
				}

				//Customer needs to agree to the disclaimer, then enter their details

				main.removeAll();
				main.setLayout(new BorderLayout());

				JPanel options = new JPanel();

				// N counts the optional checkboxes. With N of 0, GridLayout still accepts the
				// panel, because zero rows means any number of rows.
				int N=0;

				if(ftpoptional){
					N++;
					options.add(ftpcheck);
				}

				if(rdpoptional){
					N++;
					options.add(rdpcheck);
				}

				options.setLayout(new GridLayout(N,1));

				System.out.println("[CommonHelp] Showing disclaimer...");
				updateFrame();

				// A blank or missing disclaimer goes straight to disclaimerAccepted. The
				// checkboxes start selected, so optional features are then enabled.
				if(disclaimer==null || disclaimer.trim().length()==0){
					disclaimerAccepted();
				}else{
					new DisclaimerPanelGlassDialog(Language.DEFLANG,rpc,this,disclaimer,options);
				}

			}

		}

	}



	/**
	 * Rejecting the details ends the same way as rejecting the disclaimer.
	 */
	public void detailsRejected(){
		disclaimerRejected();
	}

	/**
	 * Replaces the main panel with the rejection message, and no connection is made.
	 */
	public void disclaimerRejected(){

		main.removeAll();

		main.setLayout(new GridLayout(1,1));

		main.add(new JLabel(Language.get("DISCLAIMER_REJECTED_MSG"),SwingConstants.CENTER));

		updateFrame();
	}

	/**
	 * Checkbox states override settings only for features marked optional. The details dialog is
	 * needed when there are detail fields or a password is required. An optional autoconnect
	 * applies its parameters and shows a prefilled dialog, a customer who already has details
	 * connects directly, and everyone else gets an empty dialog.
	 */
	public void disclaimerAccepted(){
		//read the optional file transfer / remote desktop checkboxes
		if(ftpoptional)
			settings.ftp = ftpcheck.isSelected();

		if(rdpoptional)
			settings.rdp = rdpcheck.isSelected();

		try{
			main.removeAll();
		}catch(Throwable t){
			//firefox java bug workaround
			System.out.println("[CommonHelp] Caught firefox removeAll error (1).");
		}

		main.setLayout(new GridLayout(1,1));

		System.out.println("[CommonHelp] Showing details dialog.");

		updateFrame();

		DetailsPanelGlassDialog dp = null;
		if(detailFields!=null)
			System.out.println("[CommonHelp] Details fields are: "+Arrays.toString(detailFields));
		else
			System.out.println("[CommonHelp] Details fields are <<null>>");

		if((detailFields!=null && detailFields.length>0) || requirePassword){

			if(autoconnect && optionalautoconnect){
				settings.parseAutoConnectInformation(autoparams);
				dp = new DetailsPanelGlassDialog(Language.DEFLANG,rpc,this,detailFields,requirePassword,settings);
			}else if(settings.getCustomer().hasDetails()){
				//launch connection
				new Connector(settings).start();
			}else{
				dp = new DetailsPanelGlassDialog(Language.DEFLANG,rpc,this,detailFields,requirePassword,settings);
			}

			if(dp!=null)
				dp.setFocus();
		}else{
			//skip the details

			detailsAccepted(new ResultPair[0],settings.queuePassword);
		}


	}

	boolean requirePassword = false;

	/**
	 * Each value is cut to 500 characters. An empty result becomes one pair with an empty key and
	 * the operating system user name. A blank first value is also replaced by that name, so a
	 * customer who leaves the first field empty is queued under their login name.
	 */
	public void detailsAccepted(ResultPair[] r, String queuePassword){

		for(int i=0;i<r.length;i++){

			String value = r[i].getValue();

			//put a length limit on all entered values

			if(value.length()>500){
				value = value.substring(0,500);
			}

			r[i].setValue(value);
		}

		if(r.length==0){
			r =  new ResultPair[]{new ResultPair("",System.getProperty("user.name"))};
		}

		if(r[0].getValue().length()==0){
			r[0].setValue(System.getProperty("user.name"));
		}

		settings.setCollectedDetails(r);
		settings.queuePassword = queuePassword;

		//customer should be held in a chat queue
		new Connector(settings).start();

	}

	/**
	 * Revalidates the main panel, then invalidates and repaints the content pane, so that swapped
	 * children are laid out and shown.
	 */
	public void updateFrame(){
		main.revalidate();
		main.repaint();
		rpc.getContentPane().invalidate();
		rpc.getContentPane().repaint();
	}

	/**
	 * The controller created by the most recent Connector run.
	 */
	public SDesktopServerController controller;

	/**
	 * Filled by registerForCleanup; Connector adds each controller it creates.
	 */
	ArrayList cleanup = new ArrayList();
	private JPanel southBrand;
	private FitImagePanel northBrand;

	public void registerForCleanup(Object o){
		cleanup.add(o);
	}

	/**
	 * Stops the backwards connection of each registered controller. Any other non-null object is
	 * only reported. Each entry has its own try, so one failure does not skip the rest, and the
	 * list is not cleared, so a second call repeats the work.
	 */
	public void cleanup(){
		// call cleanup on all of the objects.
		for (int i = 0; i < cleanup.size(); i++) {
			try{
				Object o = cleanup.get(i);
				if(o instanceof SDesktopServerController){
					SDesktopServerController con = (SDesktopServerController)o;
					con.stopBackwardsConnection();
				}else if(o != null){
					// don't know what to do with this object.
					System.out.println("[CommonHelp] WARNING: unsure how to clean up " + o.getClass().getName());
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
	}

	/**
	 * Connection thread. Each start builds a new sui, ServerGUI and controller. Its settings field
	 * shadows the outer one but is given the same object by every caller in this class.
	 */
	public class Connector extends Thread{

		private ConnectionSettings settings;

		public Connector(ConnectionSettings settings){
			this.settings = settings;
		}

		public void run(){

			started = true;

			//finalise the settings
			if(!(settings.url!=null && settings.url.length()>0)){
				settings.url = "http://"+settings.host+":"+settings.port+"/technician";
			}

			System.out.println("[CommonHelp] Attempting to establish remote session to '"+settings.url+"'");

			// Static flags on SimpleDesktopServer, set before the connection is made, so they
			// affect the whole process.
			SimpleDesktopServer.callback_only = true;
			SimpleDesktopServer.callback_via_proxy_server = true;

			try{
				// invokeAndWait makes sure connectingLabel exists on the event thread before the
				// GUI callbacks below call setInfoText. A failure is printed and the connection
				// attempt continues.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run(){
						try{
							main.removeAll();
						}catch(Throwable t){
						}

						// Make connecting label
						main.setLayout(new BorderLayout());
						connectingLabel = new JLabel(Language.DEFLANG.getString("CONNECTING"));
						connectingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
						connectingLabel.setHorizontalAlignment(SwingConstants.CENTER);
						connectingLabel.setIcon(new ArrowAnimatedIcon());
						main.add(connectingLabel,BorderLayout.CENTER);
						timer.reset("customer in queue for");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}


			if(!sdemoConnection){
				try{
					rpc.getContentPane().repaint();
				}catch(Exception e1){
				}

				try{
					updateFrame();
				}catch(Exception e1){}
			
            }

			sui = new JPanel();

			sui.setLayout(new BorderLayout());
			sui.setVisible(false);

			System.out.println("[CommonHelp] Creating customer GUI...");

			// The overrides pass state changes to the outer panel. Finished stops the timer and
			// shows a notice. Waiting shows sui with the in-queue text and group icon, with the
			// icon set after the text because setInfoText clears it. Connected swaps the main
			// panel's contents for sui.
			serverGUI = new ServerGUI(Language.DEFLANG,rpc,sui,sdemoConnection,false){
				public void setFinished(){
					super.setFinished();
					CommonHelpUtil.this.timer.stop();
					CommonHelpUtil.this.setInfoText(Language.get("NO_LONGER_CONNECTED"));
				}

				@Override
				public void setWaiting(){
					super.setWaiting();

					CommonHelpUtil.this.inQueue();
					CommonHelpUtil.this.setInfoText(Language.get("IN_QUEUE_MSG"));
					CommonHelpUtil.this.setInfoIcon(ImageLoader.getImageIcon("images/24/people/group.png"));
				}

				@Override
				public void setConnected(){
					super.setConnected();

					CommonHelpUtil.this.main.removeAll();
					CommonHelpUtil.this.sui.setVisible(true);
					CommonHelpUtil.this.main.add(CommonHelpUtil.this.sui, BorderLayout.CENTER);
					CommonHelpUtil.this.sui.repaint();
					CommonHelpUtil.this.main.repaint();
				}
			};
			sui.setVisible(false);

			// The sizes are read before any change. The banner is hidden when the chat panel is
			// under 200 pixels tall, and shown again when the chat height minus the banner height
			// exceeds 200. Example: a chat height of 450 with a 200 pixel banner gives 250, so the
			// banner is shown.
			sui.addComponentListener(new ComponentListener(){
				@Override
				public void componentResized(ComponentEvent e){
					final int northBrandHeight = northBrand.getHeight();
					final boolean isVisible = northBrand.isVisible();
					// If the window is too small, it can cut out the chat panel.
					// Use the ServerGUI to get the chat panels preferred size.
					if(serverGUI.getChatPanelHeight() < 200 && isVisible){
						northBrand.setVisible(false);
					}

					// If there's a lot of extra space, show the graphic
					if(serverGUI.getChatPanelHeight() - northBrandHeight > 200 && !isVisible){
						northBrand.setVisible(true);
					}
				}

				@Override
				public void componentMoved(ComponentEvent e){
				}

				@Override
				public void componentShown(ComponentEvent e){
				}

				@Override
				public void componentHidden(ComponentEvent e){
				}
			});

			System.out.println("[CommonHelp] Creating customer controller...");

			SDesktopServerController con = new SDesktopServerController(Language.DEFLANG);
			controller = con;

			// Registered so cleanup can later stop its backwards connection.
			registerForCleanup(con);

			System.out.println("[CommonHelp] Initialising customer console...");

			if(!settings.chat)
				serverGUI.setNoChat();

			serverGUI.init(con,settings.getCustomer().getUsefulHumanReadableName());
			serverGUI.setCustomer(settings.getCustomer());

			con.setGUI(serverGUI);

			// Reports the mouse mover as failed whether it failed outright or only started
			// unelevated.
			con.setMouseMoverFailed(mmovefailedCompletely || mmoveRestrictedLaunched);
			con.setSimpleDemoConnection(sdemoConnection);

			serverGUI.setEnabled(false);

			notifyUserConnected(settings);

			if(JWTestControl.amDeferred()){
				JWTesting.reportSuccess("Remote Support Customer Join Queue");
			}

			// Success switches to the connected view on the event thread. Failure calls
			// setFinished on this thread, which stops the timer and shows the disconnected notice.
			if(serverGUI.requestCallbackConnection(settings, initStatusListener())){

				if(JWTestControl.amDeferred()){
					JWTesting.reportSuccess("Remote Support Customer In Session");
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run(){
						//Set GUI connected message
						sui.setVisible(true);
						serverGUI.setConnected();
					}
				});
			}else{

				// Set connection to finished.
				serverGUI.setFinished();
			}

			// Runs after either outcome, renaming the timer for the session phase.
			timer.reset("customer in help session with technician for");
		}

		private void notifyUserConnected(ConnectionSettings cSettings){
			customerConnectedNotice(cSettings);
		}
	}

	/**
	 * Protected so subclasses can supply a different listener; by default it is the footer timer.
	 */
	protected NodeLinkStatusListener initStatusListener(){
		return timer;
	}
	static{
		SimpleHelpLiquidLnfFrame.setLnf();
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
	}
	
    public String getTestableAppName() {
        return TestUtils.APP_RS_CUST;
    }
    
    /**
     * Test control messages are accepted and ignored.
     */
    public void call(String method, Message msg) throws IOException {
    }
    
    /**
     * Reports the failure when it can, printing any error from the report, then exits with status
     * 1.
     */
    public void testControlConnectionFailed() {
    	System.out.println("[Testing] JWTestControl connection failed, exiting");
        try {
            JWTesting.reportFail("JWTestControl connection failed to CommonHelpUtil", "");
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        System.exit(1);
    }
}
