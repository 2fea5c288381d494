/*
 * Provides a Swing panel and a standalone entry point for configuring a remote access client. It
 * covers the machine name and group, the list of gateway server URLs, the machine password, access
 * permissions, the HTTP proxy, and starting or removing the background service. In the interactive
 * path, main builds a frame holding one instance. Its constructor builds the sections, loads a
 * SimpleGatewayConfig from disk or from the caller, and starts URLTester threads that probe each
 * server by UDP and HTTP and update the list icons. Interactive save, install and remove each fork
 * a separate manage-service virtual app, then block on INSTALL_REMOVE_LOCK until a reply arrives
 * over a mapped-file channel or 30 seconds pass. main can also skip the UI entirely: it performs a
 * silent install or uninstall driven by command-line arguments or launch properties, or only
 * writes a default config on a machine without a display.
 */
package com.syrorio.sgateway;

import com.syrorio.shelp.mdupload.fs.FSPane.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.ClientManagement;
import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.MainWindow;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.sgateway.ui.GroupSelectionPanel;
import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.sgateway.ui.SimpleGatewayGroupUI;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.StreamUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jwrapper.JWParameteriser;
import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWInstallApp;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.JWUninstallApp;
import jwrapper.logging.ProcessResult;
import jwrapper.updater.JWLaunchProperties;

import utils.files.PermissionsUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.ostools.osx.OSXAdapter;
import utils.stream.MappedChannel;
import utils.stream.URLUtil;
import utils.string.HexData;
import utils.string.StringUtil;
import utils.swing.JFixedWidthPasswordField;
import utils.swing.JFixedWidthTextField;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.TitleBorderPanel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

@SuppressWarnings("serial")
public class SimpleGatewayServiceConfigure extends JPanel implements ActionListener, ItemListener {
    public static final String SG_NOT_FORK_MORE = "SimpleGatewayServiceConfigure_not_fork_more";
    
    /**
     * Prepares launch properties for a shortcut that should open this configuration UI. It forces
     * show_no_ui to "false" and then lets SGParameters remove the SG configuration launch
     * properties, so the shortcut does not carry silent-install settings forward. The Properties
     * object is modified in place.
     */
    public static void stripSilentAndHeadlessInstallProperties(Properties lprops) {
        lprops.setProperty("show_no_ui", "false");
        
        SGParameters.stripSGConfigLaunchProperties(lprops);
    }
    
    /**
     * Mirrors the "install shortcuts" checkbox built in initServersPanel. It starts true because
     * that checkbox starts selected, and callers read it through installShortcuts().
     */
    boolean installShortcuts = true;
    
    /**
     * One gateway server entry in the list model. It holds the URL as entered or stored, its
     * parsed protocol, host and port, the key data kept with it in the config, and the result of
     * the last connectivity test. Ordering compares full URL strings.
     */
    public static class Server implements Comparable {
        /**
         * True when the URL had no scheme, or when the constructor marks the first server of a
         * freshly generated config. URLTester then tries UDP and HTTP; on the first success it
         * rewrites fullURL with the working scheme and clears this flag.
         */
        boolean isInitialAttempt = false;
        
        boolean launchPropertyURL = false;
        
        /**
         * Overall result of the last test. URLTester overwrites it with the UDP result, then with
         * the HTTP result if an HTTP probe runs, and sets it false when a probe throws.
         */
        boolean canConnect = false;
        String fullURL;
        /**
         * The public key hash and rec value are carried per URL so that createConfigFromSettings
         * can write them back with setUrlPublicKeyHash and setUrlRecoveryKey. Adding or editing a
         * URL through the UI passes null for both.
         */
        String pkHash;
        String rec;
        /**
         * testURLs and URLTester read and write this under synchronized on the Server, and
         * testURLs does not start a tester while it is set. The renderer shows the animated icon
         * while it is true.
         */
        boolean isBeingChecked = false;
        
        /**
         * Per-transport results, plus whether each transport was actually tried; getToolTipText
         * lists only the tested transports.
         */
        boolean canConnectHTTP = false;
        boolean canConnectUDP = false;
        
        boolean testedHTTP = false;
        boolean testedUDP = false;
        
        /**
         * Lower-cased scheme taken from the URL, or "http" when none was given; isUDP and
         * getHttpURLObject depend on it.
         */
        String protocol;
        String hostname;
        int port;
        
        public String getHostname() {
            return hostname;
        }
        
        public int getPort() {
            return port;
        }
        
        public void setURL(String s,String pkHash,String rec) {
            fullURL = s;
            
            this.pkHash = pkHash;
            this.rec = rec;
            
            int doubleSlash = s.indexOf("://");
            if (doubleSlash==-1) {
                protocol = "http";
                isInitialAttempt = true;
            } else {
                protocol = s.substring(0,doubleSlash);
                s = s.substring(doubleSlash + 3);
            }
            // s is now protocol-less
            // check if ends with '/'
            if (s.endsWith("/")) {
                s = s.substring(0,s.length()-1);
            }
            // check if there a further '/'
            port = 80;
            // Only the authority part is kept; any path after the first remaining slash is
            // discarded, so "host:81/a/b" becomes "host:81".
            int nextSlash = s.indexOf('/');
            if (nextSlash!=-1) {
                s = s.substring(0,nextSlash);
            }
            int colon = s.indexOf(':');
            if (colon==-1) {
                port = 80;
                hostname = s;
            } else {
                hostname = s.substring(0,colon);
                // read port if you can
                try {
                    // A non-numeric port such as "host:abc" throws NumberFormatException. It is
                    // caught here and the port is reset to 80 instead of failing the whole parse.
                    port = Integer.parseInt(s.substring(colon+1));
                } catch (Throwable t) {
                    port = 80;
                }
            }
            protocol = protocol.toLowerCase();
        }
        
        /**
         * Compares by full URL string only; a ClassCastException follows if the argument is not a
         * Server.
         */
        public int compareTo(Object o) {
            Server s = (Server)o;
            return fullURL.compareTo(s.fullURL);
        }
        
        public boolean isUDP() {
            return protocol.equals("udp");
        }
        
        public String toString() {
            return fullURL;
        }
        
        public URL getHttpURLObject(String file) throws MalformedURLException {
            if (isUDP()) {
                return new URL("http",hostname,port,file);
            } else {
                return new URL(protocol,hostname,port,file);
            }
        }
        
        /**
         * Builds the list tooltip. While a test is running it is the bare URL; after a failed test
         * it is an "unable to connect" line. Otherwise it is an HTML block listing the UDP and
         * HTTP results, each only if that transport was tested. A server never tested has
         * canConnect false, so it shows the unable-to-connect text.
         */
        public String getToolTipText() {
            if (isBeingChecked) return fullURL;
            if (!canConnect)
                return Language.get("UNABLE_TO_CONNECT")+": "+fullURL;
            else {
                String udp = canConnectUDP ? Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
                String http = canConnectHTTP ? Language.get("SUCCESSFULLY_CONNECTED") : Language.get("CONNECTION_FAILED");
                
                StringBuffer buffer = new StringBuffer();
                buffer.append("<html>");
                buffer.append(fullURL).append("<BR><BR>");
                
                if (testedUDP)
                    buffer.append("UDP: "+udp+"<BR>");
                if (testedHTTP)
                    buffer.append("HTTP: "+http+"<BR>");
                
                buffer.append("</html>");
                return buffer.toString();
            }
        }
        
        public boolean isAccessible() {
            return canConnect;
        }
    }

    /**
     * Backing model for urlList. It holds only Server objects, and every reader casts them without
     * checks.
     */
    DefaultListModel serversModel = new DefaultListModel();
    
    
    /**
     * Configuration file read by load(), whose canonical path is sent with each save. The public
     * five-argument constructor passes the current directory here.
     */
    File configFile;
    
    
    JPanel namep;
    JTextField name;
    
    
    JPanel urlPanel;
    JList urlList;
    JButton add,del,save,done,cancel,test,quit;
    
    
    JTabbedPane extra;
    
    
    JPanel machinePasswordTab;
    JWrapCheckBox usempass;
    JLabel mpasslFirst,mpasslSecond;
    JPasswordField mpassFirst,mpassSecond;
    JCheckBox allowMon,allowCom,requireConfirm;
    
    
    JPanel proxyTab;
    JWrapCheckBox proxy;
    JLabel hostl,portl;
    JTextField host,port;
    JCheckBox login;
    JLabel userl,passl;
    JTextField user,pass;
    
    
    JPanel main;
    GbPanel buttonsPanel;
    

    /**
     * Receives the done and cancelled callbacks in embedded mode. It is null for the standalone
     * window built in main, where the Done and Cancel buttons are not added.
     */
    ServiceConfigureListener listener;
    
    /**
     * Static so ExitListener and the dialogs can reach the window. Each constructor overwrites it
     * with the frame that holds the passed root pane, so only the last panel's frame is
     * remembered.
     */
    static JFrame frame;
    static SimpleGatewayServiceConfigure configure;
    
    /**
     * True when a config object was passed to the constructor. The panel then edits only that
     * object's values, shows Cancel and Done instead of Save and Close, never reads the file and
     * never tests URLs.
     */
    boolean noFileAccess = false;
    
    /**
     * Static unsaved-changes flag that ExitListener reads when the window closes.
     */
    static boolean dirty = false;
    /**
     * Records the dirty state and enables Save to match. With the machine password option on, Save
     * stays disabled while the two password fields differ. The null check on usempass allows calls
     * before the security section exists.
     */
    private void setDirty(boolean b) {
        dirty = b;
        if (usempass!=null&&usempass.isSelected()) {
            if (Arrays.equals(mpassFirst.getPassword(),mpassSecond.getPassword()))
                save.setEnabled(b);
            else
                save.setEnabled(false);
        } else
            save.setEnabled(b);
    }
    
    /**
     * Walks up the parent chain until it finds a JFrame, returning null if the chain ends first.
     */
    private static JFrame getFrameFrom(Component c) {
        if (c==null) return null;
        else if (c instanceof JFrame)
            return (JFrame)c;
        else
            return getFrameFrom(c.getParent());
    }
    
    /**
     * Passed to ServerProtocolChoicePanel so the add and edit dialogs know whether to offer UDP;
     * the file-based constructor always passes true.
     */
    boolean supportsUDP;
    
    /**
     * Reports the configuration form's size rather than the sliding container's, so the frame is
     * sized to the form.
     */
    public Dimension getPreferredSize() {
        return main.getPreferredSize();
    }
    
    /**
     * Embedded mode: a non-null config sets no file access, and the file argument is the current
     * directory.
     */
    public SimpleGatewayServiceConfigure(RootPaneContainer rpc,SimpleGatewayConfig config,ServiceConfigureListener listener,boolean supportsUDP, boolean isBatch) {
        this(rpc, new File("."), config,listener,supportsUDP, isBatch, true);
    }   
        
    /**
     * Standalone mode used by main: no config object or listener, UDP supported, tabs used.
     */
    private SimpleGatewayServiceConfigure(RootPaneContainer rpc,File configFile, boolean isBatch) {
        this(rpc,configFile,null,null,true, isBatch, true);
    }
    
    /**
     * Shared listener attached to the text and password fields, and passed to the group UI. It
     * marks the form dirty on every key release, including navigation keys.
     */
    KeyListener dirtyListener = new KeyListener() {
        public void keyPressed(KeyEvent e) {
        }
        public void keyReleased(KeyEvent e) {
            setDirty(true);
        }
        public void keyTyped(KeyEvent e) {
        }
    };
    

    private TitleBorderPanel groupPanel; 
    private TitleBorderPanel onOffPanel;
    private JLabel serviceStatusLabel;
    private JButton switchStatusButton;
    private boolean serviceRunning=false;
    private SimpleGatewayGroupUI simpleGatewayGroupUI;
    
    
    /**
     * Batch mode shows only the servers panel and adds selection checkboxes next to the name, URL
     * list and group. load leaves the proxy, password and permission fields untouched in this
     * mode.
     */
    private boolean isBatch;
    
    /**
     * Builds the whole form, and the order of steps matters. noFileAccess must be set before
     * initServersPanel, which chooses the button set from it. The password and proxy widgets must
     * exist before listeners are attached to them. Loading happens after every widget exists, and
     * URL tests start only after the listeners are wired. The sliding container field is already
     * initialised when this body runs, so it can be added at the end.
     */
    public SimpleGatewayServiceConfigure(RootPaneContainer rpc,File configFile,SimpleGatewayConfig config,ServiceConfigureListener listener,boolean supportsUDP,boolean isbatch, boolean useTabs) {
        this.configFile = configFile;
        this.listener = listener;
        this.supportsUDP = supportsUDP;
        this.isBatch = isbatch;
        this.frame = getFrameFrom(rpc.getRootPane());

        boolean generatedConfiguration = false;
        // With no config and no file on disk, a default config is generated, saved and used
        // directly. If generation fails it returns null, and load() below tries the file anyway.
        if (config!=null) {
            noFileAccess = true;
        } else if (!configFile.exists()) {
            SimpleGatewayConfig config_n = generateConfig(configFile);
            generatedConfiguration = (config_n!=null);
            if (generatedConfiguration) {
                config = config_n; // Just use this instead of loading from disk
            }
        }
        
        buttonsPanel = new GbPanel(new Insets(3,3,3,3));
        main = new JPanel();
        
        configPanel = new JPanel();
        groupListPanel = new GroupSelectionPanel(this);
        
        
        configPanel.setLayout(new BorderLayout());
        configPanel.add(main,BorderLayout.CENTER);
        configPanel.add(buttonsPanel,BorderLayout.SOUTH);
        
        
        
        main.setLayout(new BorderLayout());
        
        JPanel servers = initServersPanel(rpc, useTabs);
        
        machinePasswordTab = initMachinePasswordTab(useTabs);
        
        proxyTab = initProxyTab(useTabs);
        
        usempass.addItemListener(this);
        proxy.addItemListener(this);
        login.addActionListener(this);        
        

        
        // Batch mode shows only the servers panel. Otherwise the three sections are either tabs,
        // or stacked vertically with password and proxy below the server list.
        if (isbatch) {
            main.add(BorderLayout.CENTER,servers);
        } else {
            if (useTabs) {
                extra = new JTabbedPane();
                main.add(BorderLayout.CENTER,extra);
                extra.addTab(Language.DEFLANG.getString("PREFERENCES"),ImageLoader.getImageIcon("images/16/computer/screenweb.png"),servers);
                extra.addTab(Language.DEFLANG.getString("SECURITY"),ImageLoader.getImageIcon("images/16/general/padlock.png"),machinePasswordTab);
                extra.addTab(Language.DEFLANG.getString("PROXY"),ImageLoader.getImageIcon("images/16/general/internet.png"),proxyTab);
            } else {
                // vertical-mode
                main.add(servers,BorderLayout.CENTER);
                
                GbPanel bottomPanel = new GbPanel();
                
                bottomPanel.add(machinePasswordTab,0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
                bottomPanel.add(proxyTab,0,1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
                
                main.add(bottomPanel,BorderLayout.SOUTH);
            }
        }
        
        // Fills the widgets from the file or from the supplied config; both paths end in
        // updateList.
        if (!noFileAccess) load();
        else {
        	load(config);
        }
        // The service state is read once here from the port-file lock. After that it changes only
        // through the install and remove threads.
        this.serviceRunning = this.isSGServiceRunning();
        updateStateLabel();
        // Loading can toggle checkboxes whose listeners mark the form dirty. The flag is therefore
        // reset after loading, before the button action listeners are added.
        setDirty(false);
        updateEnabled();

        save.addActionListener(this);
        done.addActionListener(this);
        cancel.addActionListener(this);
        add.addActionListener(this);
        del.addActionListener(this);
        test.addActionListener(this);    
        quit.addActionListener(this);
        
        if (!noFileAccess) {
            
            // For a freshly generated config, the first server is forced into initial-attempt
            // mode. This lets the tester rewrite its scheme to whichever of UDP or HTTP answers
            // first.
            if (generatedConfiguration && serversModel.size()>0) {
                Server s = (Server)serversModel.get(0);
                s.isInitialAttempt = true;
            }
            
            testURLs();
            
        }

        
        setLayout(new GridLayout());
        add(containerSliding);
        
        initSlidingConfigs();
        
        updateList();
    }
    
    /**
     * Creates a default config whose server is derived from the update URL, applies
     * launch-property overrides, saves it and makes it readable for all users. Any failure is
     * printed and returned as null so that callers can fall back.
     */
    private static SimpleGatewayConfig generateConfig(File configFile) {
        try {
            System.out.println("[SimpleGatewayServiceConfigure] No existing SG configuration file, will create one");
            SimpleGatewayConfig defconfig = new SimpleGatewayConfig();
            setDefaultHostname(defconfig);
            
            SGParameters.updateSGConfigWithLaunchProperties(defconfig);
            
            defconfig.save(configFile,true);
            JWGenericOS.setReadableForAllUsers(configFile, false);
            return defconfig;
        } catch (Throwable x) {
            x.printStackTrace();
            return null;
        }
        
    }

    /**
     * Holds the configuration panel and the group selection panel. initSlidingConfigs places each
     * one filling a single cell, so they can replace each other with a sliding animation.
     */
    private SLPanel containerSliding = new SLPanel();
    private SLConfig mainConfig;
    private SLConfig groupsConfig;
    
    /**
     * Must run after configPanel and groupListPanel exist. Initialising with mainConfig makes the
     * configuration form the first visible view.
     */
    private void initSlidingConfigs() {
        mainConfig = new SLConfig(containerSliding).
        gap(0, 0).col(1f).row(1f).
            place(0, 0, configPanel);    
        
        groupsConfig = new SLConfig(containerSliding).
        gap(0, 0).col(1f).row(1f).
            place(0, 0, groupListPanel.getRootComponent());      
        
        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(mainConfig);                
    }
    
    /**
     * The view ids are ordered so switchToNewView can compare them; modeTime is the slide duration
     * in seconds.
     */
    final int mode_CONFIG=0;
    final int mode_GROUPS=1;
    float modeTime=0.5f;
    int modeCurrent=mode_CONFIG;
    /**
     * Does nothing if the requested view is already current. Moving to a higher mode id (config 0
     * to groups 1) brings the new component in from the right; going back brings it in from the
     * left. The transition runs on its own DoTransition thread, and modeCurrent is updated at once
     * rather than when the animation ends.
     */
    private void switchToNewView(SLConfig myConfig,int myMode,Component myComponent) {
        if (modeCurrent!=myMode) {            
            SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;
            SLTransition trans = containerSliding.createTransition()
            .push(new SLKeyframe(myConfig, modeTime)
                .setStartSide(mySide,myComponent)
            );
            new DoTransition(trans).start();
            modeCurrent=myMode;  
        }
    }
    
    public void switchToGroupView() {
        switchToNewView(groupsConfig, mode_GROUPS, groupListPanel.getRootComponent());                        
    }
    
    public void switchToConfigView() {
        switchToNewView(mainConfig, mode_CONFIG, configPanel);        
    }

    
    

    /**
     * Builds the proxy section: a checkbox to use a proxy, host and port fields, and optional
     * credentials. Every text field marks the form dirty on key release. In tab mode, a filler
     * with a very large vertical weight pushes the controls to the top. Otherwise the section is
     * wrapped in a titled border and its parts take the style background colour.
     */
    private JPanel initProxyTab(boolean useTabs) {
        GbPanel proxyTab = new GbPanel(new Insets(0,0,3,3));
        
        proxy = new JWrapCheckBox(Language.DEFLANG.getString("USE_HTTPS_IF_NECESSARY"));
        host = new JTextField("192.168.1.1");
        port = new JTextField("8080");
        login = new JCheckBox(Language.DEFLANG.getString("USE_PROXY_LOGIN_CREDS"),false);
        user = new JTextField("");
        pass = new JFixedWidthPasswordField();
        
        host.addKeyListener(dirtyListener);
        port.addKeyListener(dirtyListener);
        user.addKeyListener(dirtyListener);
        pass.addKeyListener(dirtyListener);
        
        
        hostl = new JLabel("   "+Language.DEFLANG.getString("PROXY")+" ");
        portl = new JLabel("   "+Language.DEFLANG.getString("PORT")+" ");
        userl = new JLabel("   "+Language.DEFLANG.getString("USERNAME")+" ");
        passl = new JLabel("   "+Language.DEFLANG.getString("PASSWORD")+" ");
        
        GbPanel proxyPanel = new GbPanel(new Insets(0,0,3,0));
        if (useTabs)
            proxyPanel.setBorder(SHStyle.ROUNDRECTBORDER);
        
        proxyPanel.add(hostl,0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        proxyPanel.add(host,1,0,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        proxyPanel.add(portl,2,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        proxyPanel.add(port,3,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        
        // Fixes the port field at 70 pixels because it is laid out with no fill.
        SwingUtil.setWidth(port, 70);
        
        proxyPanel.add(login,0,2,4,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        proxyPanel.add(userl,0,3,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        proxyPanel.add(user,1,3,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        proxyPanel.add(passl,0,4,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE);
        proxyPanel.add(pass,1,4,1,1,30,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        
        proxyTab.add(proxy.getRootComponent(),0,0,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        proxyTab.add(proxyPanel,0,1,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

        if (useTabs) {
            proxyTab.add(new JPanel(),0,2,1,1,10,10000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
            return proxyTab;
        } else {
            TitleBorderPanel title = new TitleBorderPanel(Language.DEFLANG.getString("PROXY"));
            title.setLayout(new GridLayout(1,1));
            title.add(proxyTab);
            
            proxyTab.setBackground(SHStyle.BACKGROUND_COLOR);
            proxyPanel.setBackground(SHStyle.BACKGROUND_COLOR);
            hostl.setBackground(SHStyle.BACKGROUND_COLOR);
            portl.setBackground(SHStyle.BACKGROUND_COLOR);
            userl.setBackground(SHStyle.BACKGROUND_COLOR);
            login.setBackground(SHStyle.BACKGROUND_COLOR);
            passl.setBackground(SHStyle.BACKGROUND_COLOR);
            proxy.getRootComponent().setBackground(SHStyle.BACKGROUND_COLOR);
            
            return title;
        }
    }

    /**
     * Builds the security section: the machine password checkbox with password and confirmation
     * fields, and the three permission checkboxes, whose action events mark the form dirty. Tab
     * mode stacks the permissions in one column; vertical mode puts monitoring and commands side
     * by side. The password part is always wrapped in a titled border, and the tall filler is
     * added only in tab mode.
     */
    private JPanel initMachinePasswordTab(boolean useTabs) {
        GbPanel machinePasswordTab = new GbPanel(new Insets(0,0,3,3));
        
        usempass = new JWrapCheckBox(Language.DEFLANG.getString("REQUIRE_MACHINE_PASSWORD"));    
        GbPanel passwordPanel = new GbPanel(new Insets(0,0,3,0));
        mpasslFirst = new JLabel("   "+Language.DEFLANG.getString("PASSWORD"));
        mpasslSecond = new JLabel("   "+Language.DEFLANG.getString("CONFIRM_PASSWORD"));
        mpassFirst = new JFixedWidthPasswordField();
        mpassFirst.setBackground(Color.white);
        mpassSecond = new JFixedWidthPasswordField();
        mpassSecond.setBackground(Color.white);
        
        mpassFirst.addKeyListener(dirtyListener);
        mpassSecond.addKeyListener(dirtyListener);
        
        passwordPanel.add(mpasslFirst,0,0,1,1,0,10,GridBagConstraints.EAST,GridBagConstraints.NONE);
        passwordPanel.add(mpassFirst,1,0,1,1,30,10,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,6,3,50));
        passwordPanel.add(mpasslSecond,0,1,1,1,0,10,GridBagConstraints.EAST,GridBagConstraints.NONE);
        passwordPanel.add(mpassSecond,1,1,1,1,30,10,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,6,3,50));
        

        TitleBorderPanel permp = new TitleBorderPanel(Language.DEFLANG.getString("ACCESS_PERMISSIONS"));
        permp.setLayout(new BorderLayout());
        GbPanel permsPanel = new GbPanel(new Insets(0,0,3,0));
        permsPanel.setOpaque(false);
        allowMon = new JCheckBox(Language.DEFLANG.getString("PERM_ALLOW_MONITORING"));
        allowCom = new JCheckBox(Language.DEFLANG.getString("PERM_ALLOW_COMMANDS"));
        requireConfirm = new JCheckBox(Language.DEFLANG.getString("PERM_TECH_MUST_CONFIRM"));
        allowMon.addActionListener(this);
        allowCom.addActionListener(this);
        requireConfirm.addActionListener(this);
        
        if (useTabs) {
            permsPanel.add(allowMon, 0, 0,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
            permsPanel.add(allowCom, 0, 1,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
            permsPanel.add(requireConfirm, 0, 2,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        } else {
            permsPanel.add(allowMon, 0, 0,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
            permsPanel.add(allowCom, 1, 0,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
            permsPanel.add(requireConfirm, 0, 1,1,1,10,0,GridBagConstraints.WEST,GridBagConstraints.NONE);
        }
        
        permp.add(permsPanel, BorderLayout.CENTER);
        
        machinePasswordTab.add(usempass.getRootComponent(),0,0,1,1,10,10,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        machinePasswordTab.add(passwordPanel,0,1,1,1,10,10,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        
        GbPanel layout = new GbPanel();
        layout.add(permp,0,0,1,1,10,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        
        TitleBorderPanel title = new TitleBorderPanel(Language.DEFLANG.getString("PASSWORD"));
        title.setLayout(new GridLayout(1,1));
        title.add(machinePasswordTab);
        
        
        machinePasswordTab.setBackground(SHStyle.BACKGROUND_COLOR);
        mpasslFirst.setBackground(SHStyle.BACKGROUND_COLOR);
        mpasslSecond.setBackground(SHStyle.BACKGROUND_COLOR);
        mpassFirst.setBackground(SHStyle.BACKGROUND_COLOR);
        mpassSecond.setBackground(SHStyle.BACKGROUND_COLOR);
        passwordPanel.setBackground(SHStyle.BACKGROUND_COLOR);
        usempass.getRootComponent().setBackground(SHStyle.BACKGROUND_COLOR);
        
        layout.add(title,0,1,1,1,10,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        
        if (useTabs) {
            layout.add(new JPanel(),0,2,2,1,10,10000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        }
        
        return layout;
    }

    private static String getServerPingAddressFromUpdateURL() {
        String updateURL = JWSystem.getUpdateURL();
        if (updateURL==null||updateURL.length()==0) return updateURL;
        
        int doubleSlash = updateURL.indexOf("//");
        if (doubleSlash!=-1)
            updateURL = updateURL.substring(doubleSlash+2);
        
        if (updateURL.endsWith("/")) updateURL = updateURL.substring(0,updateURL.length()-1);
        
        int nextSlash = updateURL.lastIndexOf('/');
        if (nextSlash!=-1)
            updateURL = updateURL.substring(0,nextSlash);
        
        return updateURL;
    }
    
    /**
     * Chooses the label and button text from serviceRunning. Both helpers queue their changes on
     * the Swing thread, so this can be called from worker threads.
     */
    private void updateStateLabel() {
        if (this.serviceRunning) {
            setStatusRunning();
        } else {
            setStatusNotRunning();
        }
    }
    
    /**
     * Also re-enables the start/stop button, which action() disables while an install or removal
     * is in progress.
     */
    private void setStatusRunning() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String label = Language.get("SG_SERVICE_STATUS_LABEL");
                label += " <font color=#28AB00><B>" + Language.get("SG_SERVICE_RUNNING") + "</B></font>";
                // Colour: rgb(40,171,0), #28AB00
                serviceStatusLabel.setText("<html>" + label + "</html>");
                switchStatusButton.setText(Language.get("SG_SERVICE_STOP_LABEL"));
                switchStatusButton.setEnabled(true);
                serviceStatusLabel.repaint();
                switchStatusButton.repaint();
            }
        });
    }    
    
    private void setStatusNotRunning() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String label = Language.get("SG_SERVICE_STATUS_LABEL");
                label += " <font color=#A22A0A><B>" + Language.get("SG_SERVICE_NOT_RUNNING") + "</B></font>";
                // Colour: rgb(162,42,10), #A22A0A
                serviceStatusLabel.setText("<html>" + label + "</html>");
                switchStatusButton.setText(Language.get("SG_SERVICE_START_LABEL"));
                switchStatusButton.setEnabled(true);
                serviceStatusLabel.repaint();
                switchStatusButton.repaint();
            }
        });
    }
    
    /**
     * Builds the main preferences panel. The machine name is at the top, the server list with
     * add/remove/test buttons is in the centre, and below it sits the group editor with either the
     * service status row or the shortcuts checkbox. Which bottom buttons appear depends on
     * noFileAccess, so that flag must already be set.
     */
    private JPanel initServersPanel(RootPaneContainer rpc, boolean useTabs) {
        JPanel servers = new JPanel();
        servers.setLayout(new BorderLayout());
        namep = new TitleBorderPanel(Language.DEFLANG.getString("THIS_COMPUTERS_NAME"));
        namep.setLayout(new BorderLayout());        
        name = new JFixedWidthTextField("My Computer");
        // An empty name disables both Save and Done. A non-empty name re-enables Save, and enables
        // Done only when the list has at least one server.
        name.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (name.getText().length()==0) {
                    save.setEnabled(false);
                    done.setEnabled(false);
                } else {
                    save.setEnabled(true);
                    if (urlList.getModel().getSize()==0) {
                        done.setEnabled(false);
                    } else {
                        done.setEnabled(true);
                    }
                }
                setDirty(true);
            }
        });        
        namep.add(name,BorderLayout.CENTER);
        
        if (isBatch) {
            batchNameBox = new JCheckBox();
            namep.add(batchNameBox,BorderLayout.WEST);
        }
        
        servers.add(BorderLayout.NORTH,namep);
        
        // Server List
        urlPanel = new TitleBorderPanel(Language.DEFLANG.getString("SIMPLEGATEWAY_SERVERS"));
        GbPanelWrapper urlp = new GbPanelWrapper(urlPanel);
        
        urlList = new JList(serversModel);
        // Shows each row's own tooltip by resolving the hovered index. Clearing the tip first
        // makes Swing refresh it when the pointer moves between rows.
        urlList.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                int index = urlList.locationToIndex(e.getPoint());
                
                if (index > -1) {
                    urlList.setToolTipText(null);
                    Server s = (Server)serversModel.getElementAt(index);
                    urlList.setToolTipText(s.getToolTipText());
                }
            }            
        });
        urlList.setCellRenderer(new ServerRenderer());
        // Remove is enabled only while a row is selected, and the group editor is told about each
        // new selection.
        urlList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (urlList.getSelectedIndex()!=-1) {
                    del.setEnabled(true);
                } else {
                    del.setEnabled(false);
                }
                updateGroupPickOption();
            }});
        
        urlList.addMouseListener(new EditAdapter());
   
        
        // Vertical mode has no tabs, so the list box is held at a fixed height to leave room for
        // the sections below.
        if (!useTabs) {
            SwingUtil.setHeight(urlPanel,120);
        }
        
        add = new JButton(Language.DEFLANG.getString("ADD"),ImageLoader.getImageIcon("images/16/general/plus.png"));
        del = new JButton(Language.DEFLANG.getString("REMOVE"),ImageLoader.getImageIcon("images/16/general/cross.png"));
        save = new JButton(Language.DEFLANG.getString("SAVE"));
        test = new JButton(Language.DEFLANG.getString("TEST"),ImageLoader.getImageIcon("images/16/general/play.png"));
        done = new JButton(Language.DEFLANG.getString("SAVE_CONFIGURATION"));
        cancel = new JButton(Language.DEFLANG.getString("CANCEL"));
        quit = new JButton(Language.DEFLANG.getString("CLOSE"));

        add.setHorizontalAlignment(JButton.LEFT);
        del.setHorizontalAlignment(JButton.LEFT);
        test.setHorizontalAlignment(JButton.LEFT);
        
        GbPanel rightButtonPanel = new GbPanel();
        rightButtonPanel.setBackground(SHStyle.BACKGROUND_COLOR);
        
        int Y = 0;
        rightButtonPanel.add(add,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,3,0));
        rightButtonPanel.add(del,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,3,0));

        // Test starts disabled. updateList enables it once the model has servers, and the tester
        // threads re-enable it when the last one finishes.
        del.setEnabled(false);
        test.setEnabled(false);
        
        add.setHorizontalAlignment(SwingConstants.LEFT);
        del.setHorizontalAlignment(SwingConstants.LEFT);
        test.setHorizontalAlignment(SwingConstants.LEFT);

        save.setHorizontalAlignment(SwingConstants.CENTER);
        done.setHorizontalAlignment(SwingConstants.CENTER);
        cancel.setHorizontalAlignment(SwingConstants.CENTER);
        quit.setHorizontalAlignment(SwingConstants.CENTER);
        
        int X = 0;
        
        // X advances one column per added component, so the list and button column shift right
        // when the batch checkbox takes column 0.
        if (isBatch) {
            batchURLBox = new JCheckBox();
            urlp.add(batchURLBox,X++,0,1,1,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE);
        }

        urlp.add(new JScrollPane(urlList),X++,0,1,1,1000,1000,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,3));
        urlp.add(rightButtonPanel,X++,0,1,1,0,10,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(0,3,0,0));
        
        
        
        // Embedded mode ends with Cancel and Done, which call the listener. Standalone mode gets
        // Save and Close, and only this mode gets the Test button, since tests need file access.
        if (noFileAccess) {
            buttonsPanel.add(cancel,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
            buttonsPanel.add(done,1,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
            SHButtonUI.makeButtonBlue(done);
        } else {
            buttonsPanel.add(save,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
            buttonsPanel.add(quit,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
            
            rightButtonPanel.add(test,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(10,0,3,0));
            SHButtonUI.makeButtonBlue(save);
        }

        servers.add(BorderLayout.CENTER,urlPanel);

        JPanel southPanel=new JPanel(new BorderLayout());
                     
        groupPanel = new TitleBorderPanel(Language.DEFLANG.getString("GROUP_PANEL_TITLE"));
        SwingUtil.setHeight(groupPanel, 120);
        
        GbPanelWrapper groupWrapper = new GbPanelWrapper(groupPanel,new Insets(0,0,0,0));
        
        // The group editor gets the shared dirty listener, so typing in group fields marks the
        // form dirty.
        simpleGatewayGroupUI = new SimpleGatewayGroupUI(rpc,this,"",dirtyListener);        
        int X1 = 0;
        
        if (isBatch) {
            batchGroupBox = new JCheckBox();
            groupWrapper.add(batchGroupBox,X1++,0,1,1,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE);
        }
        groupWrapper.add(simpleGatewayGroupUI.getRootComponent(),X1++,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        
        
        onOffPanel = new TitleBorderPanel();
        
        GbPanelWrapper onOffWrapper = new GbPanelWrapper(onOffPanel,new Insets(0,0,0,0));
        
        //Status        
        serviceStatusLabel = new JLabel();
        switchStatusButton = new JButton();
        // Starts as "not running"; the constructor sets the real state after loading.
        setStatusNotRunning();
        switchStatusButton.addActionListener(this);
        
        onOffWrapper.add(serviceStatusLabel,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        onOffWrapper.add(switchStatusButton,1,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        
        
        TitleBorderPanel installShortcutsPanel = new TitleBorderPanel();
        GbPanelWrapper shortcutsWrapper = new GbPanelWrapper(installShortcutsPanel,new Insets(0,0,0,0));
        
        JCheckBox shortcutsBox = new JCheckBox(Language.get("INSTALL_SHORTCUTS_CHECKBOX"));
        shortcutsBox.setSelected(true);
        // Keeps the installShortcuts field in step with the checkbox on every state change.
        shortcutsBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                installShortcuts=shortcutsBox.isSelected();
            }            
        });
        shortcutsWrapper.add(shortcutsBox,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        
        southPanel.add(BorderLayout.CENTER,groupPanel);
        // In tab mode, standalone non-batch use shows the service start/stop row, while embedded
        // or batch use shows the shortcut choice instead. In vertical mode neither is added.
        if (useTabs) {
            if (!noFileAccess&&!isBatch)
                southPanel.add(BorderLayout.SOUTH,onOffPanel);
            else
                southPanel.add(BorderLayout.SOUTH,installShortcutsPanel);
        }
        servers.add(BorderLayout.SOUTH,southPanel);
                        
        // Gives these buttons the size of the widest among them so they line up.
        SwingUtil.setSizesToWidest(new JComponent[]{switchStatusButton,add,del,test,save,quit});
        
        return servers;
    }

    /**
     * Copies a config into the widgets. Each stored URL becomes a Server with its key hash and rec
     * value. A name containing slashes is split at the last one: "Office/Floor2/PC1" puts "PC1" in
     * the name field and "Office/Floor2" in the group editor. Proxy, password and permission
     * fields are filled only outside batch mode. Any failure is printed and shown as a read error,
     * and the list is refreshed either way.
     */
    public void load(SimpleGatewayConfig config) {
        try {
            System.out.println("[SimpleGatewayServiceConfigure] Loading SimpleGateway Config");
            
            // URLs
            serversModel.clear();
            if (config!=null) {
                String[] configURLs = config.getRawURLs();
                for (String url:configURLs) {
                    Server s = new Server();
                    s.setURL(url,config.getUrlPublicKeyHash(url),config.getUrlRecoveryKey(url));
                    System.out.println("[SimpleGatewayServiceConfigure] Loaded config "+s+" - "+s.isUDP());
                    serversModel.addElement(s);
                }
            }
            updateList();

            
            String machineName = config.getName();
            if (machineName!=null) {
                if (machineName.indexOf('/')==-1) {
                    name.setText(machineName);
                } else {
                    int lastSlash = machineName.lastIndexOf('/');
                    String groupPrefix = machineName.substring(0, lastSlash);
                    String nameSuffix = machineName.substring(lastSlash+1);
                    name.setText(nameSuffix);
                    simpleGatewayGroupUI.setGroupString(groupPrefix);
                }
            }
            
            
            if (!isBatch) {         
                // Proxy
                if (config.getProxyHost()!=null) {
                    proxy.setSelected(true);
                    try {
                        host.setText(config.getProxyHost());
                    } catch (Exception x) {
                    }
                    try {
                        port.setText(""+config.getProxyPort());
                    } catch (Exception x) {
                        port.setText("8080");
                    }
                    if (config.getProxyUser()!=null) {
                        login.setSelected(true);
                        try {
                            user.setText(config.getProxyUser());
                        } catch (Exception x) {
                        }
                        try {
                            pass.setText(config.getProxyPass());
                        } catch (Exception x) {
                        }
                    } else {
                        login.setSelected(false);
                        user.setText("");
                        pass.setText("");
                    }
                } else if (proxy!=null) {
                    // With no stored proxy the fields are reset to their defaults, including port
                    // "8080", so reloading clears earlier values.
                    proxy.setSelected(false);
                    host.setText("");
                    port.setText("8080");
                    login.setSelected(false);
                    user.setText("");
                    pass.setText("");
                }
                
                // A stored password fills both fields, so they match and setDirty does not block
                // Save.
                if (config.getPassword()!=null) {
                    usempass.setSelected(true);
                    try {
                        mpassFirst.setText(config.getPassword());
                        mpassSecond.setText(config.getPassword());
                    } catch (Exception x) {
                        mpassFirst.setText("");
                        mpassSecond.setText("");
                    }
                } else {
                    usempass.setSelected(false);
                }
                
                allowMon.setSelected(config.getAllowMonitoring());
                allowCom.setSelected(config.getAllowScripting());
                requireConfirm.setSelected(config.getRequireSessionConfirmation());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_READ_FILE"),Language.DEFLANG.getString("CONFIG_FILE_ERROR"),JOptionPane.ERROR_MESSAGE);
        }
        updateList();
    }

    /**
     * Saves through the manage-service virtual app instead of writing the file directly. The
     * config is serialised, hex-encoded and sent with the file's canonical path. This thread then
     * waits up to 30 seconds for the reply, and the dirty flag is cleared only if the handler
     * reported success. Errors while preparing or forking show the permissions dialog.
     */
    public void save() {
        SimpleGatewayConfig config = createConfigFromSettings();
        // createConfigFromSettings has already shown an error dialog when it returns null.
        if (config==null) return;
        
        try {
            serviceInstallUninstallResult = false;
            // The lock is held from before the fork until wait() releases it, so the handler's
            // notify cannot run before this thread is waiting.
            synchronized(INSTALL_REMOVE_LOCK) {
                Properties lprops = new Properties();
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getCanonicalPath());
                String hexData = HexData.byteArrayToHexString(config.save(true));
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, hexData);
                System.out.println("[SimpleGatewayServiceConfigure] Set config to: "+hexData);
                
                System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");
                initManageServiceVirtualApp(lprops,ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG,new ServiceMessageHandler());
                INSTALL_REMOVE_LOCK.wait(30000);
                if (serviceInstallUninstallResult) setDirty(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_PERMISSIONS"),Language.DEFLANG.getString("CONFIG_SAVE_ERROR"),JOptionPane.ERROR_MESSAGE);
            return;
        }
    }
    
    /**
     * Builds a new config from the widgets, section by section. The first section that fails shows
     * its own error dialog and the method returns null, so callers must treat null as "do not
     * save".
     */
    public SimpleGatewayConfig createConfigFromSettings() {
        SimpleGatewayConfig config = new SimpleGatewayConfig();
        try {
            
            // The full name is the group editor's string followed by the name field text; load
            // splits it back at the last slash.
            String prefix = simpleGatewayGroupUI.getGroupsAsString();
            config.setName(prefix + name.getText());
            
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_COMPUTER_NAME"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            // Wrong! Do not save!
            return null;
        }
        
        try {

            // Writes the URLs in list order, with each server's key hash and rec value keyed by
            // its full URL.
            ListModel model = urlList.getModel();
            ArrayList<String> urls = new ArrayList<String>();
            for (int i=0;i<model.getSize();i++) {
                Server server = (Server)model.getElementAt(i);
                urls.add(server.fullURL);

                config.setUrlPublicKeyHash(server.fullURL, server.pkHash);
                config.setUrlRecoveryKey(server.fullURL, server.rec);
            }
            config.setURLs(urls.toArray(new String[0]));
            
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_SG_SERVERS"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            // Wrong! Do not save!
            return null;
        }
        
        
        try {
            // HTTP Proxy
            if (proxy.isSelected()) {
                config.setProxyHost(host.getText());
                // The port is trimmed and parsed, so " 8080 " works. "80a" raises
                // NumberFormatException, which the first catch reports as a bad proxy port.
                int newport = Integer.parseInt(port.getText().trim());
                config.setProxyPort(newport);
                
                if (login.isSelected()) {                    
                    config.setProxyUser(user.getText());
                    config.setProxyPass(pass.getText());
                } else {
                    config.setProxyUser("");
                    config.setProxyPass("");                    
                }
            } else {
                // With the proxy off, empty strings and port 0 are written, so earlier proxy
                // settings are cleared.
                config.setProxyHost("");
                config.setProxyPort(0);
                config.setProxyUser("");
                config.setProxyPass("");
            }
            
        } catch (NumberFormatException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_PROXY_PORT"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            // Wrong! Do not save!
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_PROXY_CONFIG"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        try {
            // Machine Password
            if (usempass.isSelected()) {
                // Only the first field is stored, and only when both entries match.
                if (!Arrays.equals(mpassFirst.getPassword(),mpassSecond.getPassword()))
                    throw new IllegalArgumentException("Machine password entries do not match");
                config.setPassword(new String(mpassFirst.getPassword()));
            } else {
                // A disabled password is stored as an empty string.
                config.setPassword("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_MACHINE_PASS"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            return null;
        }

        try {
            // Monitoring Permissions
            config.setAllowMonitoring(allowMon.isSelected());
            config.setAllowScripting(allowCom.isSelected());
            config.setRequireSessionConfirmation(requireConfirm.isSelected());
        } catch (Exception x) {
            x.printStackTrace();
            JOptionPane.showMessageDialog(this,Language.DEFLANG.getString("CONFIG_ERROR_MACHINE_PASS"),Language.DEFLANG.getString("CONFIG_ERROR"),JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        return config;        
    }
    
    /**
     * Reads the config from configFile. If reading fails, the widgets keep their initial values
     * and only the list state is refreshed.
     */
    public void load() {
        try {
            SimpleGatewayConfig config = new SimpleGatewayConfig(configFile);
            
            load(config);
            

        } catch (Throwable t) {
            updateList();
        }
    }

    /**
     * Starts one URLTester for each server whose isBeingChecked flag is not set; does nothing in
     * embedded mode. The flag is read under the server's own lock, the same lock the tester uses
     * to set and clear it.
     */
    private void testURLs() {
        if (this.noFileAccess) return;
        
        for (int i=0;i<serversModel.size();i++) {
            Server s = (Server)serversModel.get(i);
            synchronized(s) {
                if (!s.isBeingChecked) {
                    new URLTester(s).start();
                }
            }
        }
    }
    
    
    /**
     * Counts testers created but not yet finished. The count rises in the URLTester constructor
     * and falls in its finally block, and the Test button is re-enabled when it drops to zero.
     */
    private final AtomicInteger runningTesters = new AtomicInteger();
    
    /**
     * Tests one server on its own thread. A UDP probe runs when the URL is not http(s) and the
     * server is either UDP or still an initial attempt. An HTTP GET of /version runs when the
     * server is an initial attempt or not UDP. Results go into the Server's fields, and an initial
     * attempt that succeeds has its URL rewritten with the working scheme and marks the form
     * dirty.
     */
    class URLTester extends Thread {
        private Server server;
        public URLTester(Server server) {
            super();
            this.server = server;
            runningTesters.incrementAndGet();
        }
        public void run() {
            synchronized(server) {
                server.isBeingChecked = true;
            }
            // Repaints so the renderer shows the animated icon for this row.
            urlList.repaint();
            
            try {
                // isHttp checks only the text of fullURL. An entry without a scheme therefore
                // counts as not http, even though its protocol field is "http".
                boolean isHttp = server.fullURL.startsWith("http://") || server.fullURL.startsWith("https://");
                
                if (!isHttp && (server.isInitialAttempt || server.isUDP())) {
                    // The constructor sends the probe at once; this thread only polls the finished
                    // flag.
                    UDPTestWait tester = new UDPTestWait(server.hostname,server.port);
                    // wait up to 1s 
                    for (int i=0;i<10;i++) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e1) {}
                        // Polls every 100 ms for up to 1 second so that quick answers are seen
                        // promptly.
                        if (tester.finished) break;
                    }
                    // wait another 4s
                    if (!tester.finished) {
                        // Then polls every 250 ms for 16 more rounds, about 4 seconds, giving
                        // roughly 5 seconds in total before giving up.
                        for (int i=0;i<4*4;i++) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception e1) {}
                            if (tester.finished) break;
                        }
                    }
                    // The client is closed whether or not an answer came; an unanswered probe
                    // counts as a failure.
                    tester.die();
                    server.canConnect = tester.workedOK;
                    server.canConnectUDP = tester.workedOK;
                    server.testedUDP = true;
                    System.out.println("[Http Test] Can Connect via UDP is "+server.canConnectUDP);
                    
                    /*
                     * A UDP connection to the server is OK. We'll change the URL to use UDP
                     * if this is the first time we're trying the server. 
                     */
                    if (server.canConnect && server.isInitialAttempt) {
                        server.isInitialAttempt = false;
                        if (!server.fullURL.startsWith("udp://")) {
                            server.setURL("udp://"+server.fullURL,server.pkHash,server.rec);
                        } else {//not sure if this line is necessary, do it anyway
                            server.setURL(server.fullURL,server.pkHash,server.rec);
                        }
                        setDirty(true);
                    }
                }
                // Runs for non-UDP servers and for initial attempts that did not succeed over UDP.
                // A scheme-less initial attempt keeps protocol http from its parse, so it is
                // probed as http.
                if (server.isInitialAttempt || !server.isUDP()) {
                    System.out.println("[URLTest] URL: "+server.fullURL);
                    System.out.println("[URLTest] Proxy Host: "+System.getProperty("http.proxyHost"));
                    System.out.println("[URLTest] Proxy Port: "+System.getProperty("http.proxyPort"));
                    System.out.println("[URLTest] Non Proxy Hosts: "+System.getProperty("http.nonProxyHosts"));
                    URL url = server.getHttpURLObject("/version");
                    URLConnection conn = url.openConnection();
                    HttpURLConnection hc = (HttpURLConnection)conn;
                    // No caching, and 5-second connect and read limits, so an unreachable host
                    // does not hold the thread indefinitely.
                    conn.setUseCaches(false);
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    
                    // An HTTP error status makes getInputStream throw, which lands in the catch
                    // below with canConnect set false.
                    InputStream in = conn.getInputStream();
                    String version = StreamUtils.readAllAsStringUTF8(in);
                    
                    String error;
                    if (hc.getErrorStream()!=null)
                        error = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
                    else
                        error = "";
                    
                    version = version.trim();
                    
                    // Success means the trimmed body is accepted by VersionUtil.isVersionValid;
                    // merely reaching the host is not enough.
                    server.canConnect = VersionUtil.isVersionValid(version);
                    
                    server.canConnectHTTP = server.canConnect;
                    server.testedHTTP = true;
                    System.out.println("[Http Test] Can Connect via HTTP is "+server.canConnectHTTP);

                    //Check both UDP and HTTP after creating a server object, as server object may fail UDP connections but pass HTTP.
                    if (server.canConnect&&server.isInitialAttempt) {
                        server.isInitialAttempt = false;
                        if (!server.fullURL.startsWith("http://")) {
                            server.setURL("http://"+server.fullURL,server.pkHash,server.rec);
                        } else {//Not sure if this is necessary, do it anyway
                            server.setURL(server.fullURL,server.pkHash,server.rec);
                        }
                        setDirty(true);
                    }
                    
                    if (!server.canConnect) {
                        System.out.println("[URLTest] Response Code: "+hc.getResponseCode());
                        System.out.println("[URLTest] Response Message: "+hc.getResponseMessage());
                        if (error!=null&&error.length()>0) {
                            System.out.println("[URLTest] [Error Page Start]");
                            System.out.println(error);
                            System.out.println("[URLTest] [Error Page End]");
                        }
                    }
                }
            } catch (Throwable t) {
                System.out.println("[URLTest] Error Message: "+t.getMessage());
                System.out.println("[URLTest] Full Error: "+SimpleGatewayServiceConfigure.this.getStackTrace(t));                    
                t.printStackTrace();
                // Any failure in either probe, including timeouts and malformed URLs, leaves the
                // server marked unreachable.
                server.canConnect=false;
            } finally {
                // Only the last tester to finish re-enables Test, and it does so on the Swing
                // thread.
                if (runningTesters.decrementAndGet()==0) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            test.setEnabled(true);
                        }
                    });
                }

                synchronized(server) {
                    server.isBeingChecked = false;
                }
            }
            // Refreshes the buttons and repaints so the final icon and tooltip appear.
            updateList();
        }
    }
    
    /**
     * Queues a refresh on the Swing thread, so it can be called from tester and loader threads.
     * Done, Test and the start/stop button are enabled only when the list has at least one server,
     * and the group editor gets the current selection.
     */
    public void updateList() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                synchronized(urlList) {
                    done.setEnabled(serversModel.getSize()!=0);
                    test.setEnabled(serversModel.getSize()>0);
                    switchStatusButton.setEnabled(serversModel.size()>0);
                    urlList.repaint();
                    test.repaint();
                    done.repaint();
                    switchStatusButton.repaint();
                    
                    updateGroupPickOption();
                }
            }
        });
    }

    /**
     * Passes the selected server, or null, and the list size to the group editor.
     */
    private void updateGroupPickOption() {
        Server selectedSerlver = (Server) urlList.getSelectedValue();
        simpleGatewayGroupUI.setSelectedServer(selectedSerlver,serversModel.getSize());
    }
    
    /**
     * Enables the password fields only with the password option on, and the proxy fields only with
     * the proxy option on; the credential fields also need the login box. The null checks allow
     * calls before the sections are built.
     */
    public void updateEnabled() {
        if (this.usempass!=null) {
            if (usempass.isSelected()) {
                mpasslFirst.setEnabled(true);
                mpasslSecond.setEnabled(true);
                mpassFirst.setEnabled(true);
                mpassSecond.setEnabled(true);
            } else {
                mpasslFirst.setEnabled(false);
                mpasslSecond.setEnabled(false);
                mpassFirst.setEnabled(false);
                mpassSecond.setEnabled(false);
            }
        }
        if (proxy!=null) {
            if (proxy.isSelected()) {
                host.setEnabled(true);
                hostl.setEnabled(true);
                port.setEnabled(true);
                portl.setEnabled(true);
                login.setEnabled(true);
                if (login.isSelected()) {
                    user.setEnabled(true);
                    userl.setEnabled(true);
                    pass.setEnabled(true);
                    passl.setEnabled(true);
                } else {
                    user.setEnabled(false);
                    pass.setEnabled(false);
                    userl.setEnabled(false);
                    passl.setEnabled(false);
                }
            } else {
                host.setEnabled(false);
                port.setEnabled(false);
                hostl.setEnabled(false);
                portl.setEnabled(false);
                login.setEnabled(false);
                user.setEnabled(false);
                pass.setEnabled(false);
                userl.setEnabled(false);
                passl.setEnabled(false);
            }
        } 
    }
    
    /**
     * Returns true when AWT reports headless, when no screen device exists, or when asking for
     * screens throws HeadlessException. This catches a display-less machine even when Java itself
     * is not in headless mode.
     */
    private static boolean isReallyHeadless() { 
        if (GraphicsEnvironment.isHeadless()) return true;
        try {
        	GraphicsDevice[] screens = GraphicsEnvironment
                    .getLocalGraphicsEnvironment().getScreenDevices();
        	if (screens==null||screens.length==0) return true;
        	return false;
        } catch (HeadlessException e) {
        	e.printStackTrace();
        	return true;
        }
    } 
	  
    /**
     * Entry point that chooses between three paths. Silent install comes from a "silent" or "/S"
     * argument or from launch properties; silent uninstall comes from a launch property; otherwise
     * the interactive window opens. Both silent paths exit the process with 0 on success and 1 on
     * failure. On a headless machine it only writes a default config if none exists, then returns.
     */
    public static void main(String[] args) {
        if (Switches.SH_1559_centralClock)
            OneClock.startClockThread();
        try {
            
            boolean doSilentInstall=false;
            boolean doSilentUninstall=false;
            boolean siInstallShortcuts=true;
            SimpleGatewayConfig sgSilentInstallNightmareConfig=null;
            
            // Hacky Command Line Processing!
            boolean isCommandLineConfigured = args.length>0 && (args[0].equalsIgnoreCase("silent")||args[0].equalsIgnoreCase("/S"));
            // Arguments after the first are KEY=VALUE pairs with an optional leading slash and
            // case-insensitive keys, for example "/HOST=a,b" or "name=PC1". A bare "NOSHORTCUTS"
            // turns shortcut creation off. Unknown keys are ignored.
            if (isCommandLineConfigured) {
                doSilentInstall=true;
                System.out.println("[SimpleGatewayServiceConfigure] Silent install (command line args)");
                
                sgSilentInstallNightmareConfig = new SimpleGatewayConfig();
                
                String siName=null;
                String siHost=null;
                String siHash=null;
                String siPassword=null;
                String siProxyHost=null;
                String siProxyPort=null;
                String siProxyUsername=null;
                String siProxyPassword=null;
                String siMonitor=null;
                String siScript=null;
                String siConfirm=null;
                String siShortcuts=null;
                
                for (int i=1;i<args.length;i++) {
                    System.out.println("[SimpleGatewayServiceConfigure] ARG "+i+" ["+args[i]+"]");
                    
                    int eq = args[i].indexOf('=');
                    if (eq!=-1) {
                        
                        // Key Code
                        String key = args[i].substring(0,eq);
                        String value = args[i].substring(eq+1);
                        if (key.startsWith("/")) key = key.substring(1);
                        
                        if (key.equalsIgnoreCase("NAME")) siName = value;
                        else if (key.equalsIgnoreCase("HOST")) siHost = value;
                        else if (key.equalsIgnoreCase("PKHASH")) siHash = value;
                        else if (key.equalsIgnoreCase("PASSWORD")) siPassword = value;
                        else if (key.equalsIgnoreCase("PROXYPORT")) siProxyPort = value;
                        else if (key.equalsIgnoreCase("PROXYHOST")) siProxyHost = value;
                        else if (key.equalsIgnoreCase("PROXYUSERNAME")) siProxyUsername = value;
                        else if (key.equalsIgnoreCase("PROXYPASSWORD")) siProxyPassword = value;
                        else if (key.equalsIgnoreCase("MONITOR")) siMonitor = value;
                        else if (key.equalsIgnoreCase("SCRIPT")) siScript = value;
                        else if (key.equalsIgnoreCase("CONFIRM")) siConfirm = value;
                        else if (key.equalsIgnoreCase("SHORTCUTS")) siShortcuts = value;
                    } else {
                        // No Key Code 
                        String key = args[i];
                        if (key.startsWith("/")) key = key.substring(1);
                        
                        if (key.equalsIgnoreCase("NOSHORTCUTS")) siInstallShortcuts = false;
                    }
                }
                
                // Each value is applied only if given, so unspecified settings keep the
                // SimpleGatewayConfig defaults.
                if (siName!=null) sgSilentInstallNightmareConfig.setName(siName);
                
                // A comma-separated HOST gives several servers, so "a,b" becomes {"a","b"}.
                // Without HOST, the server is derived from the update URL.
                if (siHost!=null) {
                    if (siHost.indexOf(',')==-1)
                        sgSilentInstallNightmareConfig.setURLs(new String[]{siHost});
                    else
                        sgSilentInstallNightmareConfig.setURLs(siHost.split("\\,"));
                }
                else {
                	setDefaultHostname(sgSilentInstallNightmareConfig);
                }
                
                // PKHASH is applied to every URL already set, so it must be handled after HOST, as
                // it is here.
                if (siHash!=null) {
                    String[] siURLs = sgSilentInstallNightmareConfig.getRawURLs();
                    if (siURLs!=null) {
                        for (String siURL:siURLs) sgSilentInstallNightmareConfig.setUrlPublicKeyHash(siURL, siHash);
                    }
                }
                
                if (siPassword!=null) sgSilentInstallNightmareConfig.setPassword(siPassword);
                
                // PROXYPORT takes effect only when PROXYHOST is given. A non-numeric port throws,
                // and the outer catch exits with status 1.
                if (siProxyHost!=null) {
                    sgSilentInstallNightmareConfig.setProxyHost(siProxyHost);
                    if (siProxyPort!=null) sgSilentInstallNightmareConfig.setProxyPort(Integer.parseInt(siProxyPort));                    
                }
                
                if (siProxyUsername!=null) sgSilentInstallNightmareConfig.setProxyUser(siProxyUsername);                
                if (siProxyPassword!=null) sgSilentInstallNightmareConfig.setProxyPass(siProxyPassword);
                
                // A flag counts as true for "yes", "on" or "true" in any casing; anything else,
                // such as "1", means false.
                if (siMonitor!=null) sgSilentInstallNightmareConfig.setAllowMonitoring(siMonitor.equals("yes")||siMonitor.equals("on")||Boolean.parseBoolean(siMonitor));
                if (siScript!=null) sgSilentInstallNightmareConfig.setAllowScripting(siScript.equals("yes")||siScript.equals("on")||Boolean.parseBoolean(siScript));
                if (siConfirm!=null) sgSilentInstallNightmareConfig.setRequireSessionConfirmation(siConfirm.equals("yes")||siConfirm.equals("on")||Boolean.parseBoolean(siConfirm));
                
                if (siShortcuts!=null) siInstallShortcuts = siShortcuts.equals("yes")||siShortcuts.equals("on")||Boolean.parseBoolean(siShortcuts);                
            } else if (StringUtil.stringIsTrue(JWSystem.getAppLaunchProperty("sg_silent_install"))) {
                // Without command-line arguments, the sg_silent_install launch property selects
                // silent install. The config comes either from one hex-encoded config XML or from
                // individual launch properties applied to a default config.
                doSilentInstall=true;
                String entireConfigXML = JWSystem.getAppLaunchProperty("sg_silent_install_config_xml");
                if (entireConfigXML!=null&&entireConfigXML.length()>0) {
                    System.out.println("[SimpleGatewayServiceConfigure] Silent install (launch properties)");

                    byte[] xml = HexData.hexStringToByteArray(JWSystem.getAppLaunchProperty("sg_silent_install_config_xml"));
                    try {
                        sgSilentInstallNightmareConfig = new SimpleGatewayConfig(xml);
                    } catch (Exception x) {
                        x.printStackTrace();
                        // A config XML that cannot be parsed ends the process with status 1 before
                        // any install step.
                        System.exit(1);
                    }
                } else {
                    doSilentInstall=true;
                    System.out.println("[SimpleGatewayServiceConfigure] Silent install (individual launch properties)");
                    sgSilentInstallNightmareConfig = new SimpleGatewayConfig();
                    SGParameters.updateSGConfigWithLaunchProperties(sgSilentInstallNightmareConfig);
                }
            }
            
            if (JWSystem.getAppLaunchProperty("sg_silent_uninstall").equalsIgnoreCase("true")) {
                doSilentUninstall=true;
                System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall (launch properties)");
            }
            
            
            // GUI on Mac OS X
            if (!(doSilentInstall||doSilentUninstall)) {
                // Dock and foreground requests apply only to the interactive path, and any failure
                // is ignored.
                try {
                    NativeScreenUtil.showMacOSXDockApplication();
                    OSXAdapter.requestForeground(true);
                    ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
                    OSXAdapter.setDockIcon(image.getImage());
                } catch (Throwable t1) {
                }
            }
            
            //Force HttpURLConnection to pretend to be Firefox 
            System.setProperty("http.agent",
                    "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
 
            
        	
        	// Each native helper is loaded separately and its failures are swallowed, so missing
        	// native code does not stop configuration.
        	try {
                NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
            } catch (Throwable t) {
            }                 
			try {
                NativeUtils.getInstance();
            } catch (Throwable t) {
            }                                        
			try {
                NativeScreenUtil.getInstance();
            } catch (Throwable t) {
            }
 
           try {
                Language.loadTranslations();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            // Marks the process as the gateway client rather than the help client before any
            // install or UI work.
            ClientManagement.SIMPLEGATEWAY = true;
            ClientManagement.SIMPLEHELP = false;
            
            
            // RUN Silent Install / Uninstall
            
            if (doSilentUninstall) {
                // Silent Uninstall!
                try {
                    // Uninstall is handled before install, so when both are requested only the
                    // uninstall runs before the process exits.
                    ProcessResult processResult = UninstallRemoteAccessService.elevateProcessToRequestUninstall(null);
                    System.out.println(processResult);
                    System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall complete");
                    System.exit(0);
                } catch (Exception x) {
                    // Failed silent uninstall
                    x.printStackTrace();
                    System.exit(1);
                }
            }
            
            // The sg_install_shortcuts launch property set to false overrides any argument that
            // asked for shortcuts.
            if (StringUtil.stringIsFalse(JWSystem.getAppLaunchProperty("sg_install_shortcuts"))) // fail safe
                siInstallShortcuts = false;
            
            if (doSilentInstall) {
                // Silent Install!
                try {
                    System.out.println("[SimpleGatewayServiceConfigure] Performing silent service install");
                    System.out.println("[SimpleGatewayServiceConfigure] Using config "+new String(sgSilentInstallNightmareConfig.save(true),"UTF-8"));
                    // The config is saved and the service installed before shortcuts are touched,
                    // so a failed install exits with status 1 without changing shortcuts.
                    silentlyInstallService(sgSilentInstallNightmareConfig);
                    System.out.println("[SimpleGatewayServiceConfigure] Silent service install finished");
                    
                    if (siInstallShortcuts) {
                        System.out.println("[SimpleGatewayServiceConfigure] Setting up install shortcuts");
                        silentlySetupShortcuts();
                    } else {
                        System.out.println("[SimpleGatewayServiceConfigure] NOT setting up install shortcuts");
                        // Without shortcuts, the standard ones are removed and the configure
                        // launcher is placed only in the shared all-versions folder.
                        JWInstallApp.removeAllStandardShortcuts();
                        silentlySetupShortcuts(JWSystem.getAllAppVersionsSharedFolder());
                    }
                    
                    System.out.println("[SimpleGatewayServiceConfigure] Silent install and config adjustments complete");
                    System.exit(0);
                } catch (Exception x) { 
                    // Failed silent install
                    x.printStackTrace();
                    System.exit(1);
                }
            }
            
            // The headless check comes after the silent paths, so silent install and uninstall
            // work on machines without a display.
            boolean isHeadless = isReallyHeadless();
            if (isHeadless) {
                System.out.println("[SimpleGatewayServiceConfigure] This is a headless machine (no connection to the X server found)");
                
                File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();
                if (!configFile.exists()) {
                    generateConfig(configFile);
                }
                return;
            }
            
            // When the switch is on, the update URL in the service's launch properties is compared
            // with this app's own. If it differs and is valid, this app's update URL is
            // overridden, the app is forked again and the current process exits.
            if (Switches.SH_1569_sgConfigureUpdateUrlFromServiceLauncher) {
                // SG_NOT_FORK_MORE is set as a dynamic property before forking, so the new process
                // skips this check and cannot fork in a loop.
                String prop = JWLaunchProperties.getProperty(SG_NOT_FORK_MORE);
                if (!prop.equalsIgnoreCase("true")) {
                    Properties props = SimpleGatewayService.sessionGetAccessServiceLaunchPropsOrNull(false);
                    
                    if (props!=null) {
                        String myUpdateURL = JWLaunchProperties.normaliseUpdateURL(JWSystem.getUpdateURL());
                        String sgUpdateURL = JWLaunchProperties.normaliseUpdateURL(props.getProperty("update_url"));
                        if (sgUpdateURL!=null) {       
                            if (sgUpdateURL.trim().length()>0) {
                                try {
                                    URL validURL = new URL(sgUpdateURL);
                                    System.out.println("[SimpleGatewayServiceConfigure] Normalised SG service shortcut URL is valid: "+validURL);
                                    // The comparison uses normalised, trimmed strings. An invalid
                                    // URL throws MalformedURLException and is only logged.
                                    if (!sgUpdateURL.trim().equals(myUpdateURL.trim())) {
                                        System.out.println("[SimpleGatewayServiceConfigure] SG update URL ("+validURL+") has been updated and does not match ours ("+myUpdateURL+"), will update own and fork");
                                        
                                        System.out.println("[SimpleGatewayServiceConfigure] Overriding own update URL in props");
                                        JWLaunchProperties.overrideDynamicProperty("update_url",sgUpdateURL);
                                                                                
                                        System.out.println("[SimpleGatewayServiceConfigure] Overriding own update URL in launcher");
                                        JWSystem.overrideSourceLauncherUpdateURL(validURL);
                                        
                                        System.out.println("[SimpleGatewayServiceConfigure] Forking");
                                        JWLaunchProperties.overrideDynamicProperty(SG_NOT_FORK_MORE,"true");
                                        
                                        JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
                                        System.out.println("[SimpleGatewayServiceConfigure] Forked replacement with correct server update URL, EXITING in 7s...");
                                        
                                        Thread.sleep(500);
                                        System.exit(0);
                                    } else {
                                        System.out.println("[SimpleGatewayServiceConfigure] SG service shortcut URL matches ours OK, no need to update");
                                    }
                                } catch (Exception x) {
                                    System.out.println("[SimpleGatewayServiceConfigure] SG update URL "+sgUpdateURL+" is not valid");
                                }
                            } else {
                                System.out.println("[SimpleGatewayServiceConfigure] SG update URL is empty");
                            }
                        } else {
                            System.out.println("[SimpleGatewayServiceConfigure] SG update URL is null");
                        }
                    } else {
                        System.out.println("[SimpleGatewayServiceConfigure] SG service launcher does not exist yet");
                    }
                } else {
                    System.out.println("[SimpleGatewayServiceConfigure] Will not check SG update URL and fork again (have preventative dynprop)");
                }
            }
            // The anti-fork property is deleted once past the check, so a later normal launch
            // checks again.
            JWLaunchProperties.deleteProperty(SG_NOT_FORK_MORE);

            frame = new SimpleHelpLiquidLnfFrame(OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME+" v"+4+"."+3);
			MainWindow.setImageListUsingReflection(frame);
            
            frame.setBounds(10,10,500,500);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            // ExitListener handles closing, including the synthetic close sent by the Close
            // button.
            frame.addWindowListener(new ExitListener());
            
            
            
            // Standalone panel bound to the standard config location; its constructor loads the
            // file and starts the URL tests.
            configure = new SimpleGatewayServiceConfigure(frame,SimpleGatewayConfig.getConfigLocation().getAbsoluteFile(), false);
                        
            frame.getContentPane().add(configure);
            
            // Revalidating lays out the newly added panel because the frame is already visible;
            // invalidate is the fallback.
            try {
                ((JComponent)frame.getContentPane()).revalidate();
            } catch (Exception x) {
                ((JComponent)frame.getContentPane()).invalidate();
            }
            frame.getContentPane().repaint();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Sets a single server URL from the update URL, using the fixed default address when the
     * derived value starts with "ERROR". The shpkhash launch property, when not blank, is attached
     * as that URL's public key hash. With a null or empty derived address the config is left
     * unchanged.
     */
    private static void setDefaultHostname(SimpleGatewayConfig siConfig) {
        String hostnameToPing = getServerPingAddressFromUpdateURL();
        if (hostnameToPing!=null&&hostnameToPing.startsWith("ERROR")) hostnameToPing = "gateway.host.example:5401";
        if (hostnameToPing!=null&&hostnameToPing.length()>0) {
            String pkhash = JWLaunchProperties.getProperty("shpkhash");
            if (pkhash!=null) {
                pkhash = pkhash.trim();
                if (pkhash.length()==0) pkhash = null;
            }
            
            siConfig.setURLs(new String[]{hostnameToPing});
            if (pkhash!=null) siConfig.setUrlPublicKeyHash(hostnameToPing,pkhash);
        }
	}

	static class ExitListener implements WindowListener {
        public void windowActivated(WindowEvent e) {}        
        public void windowClosed(WindowEvent e) {}        
        /**
         * With unsaved changes it asks Yes/No/Cancel: Yes saves and then exits, No exits without
         * saving, and Cancel keeps the window open. Without changes it exits at once.
         */
        public void windowClosing(WindowEvent e) {
            if (dirty) {
                int option = JOptionPane.showConfirmDialog(
                        frame,
                        Language.DEFLANG.getString("SAVE_ANY_CHANGES"),
                        Language.DEFLANG.getString("SAVE_CHANGES"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE,
                        ImageLoader.getImageIcon("images/48/general/warning.png")
                        );
                
                if (option==JOptionPane.YES_OPTION) {
                    configure.save();
                }
                if (option!=JOptionPane.CANCEL_OPTION)
                    System.exit(0);
            } else {
                System.exit(0);
            }
        }        
        public void windowDeactivated(WindowEvent e) {}        
        public void windowDeiconified(WindowEvent e) {}        
        public void windowIconified(WindowEvent e) {}        
        public void windowOpened(WindowEvent e) {}        
    }

    private String sanitise(String url) {
        char[] cs = url.toCharArray();
        for (int i=0;i<cs.length;i++) {
            if (!(Character.isLetterOrDigit(cs[i]) || cs[i]=='-')) cs[i]='_';
        }
        return new String(cs);
    }
    
    /**
     * Writes the error details and the error page to files in the working directory, named after
     * the sanitised URL. It returns the info file's path, or the fixed "no further information"
     * text when error_info is null or writing fails before the path is set. A failure in one write
     * is printed and does not stop the other.
     */
    private String dumpError(String urlstr,String error_info,String error_content) {
        String info = "(no further information)";
        try {
            if (error_info!=null) {
                String path = new File("TEST_ERROR_INFO_"+sanitise(urlstr)+".txt").getCanonicalPath();
                info = path;
                FileOutputStream fout = new FileOutputStream(path);
                fout.write(error_info.getBytes("UTF8"));
                fout.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            if (error_content!=null) {
                String path = new File("TEST_ERROR_PAGE_"+sanitise(urlstr)+".html").getCanonicalPath();
                FileOutputStream fout = new FileOutputStream(path);
                fout.write(error_content.getBytes("UTF8"));
                fout.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return info;
    }
    
    
    /**
     * UDP reachability probe: it sends one message on construction and counts the server as
     * reachable when a reply of the same type arrives. URLTester polls finished and workedOK and
     * then calls die().
     */
    class UDPTestWait implements UDPListener {
        UDPClient client;
        
        boolean finished = false;
        boolean workedOK = false;
        
        public UDPTestWait(String host,int port) {
            try {
                // If the client cannot be created or the send fails, the probe is marked finished
                // and failed at once, so the polling loop exits on its first check.
                client = new UDPClient(host,port,this);
                Message m = new Message(55430003);
                client.send(MessageUtils.messageToBytes(m));
            } catch (Exception x) {
                workedOK = false;
                finished = true;              
            }
        }
        
        /**
         * Called by the UDP client for each incoming packet. Replies of any other type are ignored
         * and leave the probe waiting.
         */
        public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteSocketIPAddress) {
            Message m = MessageUtils.bytesToMessage(dat);
            if (m.getType()==55430003) {
                workedOK = true;
                finished = true;
            } 
        }
        
        public void die() {
            if (client!=null) client.die();
        }
    }


    /**
     * Action events and item events both funnel into action(), which dispatches on the event
     * source.
     */
    public void actionPerformed(ActionEvent e) {
        action(e.getSource());
    }
    
    /**
     * Dispatches on the source component. Checkbox toggles mark the form dirty and refresh the
     * enabled states, and add and edit open the protocol choice dialog. The start/stop button
     * disables itself and hands the slow work to a background thread.
     */
    public void action(Object o) {
        // Stopping removes the service. Starting first offers to save pending changes, and a
        // cancelled prompt aborts the start.
        if (o == switchStatusButton) {
            if (this.serviceRunning) {
                switchStatusButton.setEnabled(false);
                removeServiceThread();
            } else {
                // An enabled Save button is taken to mean that unsaved, valid changes exist.
                if (this.save.isEnabled()) {
                    int option = JOptionPane.showConfirmDialog(
                            frame,
                            Language.DEFLANG.getString("SAVE_ANY_CHANGES"),
                            Language.DEFLANG.getString("SAVE_CHANGES"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            ImageLoader.getImageIcon("images/48/general/warning.png")
                            );
    
                    if (option!=JOptionPane.OK_OPTION) return;
                    save();
                }
                switchStatusButton.setEnabled(false);
                installServiceThread();
            }
        } else if (o == allowCom || o == allowMon || o == requireConfirm) {
            setDirty(true);
        } else if (proxy!=null&&o==proxy.getCheckBoxComponent()) {
            setDirty(true);
            updateEnabled();
        } else if (login!=null&&o==login) {
            setDirty(true);
            updateEnabled();
        } else if (o==usempass.getCheckBoxComponent()) {
            setDirty(true);
            updateEnabled();
        } else if (o==add) {
            ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(this.supportsUDP);
            if (JOptionPane.showConfirmDialog(frame,spcp.getRootComponent(),Language.DEFLANG.getString("SIMPLEGATEWAY_SERVER"),JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION) {
                String output = spcp.getFullAddress();
                if (output.length()>0) {
                    if (!output.startsWith("http://")&&!output.startsWith("https://")&&!output.startsWith("udp://")) {
                        output = "http://" + output;
                    }
                    
                    try {
                        String myserver = URLUtil.pickServerFromURL(output,true);
                        for (int i=0;i<serversModel.getSize();i++) {
                            Server serv = (Server)serversModel.get(i);
                            String compare = URLUtil.pickServerFromURL(serv.fullURL,true);
                            if (myserver.toLowerCase().equals(compare.toLowerCase())) {
                                // preference dialog
                                int yesno = JOptionPane.showConfirmDialog(frame,
                                        
                                        Language.DEFLANG.getString("SG_WARN_SAMESERVER_MSG_1")+"\n"+
                                        Language.DEFLANG.getString("SG_WARN_SAMESERVER_MSG_2")+"\n\n"+
                                        Language.DEFLANG.getString("SG_WARN_SAMESERVER_MSG_3"),
                                        
                                        Language.DEFLANG.getString("SG_WARN_SAMESERVER_TITLE"),JOptionPane.YES_NO_OPTION);
                                if (yesno==1) return;
                            }
                        }
                    } catch (Exception x) {
                        // dumb it down and just add the server 
                        x.printStackTrace();
                    }
                    
                    // New entries carry no key hash or rec value, and outside embedded mode they
                    // are tested at once.
                    Server s = new Server();
                    s.setURL(output,null,null);
                    serversModel.addElement(s);
                    updateList();
                    if (!this.noFileAccess)
                        new URLTester(s).start();
                }
            }
            // The form is marked dirty even when the dialog was cancelled.
            setDirty(true);
        } else if (o==del) {
            int index = urlList.getSelectedIndex();
            if (index!=-1) {
                serversModel.remove(index);
            }
            updateList();
            setDirty(true);
        } else if (o==save) {
            save();
        } else if (o==done) {
            // The Done and Cancel buttons exist only in embedded mode, where listener is set.
            listener.done();
        } else if (o==cancel) {
            listener.cancelled();
        } else if (o==quit) {
            // Close sends a synthetic WINDOW_CLOSING to every window listener, so ExitListener's
            // save prompt runs just as for the window's own close button.
            WindowListener[] listeners = frame.getWindowListeners();
            WindowEvent e = new WindowEvent(frame,WindowEvent.WINDOW_CLOSING);
            for (int i=0;i<listeners.length;i++) {
                listeners[i].windowClosing(e);
            }
        } else if (o == test) {
            // Applies the proxy settings from the current form to Java's URL handling before
            // testing, so the HTTP probes use them. If the form has an error, the null config is
            // passed on unchanged.
            SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
            test.setEnabled(false);
            testURLs();
        }
	}
    
    /**
     * Runs save on its own thread, with the Save button disabled for the duration.
     */
    private void saveThread() {
        new Thread("SaveConfigThread") {

            @Override
            public void run() {
                save.setEnabled(false);
                try {
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                save.setEnabled(true);
            }
        }.start();
    }
    
    /**
     * Runs installService off the Swing thread because it blocks for up to 30 seconds waiting for
     * the manage app. serviceRunning flips only on a reported success, and updateStateLabel then
     * restores the button.
     */
    private void installServiceThread() {
        new Thread("InstallServiceThread") {
            @Override
            public void run() {
                boolean worked = false;
                try {
                    
                    worked = installService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (worked) {
                    serviceRunning = !serviceRunning;
                }
                updateStateLabel();
            }
        }.start();
    }

    /**
     * Removes the service and, only after a successful removal, forks the stop app to end the
     * running service. The button is re-enabled in finally even when removal throws, and the state
     * flips only on success.
     */
    private void removeServiceThread() {
        new Thread("RemoveServiceThread") {
            @Override
            public void run() {
                boolean worked = false;
                try {
                    try {
                        worked = removeService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (worked) {
                        try {
                            stopRunningSGService();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }                
                } finally {
                    switchStatusButton.setEnabled(true);
                    switchStatusButton.repaint();
                }
                if (worked) {
                    serviceRunning = !serviceRunning;
                }
                updateStateLabel();
            }
        }.start();
    }
    
    /**
     * Renders the full stack trace into a string for the log.
     */
    private String getStackTrace(Throwable t) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        t.printStackTrace(ps);
        return os.toString();
    }
    
    /**
     * A double-click edits the selected server in the protocol dialog. A changed URL is reparsed,
     * which clears its key hash and rec value, and is retested outside embedded mode. An unchanged
     * URL is left alone.
     */
    class EditAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount()==2) {
                Server server = (Server)urlList.getSelectedValue();
                if (server==null) return;
                String oldURL = server.fullURL;
                
                ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(supportsUDP,server.fullURL);
                if (JOptionPane.showConfirmDialog(frame,spcp.getRootComponent(),Language.DEFLANG.getString("SIMPLEGATEWAY_SERVER"),JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION) {
                    String output = spcp.getFullAddress();
                    if (output.length()>0) {
                        if (!output.startsWith("http://")&&!output.startsWith("https://")&&!output.startsWith("udp://")) {
                            output = "http://" + output;
                        }
                        if (!output.equals(oldURL)) {
                            server.setURL(output,null,null);
                            if (!noFileAccess)
                                new URLTester(server).start();
                            updateList();
                        }
                    }
                }
                setDirty(true);
            }
        }
    }

    /**
     * Checks if the running process has the .sgport file locked, to determine if
     * the service is currently running.
     */
    public boolean isSGServiceRunning() {
        // Logs the path; a missing file means not running, and no lock check is made.
        File sgPortFile = SGPortUtil.getSGPortFile(true);
        System.out.println("[RunningCheck] " + sgPortFile);
        if (!sgPortFile.exists()) {
        	return false;
        }
        System.out.println("[RunningCheck] File exists...");
        return SGPortUtil.isSGPortFileLocked(sgPortFile);
    }

	/**
	 * Forks the stop virtual app with no UI and returns without waiting for it.
	 */
	private void stopRunningSGService() throws Exception
	{
		System.out.println("[SimpleGatewayServiceConfigure] Stopping running service now");
		Properties properties = new Properties();
		properties.setProperty("show_no_ui", "true");

		// Fork the stop virtual app, which stops the running service.
		JWSystem.forkVirtualApp("Stop Remote Access Service", properties, null, false, false);
	}

    
    
	/**
	 * The start and stop launchers and the service directory all resolve to this
	 * SimpleGatewayService folder inside the folder shared by all app versions.
	 */
	private static File getServiceLauncherShortcutDirectory() {
	    File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
	    return new File(parentDirectory, "SimpleGatewayService");
	}
	
	private static File getOrCreateSgServiceStartLauncher() throws IOException {
	    return getOrCreateSgServiceLauncher("SimpleGatewayService", "Remote Access Service");
	}
	
	private static File getOrCreateSgServiceStopLauncher() throws IOException {
	    return getOrCreateSgServiceLauncher("StopSimpleGatewayService", "Stop Remote Access Service");
	}
	
    /**
     * Creates the folder on first use and makes it writable for all users. It then saves a
     * launcher for the named virtual app that runs without UI and, on Windows, with force_spawn.
     * The launcher file is made readable for all users.
     */
    private static File getOrCreateSgServiceLauncher(String shortcutName,String vapp) throws IOException {
        File targetDirectory = getServiceLauncherShortcutDirectory();
        
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
            JWGenericOS.setWritableForAllUsers(targetDirectory, true);
        }
        
        Properties serviceProperties = new Properties();
        serviceProperties.setProperty("show_no_ui", "true");
        
        if (OS.isWindows()) {
            serviceProperties.setProperty("force_spawn", "true");
        }
        
        boolean jboot = false;
        
        System.out.println("[SimpleGatewayServiceConfigure] Creating "+shortcutName+" launcher shortcut for Remote Access Service virtual app ("+vapp+")");
        
        
        File launcher =  JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties, jboot);
        JWGenericOS.setReadableForAllUsers(launcher, true);
        return launcher;
    }
	
    /**
     * Asks ManageRemoteAccessService to uninstall the service registered with the launcher folder.
     */
    public static void silentlyUninstallService() throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Uninstall service requested"); 
        File targetDirectory = getServiceLauncherShortcutDirectory();
        ManageRemoteAccessService.uninstallSgService(targetDirectory.getCanonicalPath());
    }
    
    public static void silentlyDeleteShortcuts() throws IOException {
        JWUninstallApp.removeAllStandardShortcuts(true);
    }
    
    /**
     * Installs the standard shortcuts in targetFolder, or in the default locations when it is
     * null, and makes the configure shortcut open the UI with cleaned properties. On Mac OS X a
     * "Remote Access Configure" launcher is written; elsewhere the default launcher is rewritten
     * with those properties.
     */
    private static void silentlySetupShortcuts(File targetFolder) throws IOException {
        Properties lprops = JWLaunchProperties.getAsProperties();
        lprops.setProperty("show_no_ui", "false");
        stripSilentAndHeadlessInstallProperties(lprops);
        
        JWInstallApp.setupAllStandardShortcutsInFolder(true,targetFolder);
        
        if (OS.isMacOS()) {
            System.out.println("[SimpleGatewayServiceConfigure] Setting up config launcher in /Applications");
            if (targetFolder==null) {
                JWSystem.saveLauncherShortcutForVirtualApp(new File("/Applications"), "Remote Access Configure", JWSystem.getMyAppName(), lprops, false);
            } else {
                JWSystem.saveLauncherShortcutForVirtualApp(targetFolder, "Remote Access Configure", JWSystem.getMyAppName(), lprops, false);
            }
        } else {
            
            System.out.println("[SimpleGatewayServiceConfigure] Overwriting default shortcut launcher with config launcher (vs silent install) launch properties");
            File deflauncher = JWInstallApp.getWindowsOrLinuxShortcutLauncherFile();
            JWParameteriser jwp = new JWParameteriser();
            jwp.setParameters(lprops,deflauncher,true);
        }
    }
    
    private static void silentlySetupShortcuts() throws IOException {
        silentlySetupShortcuts(null);
    }
	
	/**
	 * Silent-install sequence: the config is saved first, then the start and stop launchers are
	 * created, then the bundle's update URL is replaced if it is blank. Only then is the service
	 * installed with the launchers, the folder and the liveness file.
	 */
	private static void silentlyInstallService(SimpleGatewayConfig config) throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Install service requested"); 
        
        
        // First save the config
        
        File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();
        config.save(configFile, true);        
        System.out.println("[SimpleGatewayServiceConfigure] Config saved"); 
        
        System.out.println("[SimpleGatewayServiceConfigure] Creating launcher"); 
        
        // Create Launcher
        File targetDirectory = getServiceLauncherShortcutDirectory();
        
        File starter = getOrCreateSgServiceStartLauncher();
        File stopper = getOrCreateSgServiceStopLauncher();
        
        
        // An update URL of length 0 or 1 counts as unset. The first configured server URL then
        // supplies it, so the config must contain at least one URL.
        if (JWSystem.getUpdateURL().length()<=1) {
            String url = config.getRawURLs()[0];
            System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with "+url);
            JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
        }

        // Do Install!
        
        System.out.println("[SimpleGatewayServiceConfigure] Installing SG service"); 
        ManageRemoteAccessService.installSgService(starter.getCanonicalPath(), stopper.getCanonicalPath(), targetDirectory.getCanonicalPath(),ManageRemoteAccessService.getLivenessFile());        
        System.out.println("[SimpleGatewayServiceConfigure] Done installing SG service"); 
        
	}
	
	public static URL getUpdateUrlFromShUrl(String shurl) throws MalformedURLException {
        if (shurl.startsWith("udp:")) shurl = "http:"+shurl.substring(4);
        if (!shurl.endsWith("/")) shurl += '/';
        shurl += "access";
        return new URL(shurl);		
	}

    /**
     * Monitor for the handshake with the manage-service app: the requesting thread waits on it,
     * and ServiceMessageHandler sets serviceInstallUninstallResult and notifies.
     */
    private Object INSTALL_REMOVE_LOCK = new Object();
    private boolean serviceInstallUninstallResult;
    /**
     * Interactive install: creates the launchers, fills in the update URL from the first list
     * entry when the bundle has none, then asks the manage app to install and waits up to 30
     * seconds. It returns false on timeout, failure or a closed channel. The start/stop button is
     * enabled only with at least one server, which the get(0) call relies on.
     */
    private boolean installService() throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Install service requested"); 
        
        File starter = getOrCreateSgServiceStartLauncher();
        File stopper = getOrCreateSgServiceStopLauncher();
        

        if (JWSystem.getUpdateURL().length()<=1) {
            
        	Server s = (Server)serversModel.get(0);
        	String url = s.fullURL;
            System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with "+url);
            JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
        }
        
        
        // Reset before waiting, so a timeout with no reply counts as failure.
        serviceInstallUninstallResult = false;
        synchronized(INSTALL_REMOVE_LOCK) {
            System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");
            
            Properties lprops = new Properties();
            lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
            lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
            initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_INSTALL,new ServiceMessageHandler());
            INSTALL_REMOVE_LOCK.wait(30000);
        }
        return serviceInstallUninstallResult;
	}
	
	/**
	 * Removal looks up the existing launcher locations rather than creating them, and uses the
	 * same wait-and-notify handshake as install.
	 */
	private boolean removeService() throws Exception {
        serviceInstallUninstallResult = false;
	    
	    File targetDirectory = getServiceLauncherShortcutDirectory();
        File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "SimpleGatewayService");
        File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "StopSimpleGatewayService");
        
        // Do Remove!
        synchronized(INSTALL_REMOVE_LOCK) {
            Properties lprops = new Properties();
            lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
            lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
            initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_REMOVE,new ServiceMessageHandler());
            INSTALL_REMOVE_LOCK.wait(30000);
        }
        return serviceInstallUninstallResult;
	}
    
    /**
     * Forks the manage virtual app, passing the action, the service folder and the paths of two
     * temporary files as launch properties. It then opens those files as a mapped channel in the
     * server role, allowing up to 30 seconds. Replies on the channel reach handler through
     * MFMessageHandler. Callers hold INSTALL_REMOVE_LOCK, so a reply's notify cannot run before
     * they wait.
     */
    public static void initManageServiceVirtualApp(Properties properties, String action,MessageHandler handler) throws Exception {
        File targetDirectory = getServiceLauncherShortcutDirectory();
        properties.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, action);
        properties.setProperty(ManageRemoteAccessService.PROPERTY_SERVICE_DIR, targetDirectory.getCanonicalPath());
        properties.setProperty("show_no_ui", "true");

        // Both temporary files are made readable for all users so the forked process can open
        // them.
        File serverFile = File.createTempFile("managera", "server");
        PermissionsUtil.setReadableForAll(serverFile.getAbsolutePath());
        
        File clientFile = File.createTempFile("managera", "client");
        PermissionsUtil.setReadableForAll(clientFile.getAbsolutePath());
        
        // Set where to put the files
        properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_SERVER, serverFile.getAbsolutePath());
        properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getAbsolutePath());

        System.out.println("[SimpleGatewayServiceConfigure] Forking manage remote access service virtual app");    
        
        JWSystem.forkVirtualApp("Manage Remote Access Service", properties, null, true, false);
        
        System.out.println("[SimpleGatewayServiceConfigure] Opening communication channel as server");  
        MappedChannel openAsServer = MappedChannel.openAsServer(serverFile, clientFile, 30000);
        System.out.println("[SimpleGatewayServiceConfigure] Initialising message handler");
        MFMessageHandler messageHandler = new MFMessageHandler(openAsServer,handler);
    }
    
    /**
     * Receives the manage app's replies and wakes the thread waiting on INSTALL_REMOVE_LOCK with
     * the result.
     */
    class ServiceMessageHandler implements MessageHandler {
		public void handleMessage(Message m)
		{
			switch(m.getType())
			{
			case 655361: // action succeeded
			{
				synchronized(INSTALL_REMOVE_LOCK) {
					serviceInstallUninstallResult = true;
					INSTALL_REMOVE_LOCK.notify();
				}
				break;
			}
			case 655362: // action failed
			{
				String message = m.getAsString(0);
				String details = m.getAsString(1);
				
				// An action taken while the service is not running is treated as an install, so
				// the dialog header says installing; otherwise it says removing. Saving goes
				// through the same rule.
				boolean amInstalling = !serviceRunning;
				
				ErrorDialogs.ErrorGlassDialog egd;
				if (amInstalling)
				{
					egd = new ErrorDialogs.ErrorGlassDialog((RootPaneContainer)SimpleGatewayServiceConfigure.this.getRootPane().getParent(),Language.get("SERVICE_INSTALL_TITLE"));
					egd.setText(Language.get("ERROR_INSTALLING_SERVICE_HEADER"),message,details);
				}
				else
				{
					egd = new ErrorDialogs.ErrorGlassDialog((RootPaneContainer)SimpleGatewayServiceConfigure.this.getRootPane().getParent(),Language.get("SERVICE_INSTALL_TITLE"));
					egd.setText(Language.get("ERROR_REMOVING_SERVICE_HEADER"),message,details);
				}
				egd.showDialog();

				// The error dialog is shown before the waiting thread is released.
				synchronized(INSTALL_REMOVE_LOCK) {
					serviceInstallUninstallResult = false;
					INSTALL_REMOVE_LOCK.notify();
				}
			}
			}
					
		}

		/**
		 * A channel closed without a reply counts as failure and releases any waiter.
		 */
		public void closed()
		{
			synchronized(INSTALL_REMOVE_LOCK) {
				System.out.println("[ServiceMessageHandler] Closing channel");
				serviceInstallUninstallResult = false;
				INSTALL_REMOVE_LOCK.notify();
			}
		}
	}

	/**
	 * The row icon reflects the test status: an animated arrow while testing, a tick when
	 * reachable, and a warning otherwise. Embedded mode shows no icon because no tests run there.
	 */
	class ServerRenderer extends DefaultListCellRenderer {
        /**
         * A single animated icon instance is shared by all rows.
         */
        ArrowAnimatedIcon icon = new ArrowAnimatedIcon();
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            
            JLabel l = (JLabel)c;
            Server s = (Server)value;
            
            if (!noFileAccess) {
                if (!s.isBeingChecked) {
                    if (s.canConnect) {
                        l.setIcon(ImageLoader.getImageIcon("images/16/general/tick.png"));
                    } else {
                        l.setIcon(ImageLoader.getImageIcon("images/16/general/warning.png"));
                    }
                } else {
                    l.setIcon(icon);
                }
            } else {
                l.setIcon(null);
            }
            
            
            
            return c;
        }
    }

    /**
     * Checkbox item changes take the same dispatch path as button actions.
     */
    public void itemStateChanged(ItemEvent e) {
        action(e.getSource());
    }

    /**
     * Current state of the shortcut checkbox; true unless the user unticked it.
     */
    public boolean installShortcuts() {
        return installShortcuts;
    }
    
    private GroupSelectionPanel groupListPanel;
    private JPanel configPanel;

    
    /**
     * @return a new array holding the servers currently in the list
     */
    public Server[] getServerList(){
    	// Fills a new array in list order; it stays the same size when the list changes later.
    	int size = serversModel.getSize();
    	Server[] result = new Server[size];
    	for (int i=0;i<size;i++)
    	{
    		result[i] = (Server)serversModel.get(i);
    	}
    	return result;
    }

	/**
	 * Lets the group panel prepare its choice, then slides the group view in.
	 */
	public void pickGroup() {
	    groupListPanel.pickGroup();
	    switchToGroupView();
	}

    public void setSelectedGroup(String[] selectedGroup) {
        simpleGatewayGroupUI.setGroup(selectedGroup);
    }

    /**
     * Returns the selected server. With nothing selected, it returns the only server when the list
     * has exactly one, and null otherwise.
     */
    public Server getSelectedServerOrFirstOption() {
    	Server server = (Server)urlList.getSelectedValue();
    	if (server !=null)
    	{
    		return server;
    	}
    	
    	Server[] serverList = getServerList();
    	if (serverList.length ==1)
    	{
    		return serverList[0];
    	}
		return null;
	}

    /**
     * Returns the static frame, which holds the most recently constructed panel.
     */
    public RootPaneContainer getFrame() {
        return frame;
    }

    public void setTechClient(TechClient techClient) {
        groupListPanel.setTechClient(techClient);
        
    }

    /**
     * Reapplies the configuration layout directly, without a slide.
     */
    public void initSLLayout() {
        containerSliding.initialize(mainConfig);   
    }
    
    //These batch variables might be null if not in batch mode.
    private JCheckBox batchNameBox;
    /**
     * Created only in batch mode, in initServersPanel.
     */
    private JCheckBox batchGroupBox;
    private JCheckBox batchURLBox;

}
