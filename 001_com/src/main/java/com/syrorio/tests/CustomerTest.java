/*
 * Runs a Swing control panel that launches test customers as forked "Remote Support" virtual apps,
 * with results going through a JWTesting report server. main gathers the test methods by
 * reflection, seeds the shared Random and opens the report server before building TestUI, whose
 * buttons depend on that list. A button press or a remote startCustomer command reaches
 * runOneTestcase, which picks a test method, lets it fill a Properties set and forks the app with
 * it. The static fields baseurl, totalMachines and CONTROL_DEFERRED are written by the UI and read
 * by the Driver threads and configureCustomer.
 */
package com.syrorio.tests;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.swing.JWAutomate;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.updater.JWLaunchProperties;

import utils.message.Message;
import utils.progtools.Counter;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

public class CustomerTest {

	/**
	 * Seeded in main from the clock; used both to pick random tests and to give each customer a
	 * random name suffix.
	 */
	static Random r;
	/**
	 * Declared methods whose names start with "test"; filled in main before TestUI builds one
	 * button per entry, and searched by runOneTestcase.
	 */
	static ArrayList<Method> tests = new ArrayList<Method>();
	static Counter counter = new Counter();
	static JWTesting jwa;
	static TestUI testui;
	/**
	 * Host that test control was handed to, or null if control was never deferred; when set,
	 * configureCustomer passes it on to each customer.
	 */
	static String CONTROL_DEFERRED = null;
	static int overallMachines, totalMachines;
	static String baseurl;
	static Font font;
	static String passw;
	
	public static void main(String[] args) throws Exception {
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		SimpleHelpLiquidLnfFrame.setLnf();

		Method[] methods = CustomerTest.class.getDeclaredMethods();

		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			// Matching is by name prefix only, and runOneTestcase invokes each match with one
			// Properties argument, so every such method must take exactly that; substring(4) drops
			// the "test" prefix for display.
			if (name.startsWith("test")) {
				System.out.println("[Testcase] " + name.substring(4));
				tests.add(methods[i]);
			}
		}

		long seed = System.currentTimeMillis();
		r = new Random(seed);
		// Printing the seed lets the same sequence of random choices be regenerated by seeding a
		// Random with it.
		System.out.println("[Seed] " + seed);

		// Created before TestUI, so jwa is set before any button or remote call can reach
		// runOneTestcase.
		jwa = JWTesting.createReportServer(TestUtils.CU_PORT);
		testui = new TestUI();

	}

	static class TestUI extends JFrame implements ActionListener, JWTestable {

		JTabbedPane tabs = new JTabbedPane();
		GbPanel main = new GbPanel();

		JTextField jpw = new JTextField();
		JTextField url = new JTextField();
		JTextField tchost = new JTextField("localhost");
		
		Insets is = new Insets(3,3,3,3);
		/**
		 * Next free grid row in the Manual Control tab; each add that places a row advances it.
		 */
		int H = 0;

		GbPanel tcon = new GbPanel();
		
		
		
		public TestUI() {
			getContentPane().add(tabs);
			tabs.addTab("Manual Control", new JScrollPane(main)); 
			tabs.addTab("Test Control", tcon); 
			
			tcon.add(new JLabel("Defer control to"), 0,0  , 1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, is);
			tcon.add(tchost, 1,0  , 1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, is);
			JButton defer = new JButton("Defer Control");
			defer.addActionListener(this);
			tcon.add(defer, 1,1  , 1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE, is);
			tcon.add(new JPanel(), 1,2  , 1,1, 100,100  ,GridBagConstraints.CENTER,GridBagConstraints.BOTH, is);
			
			// The trailing "access/" or "access" is cut from the update URL to get the server
			// base, so an update URL ending in "x/access/" or in "x/access" both give "x/".
			String upd = JWSystem.getUpdateURL();
			if (upd.endsWith("access/"))
				upd = upd.substring(0, upd.length() - "access/".length());
			if (upd.endsWith("access"))
				upd = upd.substring(0, upd.length() - "access".length());
			url.setText(upd);

			main.add(new JLabel("Total Customers"), 0,H   , 1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, is);
			main.add(jpw  , 1,H   , 1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, is); H++;
			jpw.setText("1");
			
			main.add(new JLabel("Server URL"), 0,H   , 1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, is);
			main.add(url  , 1,H   , 1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, is); H++;
			
			addButton("Random Mix");
			// Each button is labelled with the method name, and that label is later the name
			// runOneTestcase looks up.
			for(int i=0;i<tests.size();i++) {
				Method m = tests.get(i);
				addButton(m.getName());
			}

			 
			main.add(new JLabel("Test Controls", SwingConstants.CENTER), 0,H   , 1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE, is); H++;
			
			
			main.add(new JPanel(), 0,H++   , 1,1,1,1000,GridBagConstraints.SOUTH,GridBagConstraints.VERTICAL, is);
			
			
			setBounds(50,50,500,500);
			this.setVisible(true);
			addWindowListener(new SystemExitWindowListener());
			
			// Sharing runs in ShareThread, so the constructor returns without waiting on
			// JWTestControl.
			if (JWLaunchProperties.getBooleanProperty(Testing.AUTO_DEFER_CONTROL, false)) {
				System.out.println("[Testing] Will automatically defer test control if possible");				
				new ShareThread().start();
			}	
		}
		
		class ShareThread extends Thread {
			public void run() {
				try {
					// Shares on TESTCONTROL_MCPORT and stores the host that shareJWT returns; on
					// IOException only the stack trace is printed and control stays undeferred.
					CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this, TestUtils.TESTCONTROL_MCPORT);					
					GlassOptionPane.showInformationDialog(TestUI.this, "Deferring control to "+CONTROL_DEFERRED, "Deferring Control", null);
				} catch (IOException x) {
					x.printStackTrace();
				}				
			}
		}
		
		public void addToggleButton(String s, boolean state) {
			JToggleButton button = new JToggleButton(s,state);
			button.addActionListener(this);
			main.add(button, 1,H++   , 1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, is);			
		}

		public void addButton(String s) {
			JButton button = new JButton(s);
			button.addActionListener(this);
			main.add(button, 1,H++   , 1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, is);			
		}


		public void actionPerformed(ActionEvent e) {
			Object w = e.getSource();
			actionPerformed(w);
		}


		/**
		 * The button text alone decides the action, so this works for any AbstractButton source.
		 */
		public void actionPerformed(Object w) {
			AbstractButton x = (AbstractButton)w;
			
			String code = x.getText();

			// Read on every press, Defer Control included, so the Total Customers field must hold
			// an integer or parseInt throws before either branch runs.
			totalMachines = Integer.parseInt(jpw.getText());
			baseurl = url.getText();

			if (code.contains("Defer Control")) {
				String host = tchost.getText();
				try {
					JWTestControl.shareJWT(this, host, TestUtils.TESTCONTROL_PORT);
					// Assigned only after shareJWT returns, so a failed share leaves the earlier
					// value in place.
					CONTROL_DEFERRED = host;
					GlassOptionPane.showInformationDialog(this, "Deferring control to "+host, "Deferring Control", null);
					
				} catch (IOException x1) {
					GlassOptionPane.showInformationDialog(this, "Failed to defer control to "+host+" ("+x1+")", "Failed to defer control", null);
				}				
				
			} else {
				// Random Mix and every test button run in their own Driver thread, so the event
				// thread is not held up by its sleeps.
				Driver th = new Driver(code, x.isSelected());
				th.start();
			}			
		}


		public String getTestableAppName() {
			return TestUtils.APP_RS_CUST_TEST;
		}


		/**
		 * Remote command entry: a command containing startCustomer runs testCustomer once, not
		 * totalMachines times, using the URL currently in the field.
		 */
		public void call(String command, Message msg) throws IOException {
			try {

				baseurl = url.getText();
				
				if (command.contains(TestUtils.RSC_CMD_startCustomer)) {
					runOneTestcase(jwa, "testCustomer");
				}

			} catch (Exception x) {
				// Any failure is rethrown as an IOException, the only checked type this method
				// declares, with the original kept as its cause.
				IOException tmp = new IOException("Failed "+x);
				tmp.initCause(x);
				throw tmp;
			}

		}

		public void testControlConnectionFailed() {
			System.out.println("[Testing] JWTestControl connection failed, exiting");
			// Throwable is caught so that the exit below runs even if reporting the failure fails.
			try {
				JWTesting.reportFail("JWTestControl connection failed to CustomerTest", "");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			System.exit(1);
		}

	}
	
	
	/**
	 * Launches totalMachines customers one after another, pausing 2.5 s before each; for example 4
	 * customers take about 10 s, then a further 20 s wait comes before the FINISHED line.
	 */
	static class Driver extends Thread {
		
		String mode;
		boolean sel;
		
		public Driver(String m, boolean s) {
			mode = m;
			sel = s;
		}
		
		
		public void run() {
			try {
				if (mode.contains("Random Mix")) 
					for(int i=0;i<totalMachines;i++) {
						Thread.sleep(2500);
						runOneTestcase(jwa, null);	
					}
				else
					for(int i=0;i<totalMachines;i++) {
						Thread.sleep(2500);
						runOneTestcase(jwa, mode);	
					}				
	
			} catch (Throwable t) {
				t.printStackTrace();
			} 
			
			JWAutomate.sleep(20000);
			System.out.println("[Testing] All Testing FINISHED");
		}
	}
	
	

	/**
	 * Runs one test method by name, or a random one when name is null, then forks the Remote
	 * Support app with the properties that method filled in.
	 */
	public static void runOneTestcase(JWTesting jwa, String name) throws Exception {

		Method method = null;
		if (name != null) {
			// Name matching ignores case.
			for(int i=0;i<tests.size();i++) {
				method = tests.get(i);
				if (method.getName().equalsIgnoreCase(name)) 
					break;				
			}
			
		} else {
			// Needs at least one test method, since nextInt(0) throws.
			int choice =  r.nextInt(tests.size());					
			method = tests.get(  choice );
		}

		// The count shown is read before counter.add records this run.
		System.out.println("[Testing] running testcase " + method.getName().substring(4) + " (already run x" + counter.getInt(method.getName(), 0) + ")");
		counter.add(method.getName(), 1.0);

		Properties props = new Properties();
		props.setProperty(Testing.TEST_AM_TESTING, "true");

		jwa.prepareTestInstance(props);

		// The test method must run before forkVirtualApp so the customer URL and name are already
		// in props.
		method.invoke(new CustomerTest(), new Object[] { props });

		JWSystem.forkVirtualApp("Remote Support", props, new String[] {});
	} 


	
	public void configureCustomer(Properties props, boolean http) {
		// keep everything from the ':' on and swap in the scheme for the chosen transport
		String tmp = baseurl.substring(baseurl.indexOf(':'));
		if (http) tmp = "http"+tmp;
		else tmp = "udp"+tmp;

		System.out.println("URL will be " + tmp);

		props.setProperty(Testing.INFO_CUST_URL, tmp);
		props.setProperty(Testing.INFO_CUST_NAME, "Test Customer " + Math.abs(r.nextInt()));
		
		// The defer host is added only once control has been handed off.
		if (CONTROL_DEFERRED != null)
			props.setProperty(Testing.INFO_CUST_DEFER, CONTROL_DEFERRED);
	}


	/**
	 * Configures an HTTP customer and reports an attempt at the join-queue case to JWTesting.
	 */
	public void testCustomer(Properties props) {
		configureCustomer(props, true);
		JWTesting.reportAttempt(Testing.CASE_CUSTOMER_JOIN_QUEUE, "", 120000);
	}

	
}
