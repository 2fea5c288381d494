/*
 * Runs a Swing control panel that launches technician client test runs, either by hand or under
 * remote test control. main collects every declared method whose name starts with "test" or
 * "hidden", seeds a shared Random and builds TestUI. TestUI shows one button per scenario and one
 * per collected method. A click starts a Driver thread, which maps the button text to a sequence
 * of runOneTestcase calls. Each call invokes the chosen method to fill a Properties set, then
 * forks the technician app with it. The static fields passw, updateUrlOverride and
 * deferredControlToHost are written by the UI and by remote commands, and are read when those
 * Properties are built.
 */
package com.syrorio.tests;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.tests.suites.tests.LongChurnTest;
import com.syrorio.tests.suites.tests.SessionReconnectTest;

import java.awt.BorderLayout;
import java.awt.Color;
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

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.swing.JWAutomate;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.updater.JWLaunchProperties;

import utils.message.Message;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.progtools.Counter;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

public class TechTest
{
  /**
   * Time of the last stats refresh, in milliseconds; updateStats uses it to limit how often it
   * refreshes.
   */
  static long lastStatsUpdate = 0;
  /**
   * Appears only in the Long Mix button's label and description text.
   */
  static int PROCS_MAX = 8;
  
  static Stats stats = OsStats.getOsStats();
  static TechClient techClient;
  
  /**
   * Host that test control was handed to. It stays "none" until a deferral happens, and is passed
   * on to clients launched by hiddenTestTechClientDeferControl.
   */
  static String deferredControlToHost = "none";
  
  /**
   * The TestUI frame, used by Driver as the parent of its dialogs.
   */
  static RootPaneContainer rpc;
  
  
  /**
   * Refreshes stats at most once per 5000 ms. If the last refresh was at 10000, a call at 14000
   * skips because 15000 is not below 14000, while a call at 15001 refreshes and stores the new
   * time.
   */
  public static void updateStats()
  {
    if (lastStatsUpdate+5000 < System.currentTimeMillis())
    {
      stats.update();
      lastStatsUpdate = System.currentTimeMillis();
    }
  }
  /**
   * Null unless a remote setServerInfo command sets it; when non-null, setupAutoLogin forces it as
   * the update URL of each launch.
   */
  static String updateUrlOverride = null;

  /**
   * Shared by Driver and runOneTestcase, and stays null until main assigns it.
   */
  static Random random;
  public static void main(String args[]) throws Exception
  {
    // Created first so that jwa exists before any button can start a run.
    jwa = JWTesting.createReportServer();
    
    AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
    SimpleHelpLiquidLnfFrame.setLnf();
    
    // getDeclaredMethods returns methods in no fixed order, so the order of the tests list and of
    // the single-case buttons can differ between runs. Helpers such as setupAutoLogin and
    // updateStats do not match either prefix and are left out.
    Method methods[] = TechTest.class.getDeclaredMethods();

    for (int i = 0; i  < methods.length; i++)
    {
      String name = methods[i].getName();
      if (name.startsWith("test") || name.startsWith("hidden"))
      {
        System.out.println("[Testcase] "+name);
        tests.add(methods[i]);
      }
    }
    // The seed is printed because seeding Random with the same value reproduces the same nextInt
    // choices.
    long seed = System.currentTimeMillis();

    random = new Random(seed);

    System.out.println("[Seed] "+seed);

    // Must come after the tests list is filled, because the constructor makes one button per
    // entry.
    TestUI testui = new TestUI();
    rpc = testui;
  }
  
  /**
   * Filled once in main and then only read; both runOneTestcase lookups and the Single Cases tab
   * depend on it.
   */
  static ArrayList<Method> tests = new ArrayList<Method>();
  /**
   * Counts launches per method name, used for the "already run" figure in the log.
   */
  static Counter counter = new Counter();

  static JWTesting jwa;
  /**
   * Host typed by the user for a manual "Defer Control".
   */
  static JTextField tchost = new JTextField("localhost");
  static GbPanel tcon = new GbPanel();
  
  static Font font;
  
  /**
   * Admin password copied into every launch by setupAutoLogin. It is set from the startup dialog,
   * again before each local run, or by a remote setServerInfo command.
   */
  static String passw;
  
  /**
   * Main window, and also the JWTestable endpoint through which a controlling host sends commands
   * to this instance.
   */
  static class TestUI extends JFrame implements ActionListener, JWTestable
  {
    JPanel top = new JPanel();
    JTabbedPane pane = new JTabbedPane();

    JLabel shared = new JLabel("Shared Apps: (please wait...)");
    
    GbPanel login = new GbPanel();
    
    GbPanel inds = new GbPanel();

    GbPanel main = new GbPanel();
    
    String adminPass;
    
    /**
     * buttons holds only the single-case buttons, which are disabled when a run starts. bigdriven
     * holds buttons that SharedUpdate enables only while all three test app kinds are connected.
     */
    ArrayList<JButton> buttons = new ArrayList<JButton>();
    ArrayList<JButton> bigdriven = new ArrayList<JButton>();
    
    Insets insets = new Insets(3, 3, 3, 3);
    
    /**
     * Next free grid row in the main and singles panels; each add post-increments one of them.
     */
    int mainRow = 0;
    int singlesRow = 0;
    
    /**
     * Endless poller: every 500 ms it builds the shared-apps status line and hands it to the event
     * thread, so the Swing label is never touched from this thread.
     */
    class SharedAppsUpdate extends Thread
    {
      @Override
      public void run()
      {
        while (true)
        {
          try
          {
            // An interrupt is swallowed, so the loop cannot be stopped this way.
            Thread.sleep(500);
          }
          catch (Exception x) {}
          
          StringBuffer sb = new StringBuffer();
          sb.append("Shared Apps:  ");
          sb.append(" "+getCount(TestUtils.APP_RA_TEST)+" AccessTest"+delim());
          sb.append(" "+getCount(TestUtils.APP_RS_CUST_TEST)+" CustTest"+delim());
          sb.append(" "+getCount(TestUtils.APP_TECH_TEST)+" TechTest"+delim());
          
          sb.append(" "+getCount(TestUtils.APP_RA_SERVICE)+" Service"+delim());
          sb.append(" "+getCount(TestUtils.APP_RS_CUST)+" Customer"+delim());
          sb.append(" "+getCount(TestUtils.APP_TECH_UI)+" TechUi"+delim());
          sb.append(" "+getCount(TestUtils.APP_TECH_SESSION_GUI)+" Session");

          SwingUtilities.invokeLater(new SharedUpdate(sb.toString()));
        }
      }
    }

    String delim()
    {
    	return ",   ";
    }
    
    String getCount(String name)
    {
      // Formats one count as available/connected; 2 available and 3 connected gives "2/3".
      return ""+JWTestControl.getAvailable(name)+"/"+JWTestControl.getConnected(name);
    }
    
    class SharedUpdate implements Runnable
    {
      String s;

      public SharedUpdate(String s)
      {
        this.s = s;
      }

      /**
       * Runs on the event thread via invokeLater, so it may update components and button states
       * directly.
       */
      public void run()
      {
        shared.setText(s);
        shared.repaint();
        
        //Redo the conditions for enabling buttons driven by other app availability:
        
        boolean valid = true;
        
        // Needs at least one connection for each of the three test app kinds. Counts of 1, 1 and 0
        // give false, which disables every bigdriven button.
        if (JWTestControl.getConnected(TestUtils.APP_RA_TEST) == 0 ||
            JWTestControl.getConnected(TestUtils.APP_RS_CUST_TEST) == 0 ||
            JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0)
          valid = false;
        
        for (int i = 0; i < bigdriven.size(); i++)
        {
          bigdriven.get(i).setEnabled(valid);
        }
      }
    }
    
    public TestUI()
    {
    	addWindowListener(new SystemExitWindowListener());
    	
      getContentPane().add(top);
      
      shared.setBorder(new EmptyBorder(3, 3, 3, 3));
      top.setLayout(new BorderLayout());
      top.add("Center", pane);
      JPanel tmp = new JPanel();
      tmp.setLayout(new BorderLayout());
      tmp.add("North", shared);
      top.add("North", tmp);
      
      // Started before the tabs are built; the first label update arrives after the first 500 ms
      // sleep.
      new SharedAppsUpdate().start();
      
      pane.addTab("Tests", new JScrollPane(main));
      pane.addTab("Test Control", tcon);
      pane.addTab("Single Cases", inds);
      
      tcon.add(new JLabel("Defer control to"), 0, 0, 1, 1, 1, 1, 18, GridBagConstraints.NONE, insets);
      tcon.add(tchost, 1, 0, 2, 1, 1, 1, 18, GridBagConstraints.HORIZONTAL, insets);
      JButton defer = new JButton("Defer Control");
      JButton deferAuto = new JButton("Defer Automatically");
      defer.addActionListener(this);
      deferAuto.addActionListener(this);
      tcon.add(defer, 1, 1, 1, 1, 1, 1, 13, GridBagConstraints.NONE, insets);
      tcon.add(deferAuto, 2, 1, 1, 1, 1, 1, 13, GridBagConstraints.NONE, insets);
      tcon.add(new JPanel(), 1, 3, 1, 1, 100, 100, 10, GridBagConstraints.BOTH, insets);
      
      // The button labels are also the dispatch keys. actionPerformed and Driver test the text
      // with contains, so renaming "Stability Test x4" or any other label changes which branch
      // runs.
      addButton("images/48/general/shield.png", "Stability Test x4 (1-2days)", "1) Run the specified number of sessions.\n2) Switch through all the connection options at least once.\n3) Allow them to run for at least 5 minutes to check their stability.", false);
      addButton("images/48/general/refresh.png", "Patching Test x4 (1-2hrs)", "1) Run the specified number of sessions.\n2) Switch through all the connection options x1000 total as quickly as possible, then finish.", false);
      addButton("images/48/general/desktop_layout.png", "images/24/general/delete.png", "Tech Quit Test (cont)", "Continuously launch TechUI and session instances over time that quit randomly or close before or after login.\n\n(Test result output is NOT meaningful, instead check server memory usage, thread count and dumps)", false);
      addButton("images/48/general/alerts.png", "Alert Churn (cont)", "Continuously churn all alerts on and off over time to create model updates to machines", false);
      
      addButton("images/48/general/desktop_layout.png", "images/24/general/table.png", "Session Concurrency Test (cont)", "Requires Tech Test clients to defer control to this host for test control.\n\nLaunch the specified number of sessions and continuously reconnect them at the same time.\n\n(Test result output is NOT meaningful, instead check server for pauses etc)", false);
      
      // This is the only card passed true, so it is the only bigdriven button. It starts enabled
      // until the first SharedUpdate runs.
      addButton("images/48/general/hourglass.png", "Long Mix x"+PROCS_MAX+" (days)", "Requires RA Services Test clients to defer control to this host for test control.\n\n1) Launch a selection of testcases, monitoring and sessions.\n2) Keep up to "+PROCS_MAX+" of them running continuously, varying everything possible including RA services going online/offline/changing configs/monitoring states/various types of forced failure etc", true);

      // Each button's text is the method name, which Driver's final else passes straight to
      // runOneTestcase.
      for (int i = 0; i < tests.size(); i++)
      {
        Method m = tests.get(i);
        
        addSinglesButton("images/48/general/info.png", m.getName(), "", false);
      }
      
      main.add(new JPanel(), 0, mainRow++, 1, 1, 1, 1000, 15, GridBagConstraints.VERTICAL, insets);
      
      inds.add(new JPanel(), 0, singlesRow++, 1, 1, 1, 1000, 15, GridBagConstraints.VERTICAL, insets);
      
      setBounds(100, 100, 800, 800);
      
      setVisible(true);
      
      // DEFER_CONTROL has three outcomes: AUTO_DEFER_CONTROL wins, then an explicit DEFER_CONTROL
      // host, and otherwise this instance listens so that other instances can defer to it.
      String deferHost = JWLaunchProperties.getProperty("DEFER_CONTROL");
      
      if (JWLaunchProperties.getBooleanProperty("AUTO_DEFER_CONTROL", false))
      {
        System.out.println("[Testing] Will automatically defer test control if possible");
        // A null target makes ShareThread use the port-only shareJWT form, whose return value
        // becomes the deferred host.
        new ShareThread(null).start();
      }
      else if (deferHost.length() > 0)
      {
        System.out.println("[Testing] Will automatically defer test control to "+deferHost);
        new ShareThread(deferHost).start();
      }
      else
      {
        try
        {
          JWTestControl.listenForShared(TestUtils.TESTCONTROL_PORT, TestUtils.TESTCONTROL_MCPORT);
          
        }
        catch (IOException x)
        {
          x.printStackTrace();
        }
      }
      
      // Asked for after the window is shown and the control mode is chosen; the result is kept in
      // adminPass and also copied into passw.
      adminPass = GlassOptionPane.showInputDialog(this, "Please enter the admin password", "Admin Password", "Continue", "");
      
      passw = adminPass;
    }
    public void addButton(String icon, String s, String desc, boolean requiresTestApps)
    {
    	addButton(icon, null, s, desc, requiresTestApps);
    }
    /**
     * Builds one scenario card: a bordered panel with an icon (optionally with an overlay icon), a
     * bold title, a wrapped description and a launch button, appended to the Tests tab at the next
     * row.
     */
    public void addButton(String icon, String overlay, String s, String desc, boolean requiresTestApps)
    {
      GbPanel panel = new GbPanel();
            
      Color g = panel.getBackground();
      
      // Darkens the panel background for the border colour; for example (238,238,238) becomes
      // (198,198,218).
      g = new Color(g.getRed()-40, g.getGreen()-40, g.getBlue()-20);
      
      LineBorder lb = new LineBorder(g, 1, true);
      
      panel.setBorder(new CompoundBorder(lb, new EmptyBorder(5, 5, 5, 5)));
      
      JButton button = new JButton(s);
      button.addActionListener(this);
      JTextArea jl = new JTextArea(desc);
      jl.setWrapStyleWord(true);
      jl.setLineWrap(true);
      jl.setFont(panel.getFont());
      jl.setBackground(panel.getBackground());
      jl.setForeground(panel.getForeground());
      jl.setEditable(false);
      // Read-only with no highlighter, so the text area acts like a label that still wraps long
      // descriptions.
      jl.setHighlighter(null);
      
      JLabel head = new JLabel(s);
      head.setFont(head.getFont().deriveFont(Font.BOLD));
      
      JLabel label;
      
      if (overlay != null)
      {
      	label = new JLabel(ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon(icon), ImageLoader.getImageIcon(overlay)));
      }
      else
      	label = new JLabel(ImageLoader.getImageIcon(icon));
      
      panel.add(label, 0, 0, 1, 3, 1, 1, 18, GridBagConstraints.NONE, insets);

      panel.add(head, 1, 0, 1, 1, 1, 1, 10, GridBagConstraints.NONE, insets);
      panel.add(jl, 1, 1, 1, 1, 100, 1, 18, GridBagConstraints.HORIZONTAL, insets);
      panel.add(button, 1, 2, 1, 1, 1, 1, 13, GridBagConstraints.NONE, insets);
      main.add(panel, 0, mainRow++, 1, 1, 1, 1, 10, GridBagConstraints.HORIZONTAL, insets);
      
      if (requiresTestApps)
        bigdriven.add(button);
    }

    /**
     * Adds a plain button to the Single Cases tab; desc is used only as its tooltip.
     */
    public void addSinglesButton(String icon, String s, String desc, boolean requiresTestApps)
    {
      JButton button = new JButton(s);
      button.setToolTipText(desc);
      button.addActionListener(this);
      
      inds.add(button, 1, singlesRow++, 1, 1, 1, 1, 10, GridBagConstraints.HORIZONTAL, insets);
      
      buttons.add(button);
      
      if (requiresTestApps)
        bigdriven.add(button);
    }
    
    /**
     * Last host that control was deferred to, set by the manual and automatic deferral paths.
     */
    static String CONTROL_DEFERRED = null;
    
    /**
     * Performs the deferral off the event thread, so a slow or failing connection does not freeze
     * the window.
     */
    class ShareThread extends Thread
    {
      String target;
      
      public ShareThread(String target)
      {
        this.target = target;
      }
      
      @Override
      public void run()
      {
        try
        {
          if (target != null)
          {
            // The explicit-host form connects to the given host on the test control port;
            // deferredControlToHost is only updated if this returns without throwing.
            JWTestControl.shareJWT(TestUI.this, target, TestUtils.TESTCONTROL_PORT);
            deferredControlToHost = target;
            GlassOptionPane.showInformationDialog(TestUI.this, "Deferred control to "+target+" OK", "Deferring Control", null);
          }
          else
          {
            CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this, TestUtils.TESTCONTROL_MCPORT);
            deferredControlToHost = CONTROL_DEFERRED;
                  
            GlassOptionPane.showInformationDialog(TestUI.this, "Deferred control to "+CONTROL_DEFERRED+" OK", "Deferring Control", null);
          }
        }
        catch (IOException x)
        {
          x.printStackTrace();
        }
      }
    }
    /**
     * Dispatches on button text. "Defer Automatically" does not contain "Defer Control", so it
     * falls through to the "Defer Auto" check. Every other text starts a Driver run.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      String text = ((JButton)e.getSource()).getText();
      
      if (text.contains("Defer Control"))
      {
      	String host = tchost.getText();
      	// Set before the attempt, so it keeps the typed host even if shareJWT throws.
      	deferredControlToHost = host;
        try
        {
          // Unlike the automatic path, this call runs on the event thread.
          JWTestControl.shareJWT(this, host, TestUtils.TESTCONTROL_PORT);
          CONTROL_DEFERRED = host;
          
          GlassOptionPane.showInformationDialog(this, "Deferring control to "+host, "Deferring Control", null);
        }
        catch (IOException x)
        {
          GlassOptionPane.showInformationDialog(this, "Failed to defer control to "+host+" ("+x+")", "Failed to defer control", null);
        }
        
        return;
      }
      
      if (text.contains("Defer Auto"))
      {
        new ShareThread(null).start();
        
        return;
      }

      // Resets passw to the locally entered password, replacing any value a remote setServerInfo
      // supplied.
      passw = adminPass;
      
      // Only the single-case buttons are disabled; the scenario cards in the Tests tab stay
      // clickable.
      for (int i = 0; i < buttons.size(); i++)
      {
    	  buttons.get(i).setEnabled(false);
      }

      // Runs the scenario on its own thread, because Driver sleeps and loops for long periods.
      new Driver(text).start();
    }
    
    @Override
    public String getTestableAppName()
    {
      return TestUtils.APP_TECH_TEST;
    }
    
    /**
     * Handles commands from a controlling host. setServerInfo reads the update URL and then the
     * password, the same order in which Driver's Session Concurrency branch appends them.
     * startTechUi launches the hidden defer-control case.
     */
    @Override
    public void call(String cmd, Message m) throws IOException
    {
      if (cmd.equals(TestUtils.TT_CMD_setServerInfo))
      {
        try
        {
          updateUrlOverride = m.getNextString();
          passw = m.getNextString();
          System.out.println("TestControl set server admin password and update URL to "+updateUrlOverride);
        }
        catch (Exception x)
        {
          x.printStackTrace();
        }
      }
      else if (cmd.equals(TestUtils.TT_CMD_startTechUi))
      {
        try
        {
          runOneTestcase(jwa, "hiddenTestTechClientDeferControl");
        }
        catch (Exception x)
        {
          x.printStackTrace();
        }
      }
    }
    
    /**
     * Losing the controller ends the process with status 1. Throwable is caught so that a failing
     * report cannot prevent the exit.
     */
    @Override
    public void testControlConnectionFailed()
    {
      System.out.println("[Testing] JWTestControl connection failed, exiting");
      
      try
      {
        JWTesting.reportFail("JWTestControl connection failed to TechTest", "");
      }
      catch (Throwable t) { t.printStackTrace(); }
      
      System.exit(1);
    }
  }

  /**
   * Runs one scenario chosen by substring match on the button text, then shows the report and ends
   * testing. Branches that return early skip both steps.
   */
  static class Driver extends Thread
  {
    String mode;

    public Driver(String mode)
    {
      this.mode = mode;
    }

    @Override
    public void run()
    {
      // Cleared by branches whose own results are not meaningful, so the browser report is not
      // opened afterwards.
      boolean openBrowser = true;
      try
      {
        System.out.println("Asked to launch "+mode);
        if (!mode.contains("Random Mix"))
        {
          if (mode.contains("Tech Quit Test"))
          {
            // 10000000 passes at 14.4 s each add up to roughly 4.6 years, so in practice this loop
            // runs until the process ends.
            for (int i = 0; i < 10000000; i++)
            {
              // Values 0-9, 10-19 and 20-29 each pick one case with 10% odds. The remaining 70% is
              // split evenly by Math.random, which does not come from the seeded Random and so is
              // not reproduced by the printed seed.
              int j = random.nextInt(100);

              if (j < 10)
                runOneTestcase(jwa, "testQuitTechUiBeforeLoginAttempt");
              else if (j < 20)
                runOneTestcase(jwa, "testQuitTechUiAfterLogin");
              else if (j < 30)
                runOneTestcase(jwa, "testCloseSession");
              else if (Math.random() < 0.5)
                runOneTestcase(jwa, "testTechUiRandomQuit");
              else
                runOneTestcase(jwa, "testRandomQuitSessionPatching");

              Thread.sleep(14400);
            }
          }
          else if (mode.contains("Alert Churn"))
          {
            runOneTestcase(jwa, "testChurnAlertUpdates");
          }
          else if (mode.contains("Session Quit Test"))
          {
            openBrowser = false;

            // j is in 0..19, so the j < 20 branch always catches what j < 10 does not, giving a
            // 50/50 split.
            for (int i = 0; i < 1000; i++)
            {
              int j = random.nextInt(20);

              if (j < 10)
                runOneTestcase(jwa, "testRandomQuitSessionPatching");
              else if (j < 20)
                runOneTestcase(jwa, "testCloseSession");

              Thread.sleep(14400);
            }
          }
          else if (mode.contains("Stability Test x4"))
          {
            // Four launches, one second apart, each forking its own technician app.
            for (int i = 0; i < 4; i++)
            {
              runOneTestcase(jwa, "testLongRunningSessionStability");
              Thread.sleep(1000);
            }
          }
          else if (mode.contains("Patching Test x4"))
          {
            for (int i = 0; i < 4; i++)
            {
              runOneTestcase(jwa, "testConnectionPatching");
              Thread.sleep(1000);
            }
          }
          else if (mode.contains("Session Concurrency"))
          {
            // Remote clients are needed because this branch drives them through callAll rather
            // than launching locally.
            if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0)
            {
              GlassOptionPane.showMessageDialog(TechTest.rpc, "Please launch one or more Tech Test clients and defer control to this host", "No Tech Test clients available");
              return;
            }

            openBrowser = false;
            // The append order must match the read order in call() on each client.
            Message mm = new Message();
            mm.append(JWLaunchProperties.getProperty("update_url"));
            mm.append(passw);
            JWTestControl.callAll(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_setServerInfo, mm);

            String num = GlassOptionPane.showInputDialog(TechTest.rpc, "Enter the number of required sessions", "Remote Access Sessions", "Launch", "2");

            // A non-numeric entry makes parseInt throw. The outer catch logs it, and because
            // openBrowser is already false, the run goes straight to the 20 s wait and
            // noMoreTestcases.
            SessionReconnectTest srt = SessionReconnectTest.createSessionReconnectTest(Integer.parseInt(num));
            srt.launch();
            return;
          }
          else if (mode.contains("Long Mix"))
          {
            if (JWTestControl.getConnected(TestUtils.APP_TECH_TEST) == 0)
            {
              GlassOptionPane.showMessageDialog(TechTest.rpc, "Please launch one or more Tech Test and RA Service instances and defer control to this host", "No Tech Test clients available");
              return;
            }

            // Returns before the finishing steps, even though openBrowser is still true here.
            LongChurnTest lct = LongChurnTest.createLongChurnTest(false);
            lct.launch();
            return;
          }
          else
          {
            // Reached for single-case buttons, whose text is a method name.
            runOneTestcase(jwa, mode);
          }
        }
      }
      catch (Throwable t)
      {
        // Any failure, including an Error, is only logged, and the finishing steps below still
        // run.
        System.out.println("***ERROR executing "+mode+": "+t);
        t.printStackTrace();
      }

      if (openBrowser)
        try
        {
          jwa.openBrowser();
        }
        catch (Exception x) { x.printStackTrace(); }

      JWAutomate.sleep(20000);

      // Comes after a 20 s wait, giving forked instances time before testing is marked finished.
      jwa.noMoreTestcases();

      System.out.println("[Testing] All Testing FINISHED");
    }
  }

  /**
   * Looks up a collected method by name, ignoring case, or picks a random one when name is null.
   * It runs the method to fill launch properties and then forks the technician app with them.
   */
  public static void runOneTestcase(JWTesting jwa, String name) throws Exception
  {
    Method method = null;
    
    // A non-null name must match a collected method; otherwise method stays null and the getName
    // call below throws NullPointerException.
    if (name != null)
      for (int i = 0; i < tests.size(); i++)
      {
        System.out.println("[Testing] Checking vs "+tests.get(i).getName());
        if (tests.get(i).getName().equalsIgnoreCase(name))
        {
          System.out.println("[Testing] Matched: "+ tests.get(i));
          method = tests.get(i);
          break;
        }
      }
    else
    {
      // The random pick can include hidden methods, and an empty tests list makes nextInt(0) throw
      // IllegalArgumentException.
      int c = random.nextInt(tests.size());
      method = tests.get(c);
    }
    
    System.out.println("[Testing] running testcase "+name+" / "+method.getName()+" (already run x"+counter.getInt(method.getName(), 0)+")");
    
    // Incremented after the log line, so the printed count excludes the current launch.
    counter.add(method.getName(), 1.0);
    Properties p = new Properties();
    p.setProperty("TEST_AM_TESTING", "true");
    // prepareTestInstance is called before the test method, so the method's own properties are
    // added on top of whatever it sets.
    jwa.prepareTestInstance(p);
    
    // A fresh TechTest is enough because the test methods use only static state and the Properties
    // passed in.
    method.invoke(new TechTest(), p);
    
    // Keep the admin password out of the log output
    Properties logged = new Properties();
    // The masked copy goes only to the log; p itself still carries the real password to the forked
    // app.
    logged.putAll(p);
    if (logged.containsKey("password"))
      logged.setProperty("password", "****");
    System.out.println("[Testing] Launching with props: "+logged);
    
    JWSystem.forkVirtualApp(OemBranding.OEM_TECHNICIAN_APP_NAME, p, new String[0]);
    // Pauses 2 s after each fork, which spaces out launches made in loops.
    Thread.sleep(2000);
  }

  /**
   * Marks the launched client to defer its own control to deferredControlToHost, which must
   * already be set when this runs.
   */
  public void hiddenTestTechClientDeferControl(Properties p)
  {
    setupAutoLogin(p);
    p.setProperty("TEST_TECHUI_LOGIN_DEFER_CONTROL", "true");
    p.setProperty("TEST_TECHUI_LOGIN_DEFER_TO_HOST", deferredControlToHost);
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
  }
  
  /**
   * Every flag, including those set after reportAttempt, is in props before the app is forked,
   * because runOneTestcase forks only after this method returns.
   */
  public void testLongRunningSessionStability(Properties props)
  {
  	setupAutoLogin(props);
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
    props.setProperty("TEST_SESSIONS_CHECK_CONN_STABILITY", "true");
  }
  
  public void testConnectionPatching(Properties props)
  {
  	setupAutoLogin(props);
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
    props.setProperty("TEST_SESSIONS_CHECK_PATCHING", "true");
  }
  
  public void testRandomQuitSessionPatching(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT", "true");
    props.setProperty("TEST_SESSIONS_CHECK_PATCHING", "true");
  }
  
  public void testCloseSession(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_TECHUI_CYCLEUI_LAUNCH_ONE_ACCESS_SESSION", "true");
 
  	props.setProperty("TEST_SESSIONS_DO_NOTHING_DISCONNECT", "true");
  }
  
  public void testChurnAlertUpdates(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_TECHUI_CHURN_ALERTS", "true");  
  }
  
  public void testQuitTechUiBeforeLoginAttempt(Properties props)
  {
    setupAutoLogin(props);
    props.setProperty("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT", "true");
  }
  
  public void testQuitTechUiAfterLogin(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_QUIT_TECHUI_AFTER_LOGIN", "true");
  }
  
  public void testTechUiRandomQuit(Properties props)
  {
    setupAutoLogin(props);
    // Unlike the other flags, the exit timer is set on this process's launch properties rather
    // than in props, with a value from Testing.getFrontWeightedRandom for bounds 15000 and 90000.
    JWLaunchProperties.overrideProperty("exit_timebomb", Testing.getFrontWeightedRandom(15000, 90000)+"");
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_TECHUI_CYCLEUI", "true");
    props.setProperty("TEST_TECHUI_WAIT_FOREVER", "true");
  }
  
  public void testCloseTechUiAfterLogin(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
    
    props.setProperty("TEST_CLOSE_TECHUI_AFTER_LOGIN", "true");
  }
  
  public void testTechUiLoginLogout(Properties props)
  {
    setupAutoLogin(props);
    
    props.setProperty("TEST_TECHUI_LOGIN_LOGOUT", "true");
    
    JWTesting.reportAttempt("TechUI Login", "", 60000);
  }
  
  /**
   * Fills the login fields shared by every test method, and applies any remote update URL both to
   * props and to this process's dynamic launch properties.
   */
  public void setupAutoLogin(Properties props)
  {
    if (updateUrlOverride != null)
    {
      System.out.println("Overriding update URL to "+updateUrlOverride);
      props.setProperty("update_url", updateUrlOverride);
      JWLaunchProperties.overrideDynamicProperty("update_url", updateUrlOverride);
    }
     
    props.setProperty("technician", OemBranding.OEM_ADMIN_USERNAME);
    // passw must be non-null here, because Properties rejects null values.
    props.setProperty("password", passw);
  }
}
