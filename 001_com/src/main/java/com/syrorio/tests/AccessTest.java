/*
 * Drives launch tests of the "Remote Access Service" from a Swing window. The operator forks many
 * simulated machines, each a virtual app configured through Properties and launch-property
 * overrides, then steers them over socket IPC. main collects the test* methods, seeds a persisted
 * Random, claims a report-server port and builds TestUI. Button clicks start Driver threads that
 * call runOneTestcase or sendCommand. runOneTestcase lets a test method fill the properties, forks
 * the app and keeps the connected JWSockIPC in the static ipcs list, which sendCommand walks to
 * broadcast commands. Shared static state is guarded by counter_LOCK, ipcs_LOCK and the class
 * lock.
 */
package com.syrorio.tests;

import com.syrorio.nodelink.utils.DataUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.swing.JWAutomate;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.message.Message;
import utils.progtools.Counter;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

/**
 * Instances are created only to invoke test methods reflectively; all other state is static.
 */
public class AccessTest {

	/**
	 * Milliseconds slept between launches when a named testcase runs several times; MIN is one
	 * minute in milliseconds, 60000, used to build timebomb values.
	 */
	static long GENERAL_TESTCASE_SLEEP = 100, MIN = 60 * 1000;
	
	/**
	 * Exit timebomb for profiled launches: 60 * 60000 = 3600000 ms, one hour.
	 */
	static long HPROF_TIMEBOMB = 60 * MIN;
	
	/**
	 * When true, each launch gets a larger heap override, the one-hour timebomb and profiler
	 * options in place of the normal settings.
	 */
	static boolean DO_HPROF = false;    

    public static void main(String args[]) throws Exception {
    	try {
    		SimpleHelpLiquidLnfFrame.setLnf();
            // Every declared method whose name starts with "test" becomes a launchable testcase;
            // getDeclaredMethods returns them in no guaranteed order, so list positions and the
            // random picks based on them can differ between JVMs.
            Method methods[] = AccessTest.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                String name = methods[i].getName();
                if (name.startsWith("test")) {
                    System.out.println("[Testcase] " + name.substring(4));
                    tests.add(methods[i]);	
                }
            }
            // The seed lives in a folder shared by all app versions and is written only once, so
            // later runs reuse it and repeat the same sequence of random testcase picks and
            // service numbers.
            File seedFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "AccessTestSeed");
            if (seedFile.exists() == false) {
            	long seed = System.currentTimeMillis();
            	FileUtil.writeFileAsStringUTF8(seedFile.getAbsolutePath(), "" + seed);
            }
            seedRandom = new Random(Long.parseLong(FileUtil.readFileAsStringUTF8(seedFile)));
            
            // Unseeded generator for transient service names, so those differ on every run.
            newRandom = new Random();
            
            // Tries up to 200 consecutive ports from RA_PORT; the first that creates a report
            // server wins, and failing on the last one throws, which the outer catch turns into
            // exit code 1.
            for (int i = 0; i < 200; i++) {
            	try {
            		jwaport = TestUtils.RA_PORT + i;
            		jwa = JWTesting.createReportServer(jwaport);
            		System.out.println("Test report server created on " + jwaport);
            		break;
            	} catch (Exception x) {
            		if (i == 199)
            			throw new Exception("Unable to claim any port for Test Report server"); 
            	}
            }
            
            testui = new TestUI();   // create main dialog.                  
    	}
   		catch (Throwable t) {
			System.out.println("[Testing] ***WARNING*** Exception in main thread, quitting now");
			t.printStackTrace();
			System.exit(1);
		}
    }
    
    /**
     * Runs one button action off the event thread. mode is the clicked button's text and is
     * matched with contains, so "Polling Cycle Continuously", "Renegotiate SecMsg" and "Nuke HTTP
     * Socket" hit the shorter keys below, while a test method name falls to the final branch.
     */
    static class Driver extends Thread {
		String mode;
		boolean sel;
		public Driver(String mode, boolean sel) { 
			this.mode = mode; 
			this.sel = sel;
		}

		public void run() {
			try {				
				if (mode.contains("Random Mix")) {
					// Launches totalMachines randomly picked testcases 2.5 s apart; the Transient
					// branch does the same with ephemeral services.
					for (int i = 0; i < totalMachines; i++) {
						Thread.sleep(2500);
						runOneTestcase(jwa, null, false); 
					}		
				}
				else if (mode.contains("Transient Mix")) {
					for (int i = 0; i < totalMachines; i++) {
						Thread.sleep(2500);
						runOneTestcase(jwa, null, true); 
					}		
				}
				else if (mode.contains("Polling On")) {
					// Polling commands go to every connected machine; each pair first sets the
					// polling state, then whether it cycles.
					sendCommand("COM_RA_START");
					sendCommand("COM_RA_NOCYCLE");
				}
				else if (mode.contains("Polling Off")) {
					sendCommand("COM_RA_STOP");
					sendCommand("COM_RA_NOCYCLE");
				}
				else if (mode.contains("Polling Cycle")) {
					sendCommand("COM_RA_START");
					sendCommand("COM_RA_CYCLE");
				}
				else if (mode.contains("Renegotiate")) {
					sendCommand("COM_RA_RENEGOTIATE");
				}
				else if (mode.contains("HTTP Socket")) {
					sendCommand("COM_RA_KILL_HTTP");
				}
				else if (mode.contains("Test Service Liveness")) {
					sendCommand("COM_RA_NOOP");
				}
				else {
					// A test method name: that testcase is launched totalMachines times, e.g. 3 in
					// the New Machines field gives three forks 100 ms apart.
					for (int i = 0; i < totalMachines; i++) {
						Thread.sleep(GENERAL_TESTCASE_SLEEP);
						runOneTestcase(jwa, mode, false);
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			// Waits 20 s after any mode, including one that threw, before logging that testing
			// finished.
			JWAutomate.sleep(20000);
			System.out.println("[Testing] All Testing FINISHED");			
		}
	}
    
    
    /**
     * Main window; through JWTestable it also lets remote test control launch testcases by
     * command.
     */
    static class TestUI extends JFrame implements ActionListener, JWTestable {
    	JTabbedPane tabs = new JTabbedPane();
    	GbPanel main = new GbPanel();
    	JTextField jpw = new JTextField();  
    	JTextField url = new JTextField();  
    	JTextField tchost = new JTextField("localhost");
        Insets insets = new Insets(3, 3, 3, 3);
        /**
         * Next free grid row in the Manual Control panel; each add helper places its component
         * there and increments it.
         */
        int row = 0;
           
        GbPanel controlPanel = new GbPanel();
        
        public TestUI() {
        	JPanel big = new JPanel();
        	getContentPane().add(big);
        	
        	big.setLayout(new BorderLayout());
        	big.add("Center", tabs);
        	JLabel labl = new JLabel("Test server available on: " + jwaport);
        	labl.setOpaque(true);
        	labl.setHorizontalAlignment(JLabel.CENTER);
        	labl.setHorizontalTextPosition(JLabel.CENTER);
        	labl.setBorder(new EmptyBorder(5, 5, 5, 5));
        	labl.setBackground(new Color(195, 218, 243));
        	big.add("South", labl);
        	tabs.addTab("Manual Control", new JScrollPane(main));
        	tabs.addTab("Test Control", controlPanel);
        	
        	controlPanel.add(new JLabel("Defer control to"), 
        			0,  0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets);
        	controlPanel.add(tchost, 
        			1,  0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets);
        	
        	JButton defer = new JButton("Defer Control");
        	defer.addActionListener(this);
        	controlPanel.add(defer, 
        			1,  1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, insets);
        	controlPanel.add(new JPanel(), 
        			1,  2, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets);
		  	String upd = JWSystem.getUpdateURL();
		  	if (upd.endsWith("access/"))
		  		upd = upd.substring(0, upd.length() - "access/".length());
		  	if (upd.endsWith("access"))
		  		upd = upd.substring(0, upd.length() - "access".length());
        	url.setText(upd);
			// tots is the shared static label that updateTotal rewrites with the number of
			// connected machines.
			tots = new JLabel("", JLabel.CENTER);
			tots.setBorder(new EmptyBorder(5, 5, 5, 5));
			tots.setOpaque(true);
			tots.setBackground(new Color(195, 218, 243));
			main.add(tots, 
					1,  row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
			row++;
			main.add(new JLabel("New Machines"), 
					0,  row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, insets);
			main.add(jpw, 
					1,  row, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
			row++;
			jpw.setText("1");
			main.add(new JLabel("Server URL"), 
					0,  row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, insets);
			main.add(url, 
					1,  row, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets);
			row++;
			addButton("Random Mix");
			addButton("Transient Mix");
			// One button per discovered test method, labelled with the full method name so Driver
			// can pass it to runOneTestcase.
			for (int i = 0; i < tests.size(); i++) {
				Method m = tests.get(i);
				addButton(m.getName());		
			}      
			main.add(new JLabel("(hit launch buttons multiple times for concurrent launching)"),
					1,  row++, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, insets);
			
			main.add(new JLabel("Test Controls", JLabel.CENTER), 
					0,  row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, insets);
			row++;
			
			pollingonButton = addToggleButton("Polling On", true);
			pollingoffButton = addToggleButton("Polling Off", true);
			pollingcycleButton = addToggleButton("Polling Cycle Continuously", true);
			
			// All three toggles are created selected, but ButtonGroup.add deselects a selected
			// button when the group already has one, so only Polling On starts selected.
			ButtonGroup bg = new ButtonGroup();
			bg.add(pollingonButton);
			bg.add(pollingoffButton);
			bg.add(pollingcycleButton);
			
			addSpacer();
			addButton("Renegotiate SecMsg");
			addButton("Nuke HTTP Socket");
			addButton("Test Service Liveness");
			
			main.add(new JPanel(), 
					0,  row++, 1, 1, 1, 1000, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL, insets);
			
			updateTotal();
			setBounds(50, 50, 480, 600);
			setVisible(true);
			addWindowListener(new SystemExitWindowListener());
			
			// With AUTO_DEFER_CONTROL set, control is shared in the background so the window still
			// opens first.
			boolean autodefer = JWLaunchProperties.getBooleanProperty("AUTO_DEFER_CONTROL", false);
			if (autodefer) {
				System.out.println("[Testing] Will automatically defer test control if possible");
				new ShareThread().start();
			}
        }
        /**
         * Removes the tab at index 1, which is the Test Control tab added second, once control has
         * been handed over.
         */
        void removeManual() {
        	tabs.removeTabAt(1);
        }
        
		/**
		 * Background form of Defer Control: shareJWT returns the host it deferred to, which is
		 * recorded for configureService; on IOException the tab stays and nothing is recorded.
		 */
		class ShareThread extends Thread {
        	public void run () {
				try {
					CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this, TestUtils.TESTCONTROL_MCPORT);
					removeManual();
					GlassOptionPane.showInformationDialog(TestUI.this, "Deferring control to " + CONTROL_DEFERRED, "Deferring Control", null);
				} catch (IOException x) {
					x.printStackTrace();
				}
        	}
        }
        /**
         * Adds the toggle on the next row and returns it so the caller can group it and read its
         * state later.
         */
        public JToggleButton addToggleButton(String s, boolean state) {
        	JToggleButton button = new JToggleButton(s, state);
        	button.addActionListener(this);
        	main.add(button, 
    			1,  row++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets);
        	return button;
        }
		public void addSpacer() {
			main.add(new JSeparator(), 
					1,  row++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets);
		}
        public void addButton(String s) {
        	JButton button = new JButton(s);
        	button.addActionListener(this);
        	main.add(button, 
        		1,  row++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets);
        }

		/**
		 * Every click, toggles included, rereads the machine count and server URL; a non-numeric
		 * count makes parseInt throw before anything starts.
		 */
		public void actionPerformed(ActionEvent e) {
			AbstractButton button = (AbstractButton)e.getSource();
			String text = button.getText();
			
			totalMachines = Integer.parseInt(jpw.getText());
			baseurl = url.getText();
			
			if (text.contains("Defer Control")) {
				String host = tchost.getText();
				try {
					// On success the host is recorded so later launches carry it as INFO_SG_DEFER;
					// on failure only a dialog is shown.
					JWTestControl.shareJWT(this, host, TestUtils.TESTCONTROL_PORT);
					CONTROL_DEFERRED = host;
					removeManual();
					GlassOptionPane.showInformationDialog(this, "Deferring control to " + host, "Deferring Control", null);
				}
				catch (IOException x) {
					GlassOptionPane.showInformationDialog(this, "Failed to defer control to " + host + " (" + x + ")", "Failed to defer control", null);
				}
			}
			else {
				// Each click starts its own Driver, so repeated clicks launch concurrently.
				new Driver(text, button.isSelected()).start();
			}
		}	
		/**
		 * Reads the list size under ipcs_LOCK because Driver threads add and remove connections
		 * concurrently.
		 */
		public void updateTotal() {
			synchronized (ipcs_LOCK) {
				tots.setText("(" + ipcs.size() + " simulated machines)");
			}
			tots.repaint();
		}
		public String getTestableAppName() {
			return TestUtils.APP_RA_TEST;
		}
		/**
		 * Remote test-control entry point: matching commands launch one HTTP or UDP testcase with
		 * the current URL; any failure is rethrown as an IOException carrying the original cause.
		 */
		public void call(String command, Message message) throws IOException {
	           try {
	               baseurl = url.getText();
	               if (command.contains(TestUtils.RAT_CMD_startHttpService)) {
	                   runOneTestcase(jwa, "testHttpService", false); 
	               }
	               else if (command.contains(TestUtils.RAT_CMD_startUdpService)) {
	                   runOneTestcase(jwa, "testUdpService", false);
	               }
	           }
	           catch (Exception x) {              
	               IOException tmp = new IOException("Failed " + x);
	               tmp.initCause(x);
	               throw tmp;
	           }			
		}
		/**
		 * Losing the control link ends the process with exit code 1 after trying to report the
		 * failure.
		 */
		public void testControlConnectionFailed() {
			System.out.println("[Testing] ***WARNING*** JWTestControl connection failed, exiting");
			try { 
				JWTesting.reportFail("JWTestControl connection failed to AccessTest", ""); 
			} catch (Throwable t) { t.printStackTrace(); }
			System.exit(1);
		}
    }
    

    
    /**
     * Sends the command on channel 0 of each connected machine and waits for its reply; the lock
     * is held for the whole round, so launches cannot register new connections meanwhile.
     */
    public static void sendCommand(String command) throws Exception {
    	synchronized (ipcs_LOCK) {
    		for (int i = 0; i < ipcs.size(); i++) {
    			try {
    				JWSockIPC ipc = ipcs.get(i);
    				InputStream in = ipc.getInChannel((short)0);
    				OutputStream  out = ipc.getOutChannel((short)0);
    				DataUtils.writeStringUTF8(out, command);
    				out.flush();
    				// The reply content is ignored; reading it only confirms the machine answered.
    				DataUtils.readNStringUTF8(in, 10000);
    			} catch (Throwable t) { 
    				t.printStackTrace();
    				// A machine that fails is dropped and i is stepped back so the element shifted
    				// into slot i is not skipped.
    				ipcs.remove(i--);
    			}
    		}
    	}
		testui.updateTotal();
    }

    /**
     * name selects a test method case-insensitively and null picks one at random; ephemeral marks
     * a transient service that exits on its own.
     */
    public static void runOneTestcase(JWTesting jwa, String name, boolean ephemeral) throws Exception {
    	Method method = null;
    	if (name != null) {
    		// If no name matches, the loop ends with method on the last listed test.
    		for (int i = 0; i < tests.size(); i++) {
    			method = tests.get(i);
    			if (method.getName().equalsIgnoreCase(name))
    				break;
    		}
    	}
    	else {
            // Uses seedRandom, so with the stored seed and the same method order the pick sequence
            // repeats.
            int choice = seedRandom.nextInt(tests.size());
            method = tests.get(choice);
    	}
    	
    	double N = 0;
    	// The counter is shared by concurrent Driver threads; N gets this testcase's run count
    	// including the current run, e.g. 1.0 for its first run.
    	synchronized (counter_LOCK) {
    		System.out.println("[Testing] running testcase " + method.getName().substring(4) + " (already run x" + counter.getInt(method.getName(), 0) + ")");
    		counter.add(method.getName(), 1);
    		N = counter.get(method.getName());
    	}

        Properties props = new Properties();
        props.setProperty("TEST_AM_TESTING", "true");
        jwa.prepareTestInstance(props);
        // A fresh instance's test method fills props with URL, name, group and polling flags and
        // reports the launch attempt.
        method.invoke(new AccessTest(), new Object[] { props });
                
        // Launch-property overrides are made through static calls, so holding the class lock from
        // the first override through the fork keeps concurrent launches from mixing their
        // settings.
        synchronized (AccessTest.class) {
        // Non-transient launches delete exit_timebomb so a timebomb left by an earlier transient
        // launch does not carry over.
        if (ephemeral) {
        	// Randomise the ephemeral service names & groups
        	int mins = 6;
        	// A transient service takes a fresh unseeded number that replaces the name set by the
        	// test method, gets its group from the same number, and exits after 6 * 60000 = 360000
        	// ms.
        	int newrand = Math.abs(newRandom.nextInt());
        	props.setProperty("INFO_SG_NAME", "Transient Service " + mins + "m " + newrand);
        	props.setProperty("INFO_SG_GROUP", getGroupFor(newrand));
    		JWLaunchProperties.overrideProperty("exit_timebomb", "" + (mins * MIN));		// transient service exits after the given minutes
        }
        else
    		JWLaunchProperties.deleteProperty("exit_timebomb");
        // Prepares props for IPC before the fork; connectParent below uses the same props to reach
        // the forked app.
        JWSockIPC.setupForIPC(props, false);
        
		// Clears overrides that could remain from earlier launches before this launch sets its
		// own.
		JWLaunchProperties.overrideProperty("procpri_low", "true");
		JWLaunchProperties.deleteProperty("launch_in_session");
		JWLaunchProperties.deleteProperty("xmx_override");
    	JWLaunchProperties.deleteProperty("xmx_pc_free");
    	JWLaunchProperties.deleteProperty("xmx_pc_phys");
        
        // only the first few launches and every 50th keep their logging
        N -= 1;
        // N is now zero-based: the 4th run of a testcase (N = 3) is muted, the 51st (N = 50) logs
        // again.
        if (N < 3 || (N % 50) == 0)
        	JWLaunchProperties.deleteProperty("logging_mute");
        else
        	JWLaunchProperties.overrideProperty("logging_mute", "true");
        
        // the first launch and every 30th run with a GUI, the rest headless
        if (N == 0 || (N % 30) == 0) {           
			// The GUI or Headless prefix goes in front of the name set earlier, e.g. "Headless
			// Test Service 123".
			JWLaunchProperties.deleteProperty("headless_jvm_jvmargs");
			String sgname = props.getProperty("INFO_SG_NAME");
			props.setProperty("INFO_SG_NAME", "GUI " + sgname);        
        }
        else {
			JWLaunchProperties.overrideProperty("headless_jvm_jvmargs", "true");
			String sgname = props.getProperty("INFO_SG_NAME");
			props.setProperty("INFO_SG_NAME", "Headless " + sgname);
        }
        
		// Default heap override of 75, replaced by 120 when profiling.
		JWLaunchProperties.overrideProperty("xmx_override", "75");          
		
		if (DO_HPROF) {
			JWLaunchProperties.overrideProperty("xmx_override", "120");
			// Profiling also replaces any transient timebomb with the one-hour value.
			JWLaunchProperties.overrideProperty("exit_timebomb", "" + HPROF_TIMEBOMB);
			JWLaunchProperties.overrideProperty("jip_options", "xml");
		}
			
		
		JWSystem.forkVirtualApp("Remote Access Service", props, new String[] { });
        }
        // Connects to the forked app outside the class lock; multiple channels are set up so
        // sendCommand can use channel 0.
        JWSockIPC ipc = JWSockIPC.connectParent(props);
        ipc.setupMultipleChannels();
        
        synchronized (ipcs_LOCK) {
        	// Registered connections become targets of later sendCommand broadcasts.
        	ipcs.add(ipc);
        }
		testui.updateTotal();
	}
    
    /**
     * Testcase methods found in main; only read after startup.
     */
    static ArrayList<Method> tests = new ArrayList();
    static Object counter_LOCK = new Object();
    /**
     * Run counts per test method name, guarded by counter_LOCK.
     */
    static Counter counter = new Counter();
    static Random seedRandom;
    static Random newRandom;

    static JWTesting jwa;
    static int jwaport;
    
    static int overallMachines;
    /**
     * Launches per button click, read from the New Machines field.
     */
    static int totalMachines;
    static String baseurl;
    static JLabel tots;
    static TestUI testui;
    
    static Object ipcs_LOCK = new Object();
    /**
     * Connections to forked machines, guarded by ipcs_LOCK; added by runOneTestcase and pruned by
     * sendCommand.
     */
    static ArrayList<JWSockIPC> ipcs = new ArrayList();

    // Deferring Control      
    static String CONTROL_DEFERRED = null;
    
    // Maps a number to a country/city group path for a service
    //
    private static String getGroupFor(int abs) {
        // The tens digit chooses the country and the units digit the city, e.g. 1234 gives country
        // 3 and city 4, "Brazil/Sao Paolo/". In both positions 0-4 map to the first entry, 5-7 to
        // the second, 8 to the third and 9 to the fourth.
        int country = ((abs % 100) / 10);
        int city = (abs % 10);
        
        String group = "";
        if (country >= 0 && country <= 4) {
        	group = "Brazil/";
        	if (city >= 0 && city <= 4) {
        		group += "Sao Paolo/";
        	}
        	else if (city >= 5 && city <= 7) {
        		group += "Rio de Janeiro/";
        	}
        	else if (city == 8){
        		group += "Salvador/";
        	}
        	else {
        		group += "Fortaleza/";
        	}
        }
        else if (country >= 5 && country <= 7) {
        	group = "Germany/";
        	if (city >= 0 && city <= 4) {
        		group += "Berlin/";
        	}
        	else if (city >= 5 && city <= 7) {
        		group += "Hamburg/";
        	}
        	else if (city == 8){
        		group += "Munich/";
        	}
        	else {
        		group += "Frankfurt/";
        	}
        }       
        else if (country == 8) {
        	group = "Italy/";
        	if (city >= 0 && city <= 4) {
        		group += "Rome/";
        	}
        	else if (city >= 5 && city <= 7) {
        		group += "Milan/";
        	}
        	else if (city == 8){
        		group += "Naples/";
        	}
        	else {
        		group += "Turin/";
        	}
        }
        else {
        	group = "Greece/";
        	if (city >= 0 && city <= 4) {
        		group += "Athens/";
        	}
        	else if (city >= 5 && city <= 7) {
        		group += "Thessalonika/";
        	}
        	else if (city == 8){
        		group += "Patras/";
        	}
        	else {
        		group += "Heraklion/";
        	}
        }
        return group;
    }
    
    static JToggleButton pollingonButton, pollingoffButton, pollingcycleButton, timebombButton;
    
    public void configureService(Properties props, boolean http) {
        String tmp = baseurl.substring(baseurl.indexOf(':'));	// localhost:8080/access
        if (http)
            tmp = "http" + tmp;
        else
            tmp = "udp" + tmp;
        
        System.out.println("URL will be " + tmp);
        props.setProperty("INFO_SG_URL", tmp);
        
        int myrand;
        // The number drawn here names the service and also picks its group.
        synchronized (counter_LOCK) {
            myrand = Math.abs(seedRandom.nextInt());
        }
        
        props.setProperty("INFO_SG_NAME", "Test Service " + myrand);
        props.setProperty("INFO_SG_GROUP", getGroupFor(myrand));
        // Set once control was deferred, passing that host to the launched service.
        if (CONTROL_DEFERRED != null)
        	props.setProperty("INFO_SG_DEFER", CONTROL_DEFERRED);
        
        // At most one polling toggle is selected: On sets BEGIN_POLLING, Cycle sets it plus
        // POLLING_CYCLE, and Off leaves both unset.
        if (pollingonButton.isSelected()) 
        	props.setProperty("INFO_SG_BEGIN_POLLING", "true");
        else if (pollingoffButton.isSelected()) {
        	// don't have to set anything
        }
        else if (pollingcycleButton.isSelected()) {
        	props.setProperty("INFO_SG_BEGIN_POLLING", "true");
        	props.setProperty("INFO_SG_POLLING_CYCLE", "true");
        }
    }
    
	// basic launch   
	
	public void testHttpService(Properties props) {
		// Configures an HTTP service URL and reports a launch attempt; the UDP variant below
		// differs only in the URL scheme.
		configureService(props, true);
		JWTesting.reportAttempt("Remote Access Service Launch", "", 120000);
	}
	public void testUdpService(Properties props) {
		configureService(props, false);
		JWTesting.reportAttempt("Remote Access Service Launch", "", 120000);
	}
	
}
