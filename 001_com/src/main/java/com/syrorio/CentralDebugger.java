/*
 * Builds a debug console window over the static state of CentralDebugging. The constructor fills a
 * tabbed pane with four tabs. The Logging tab's text area is seeded with system info and
 * FixedByteBuffer contents, then handed to a TextFieldPrintStream. The Tracing tab holds thread
 * and heap tools. The Switches tab is generated by reflection over CentralDebugging's public
 * fields, and the Counters tab shows metrics. Every button routes to actionPerformed(Object),
 * which dispatches on the identity of the source. A daemon UpdateThread polls the refresh-rate
 * toggles and triggers the same update branch. When cutDown is set, the Switches and Counters tabs
 * are built but not shown until Ctrl+Shift+D.
 */
package com.syrorio;

import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.utils.os.SystemInfo;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import jwrapper.jwutils.swing.JWAutomate;

import utils.stream.OpenByteArrayOutputStream;
import utils.swing.TextFieldPrintStream;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.images.ImageLoader;

/**
 * Debug console window with tabs for the log, thread traces, the public debug switches of CentralDebugging
 * and its metric counters.
 */
public class CentralDebugger extends SimpleHelpLiquidLnfFrame implements ActionListener, WindowListener, KeyListener {
	
	/**
	 * SimpleDateFormat is not thread-safe, and the update branch runs both on the event thread and
	 * on UpdateThread, so its one use is synchronized on this object.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd (EEE), HH:mm:ss.SSS");
	
	JPanel tracer = new JPanel(); // trace bottoms
	JButton trace = new JButton("Trace");
	JButton heap = new JButton("Memory Dump");
	JButton tcopy = new JButton("Copy All");
	JButton sshots = new JButton("SShots");
	/**
	 * Filled by the Trace button with a stack listing for every thread; tcopy copies its whole
	 * text to the clipboard.
	 */
	JTextArea tshow = new JTextArea();
	
	JPanel simulation = new JPanel(); // for record/playback
	JTextField simname = new JTextField("SimulationOne");
	JToggleButton record = new JToggleButton("Record");
	JToggleButton playback = new JToggleButton("Play");
	JLabel recstatus = new JLabel("");
	ButtonGroup simgroup = new ButtonGroup();
	
	JPanel logging = new JPanel(); // logging bottoms
	JToggleButton sclock = new JToggleButton("Scroll", true);
	JButton lcopy = new JButton("Copy All");
	JButton lmark = new JButton("Mark");
	/**
	 * Each of these four toggles passes its label's size as a character count to logstream.setMax
	 * (10000, 100000, 1000000, 5000000). A ButtonGroup keeps them exclusive, and bufB starts
	 * selected.
	 */
	JToggleButton bufA = new JToggleButton("10KB", false);
	JToggleButton bufB = new JToggleButton("100KB", true);
	JToggleButton bufC = new JToggleButton("1MB", false);
	JToggleButton bufD = new JToggleButton("5MB", false);
	JTextArea logs = new JTextArea();
	TextFieldPrintStream logstream;
	
	JPanel logger = new JPanel(); // logging
	JButton log = new JButton("Get Log");
	
	JPanel switches = new JPanel(); // debug switches
	JButton apply = new JButton("Apply");

	JPanel counters = new JPanel(); // metric counters
	JButton update = new JButton("Update");
	JButton reset = new JButton("Reset All");
	/**
	 * Refresh-rate choices read by UpdateThread on each 100 ms tick. Fast refreshes every tick,
	 * Medium every 5 ticks (about 0.5 s) and Slow every 25 ticks (about 2.5 s). Off has no
	 * listener; it only works by deselecting the other three.
	 */
	JToggleButton updateo = new JToggleButton("(Off)");
	JToggleButton updatef = new JToggleButton("(Fast)");
	JToggleButton updatem = new JToggleButton("(Medium)");
	JToggleButton updates = new JToggleButton("(Slow)");
	
	JTabbedPane pane;
	
	JTextArea cshow = new JTextArea();
	
	File debugtxt;
	
	/**
	 * System info shown at the top of the log.
	 */
	String sysinfo = "(NO SYSTEM INFO)";
	
	
	/**
	 * Maps each public CentralDebugging field name to its editor component, a JCheckBox or a
	 * JTextField; feds maps the same names to the Field, so Apply can pair them by key.
	 */
	HashMap gens = new HashMap();
	HashMap feds = new HashMap();
	
	/**
	 * Points at the most recently constructed console; doCountersUpdateAndStop does nothing while
	 * it is null.
	 */
	static CentralDebugger INSTANCE = null;
	
	/**
	 * @param dir debugging save-to directory
	 * @param name application name (title)
	 */
	public CentralDebugger(String dir, String name, boolean cutDown) {
		super((cutDown ? "Session Console: " : "CDBG: ")+name);
		this.cutDown = cutDown;
		INSTANCE = this;
		
		// Strips one trailing separator so the join below adds exactly one, e.g. "/tmp/dbg/"
		// becomes "/tmp/dbg/debug.txt".
		if (dir.endsWith(File.separator)) dir = dir.substring(0, dir.length()-1);
		debugtxt = new File(dir + File.separator + "debug.txt");
		Field[] fields = CentralDebugging.class.getDeclaredFields();
		
		pane = new JTabbedPane();
		getContentPane().add(pane);

		// the instant access debug enabler
		Object debug = new Object();
		// Binds Ctrl+Shift+D whenever focus is anywhere inside the pane; DebugAction then reveals
		// the hidden tabs.
		pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control shift D"), debug);
		pane.getActionMap().put(debug, new DebugAction());

		pane.addTab("Logging", logging);
		pane.addTab("Tracing", tracer);
		// In cutDown mode these two tabs are still fully built below, so DebugAction can add them
		// later without rebuilding.
		if (!cutDown) pane.addTab("Switches", switches);
		if (!cutDown) pane.addTab("Counters", counters);
		
		logging.setLayout(new BorderLayout());
		JPanel buttons = new JPanel();
		logging.add("North", buttons);
		logging.add("Center", new JScrollPane(logs));
		
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		PrintStream pout = new PrintStream(bout);
		sysinfo = SystemInfo.getFullInfo();
		pout.println(sysinfo);
		// A failure here is only printed, leaving the initial text with just the system info.
		try {FixedByteBuffer.INSTANCE.writeContentsTo(pout);}
		catch (NullPointerException x) {x.printStackTrace();}
		catch (IOException x) {x.printStackTrace();}
		logs.setText(new String(bout.getByteArray(), 0, bout.size()));
		bout = null;
		// The system info is repeated as a header line followed by a separator and passed to the
		// print stream.
		String header = sysinfo + "\r\n--- Log follows... ---\r\n";
		logstream = new TextFieldPrintStream(logs, header);
		logs.setEditable(false);
		buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttons.add(bufA); buttons.add(bufB); buttons.add(bufC); buttons.add(bufD);
		buttons.add(sclock); buttons.add(lcopy); buttons.add(lmark);
		ButtonGroup bg = new ButtonGroup();
		bg.add(bufA); bg.add(bufB); bg.add(bufC); bg.add(bufD);
		
		tracer.setLayout(new BorderLayout());
		JPanel buttons1 = new JPanel();
		tracer.add("North", buttons1);
		tracer.add("Center", new JScrollPane(tshow));
		tshow.setEditable(false);
		buttons1.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttons1.add(heap);
		buttons1.add(trace);
		buttons1.add(tcopy);
		buttons1.add(sshots);
		
		counters.setLayout(new BorderLayout());
		JPanel buttons2 = new JPanel();
		counters.add("North", buttons2);
		counters.add("Center", new JScrollPane(cshow));
		cshow.setFont(new Font("Monospaced", Font.PLAIN, 12));
		cshow.setEditable(false);
		buttons2.setLayout(new FlowLayout());
		buttons2.add(update);
		buttons2.add(reset);
		buttons2.add(updateo);
		buttons2.add(updatef);
		buttons2.add(updatem);
		buttons2.add(updates);
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(updateo); bg1.add(updatef); bg1.add(updatem); bg1.add(updates);
		updateo.setSelected(true);
		
		switches.setLayout(new BorderLayout());
		JPanel inner = new JPanel();
		switches.add("Center", new JScrollPane(inner, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		
		// Sorted by name so the switch rows appear alphabetically.
		Arrays.sort(fields, new FieldComparator());
		
		// The first pass counts public fields so the GridLayout gets exactly one label-plus-editor
		// row per public field.
		int N = 0;
		for (int i=0; i<fields.length; i++) {
			fields[i].setAccessible(true);
			if (Modifier.isPublic(fields[i].getModifiers())) N++;
		}
		GridLayout gl = new GridLayout(N, 2);
		inner.setLayout(gl);
		for (int i=0; i<fields.length; i++) {
			fields[i].setAccessible(true);
			if (Modifier.isPublic(fields[i].getModifiers())) {
				inner.add(new JLabel(fields[i].getName()));
				// This is true only for primitive boolean, so a Boolean wrapper field gets a text
				// field instead of a checkbox.
				if (boolean.class.isAssignableFrom(fields[i].getType())) {
					JCheckBox cb = new JCheckBox();
					inner.add(cb);
					gens.put(fields[i].getName(), cb);
					feds.put(fields[i].getName(), fields[i]);
					// Reading with a null target works only for static fields; an instance field
					// throws, the error is printed and the editor keeps its default state.
					try {cb.setSelected(((Boolean)fields[i].get(null)).booleanValue());}
					catch (Exception e) {e.printStackTrace();}
				} else {
					JTextField tf = new JTextField();
					inner.add(tf);
					gens.put(fields[i].getName(), tf);
					feds.put(fields[i].getName(), fields[i]);
					// Concatenating with an empty string shows a null value as the text "null".
					try {tf.setText(fields[i].get(null)+"");}
					catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		JPanel buttons3 = new JPanel();
		switches.add("North", buttons3);
		buttons3.setLayout(new FlowLayout());
		buttons3.add(apply);

		simgroup.add(record); simgroup.add(playback);
		simulation.setLayout(new FlowLayout(FlowLayout.CENTER));
		simulation.add(simname); simulation.add(record); simulation.add(playback); simulation.add(recstatus);
		 
		// updateo is deliberately not registered; it matters only through UpdateThread's checks on
		// the other three toggles.
		heap.addActionListener(this);
		trace.addActionListener(this);
		tcopy.addActionListener(this);
		sshots.addActionListener(this);
		update.addActionListener(this);
		reset.addActionListener(this);
		updatef.addActionListener(this);
		updatem.addActionListener(this);
		updates.addActionListener(this);
		apply.addActionListener(this);
		sclock.addActionListener(this);
		lcopy.addActionListener(this);
		lmark.addActionListener(this);
		bufA.addActionListener(this);
		bufB.addActionListener(this);
		bufC.addActionListener(this);
		bufD.addActionListener(this);
		record.addActionListener(this);
		playback.addActionListener(this);
		addWindowListener(this);
		
		try {
		setIconImage(ImageLoader.getImage("images/logos/logo/SH_Blue_32x32.png"));
		}
		catch (Exception e) {e.printStackTrace();}
		
		// The frame is shown before the refresher starts; daemon status keeps that thread from
		// holding the JVM open.
		setBounds(0, 0, 640, 480);
		setVisible(true);
		UpdateThread ut = new UpdateThread();
		ut.setDaemon(true);
		ut.start();
	}
	
	/**
	 * Returns the stream whose output appears in the Logging tab's text area.
	 */
	public PrintStream getPrintStream() {
		return logstream;
	}
	
	/**
	 * Turns on all CentralDebugging metrics.
	 */
	public static void forceMetricsOn() {CentralDebugging.ALL_METRICS = true;}
	
	/**
	 * Turns off all CentralDebugging metrics.
	 */
	public static void forceMetricsOff() {CentralDebugging.ALL_METRICS = false;}
	
	/**
	 * Switches the refresh rate to Off so UpdateThread stops refreshing, then runs one synchronous
	 * counter update on the caller's thread.
	 */
	public static void doCountersUpdateAndStop() {
		if (INSTANCE != null) {
			INSTANCE.updateo.setSelected(true);
			INSTANCE.updatef.setSelected(false);
			INSTANCE.updatem.setSelected(false);
			INSTANCE.updates.setSelected(false);
			INSTANCE.actionPerformed(INSTANCE.update);
		}
	}
	
	class UpdateThread extends Thread {
		public void run() {
			// N counts 100 ms ticks since the last refresh and is reset after every refresh. For
			// example, with Medium selected the fifth tick brings N to 5 and triggers an update.
			int N = 0;
			while (true) {
				try {Thread.sleep(100);}
				catch (Exception e) {}
				N++;
				if (updatef.isSelected()) {actionPerformed(update); N = 0;}
				if (updatem.isSelected() && N >= 5) {actionPerformed(update); N=0;}
				if (updates.isSelected() && N >= 25) {actionPerformed(update); N=0;}
			}
		}
	}
	
	/**
	 * Counts down on recstatus at one-second intervals; an interruption ends the countdown
	 * silently at whatever message was last shown.
	 */
	class RecordingThread extends Thread {
		public void run() {
			try {
				recstatus.setText("Recording in 4..."); recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 3..."); recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 2..."); recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 1..."); recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording now..."); recstatus.repaint();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Delegates to the Object overload so code can trigger a button's behaviour without an
	 * ActionEvent, as UpdateThread does.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}
	
	/**
	 * Numbers the separator blocks produced by Mark; it increments before use, so the first mark
	 * is "MARK 1".
	 */
	int MARK = 0;
	
	public void actionPerformed(Object o) {
		if (o == sclock) {
			logstream.setUpdate(sclock.isSelected());
		}
		else if (o == lcopy) {
			String data = logs.getText();
			Clipboard clipb;
			try {
				clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
				java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (Throwable e) {e.printStackTrace();}
		}
		else if (o == lmark) {
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n---------------------------------\r\n");
			sb.append("             MARK "+(++MARK)+"\r\n");
			sb.append("---------------------------------\r\n\r\n");
			// The mark goes to System.out rather than directly to logstream.
			System.out.println(sb.toString());
		}
		else if (o == bufA) logstream.setMax(10000);
		else if (o == bufB) logstream.setMax(100000);
		else if (o == bufC) logstream.setMax(1000000);
		else if (o == bufD) logstream.setMax(5000000);
		else if (o == sshots) {
			FileDialog fd = new FileDialog(this);
			fd.setMode(FileDialog.SAVE);
			fd.setVisible(true);
			File[] files = null;
			try {
				// FileDialog.getFiles is looked up reflectively. If it is absent or fails, the
				// single file is rebuilt from the dialog's directory and file name.
				Method m = fd.getClass().getMethod("getFiles");
				files = (File[])m.invoke(fd);
			}
			catch (Throwable t) {
				files = new File[1]; files[0] = new File(new File(fd.getDirectory()), fd.getFile());
			}
			
			if (files != null && files.length > 0) {
				File parent = files[0].getParentFile();
				String file = files[0].getName();
				System.out.println("Selected file "+files[0]);
				Frame[] frames = Frame.getFrames();
				// Adds ".html" unless the name already ends with "html" (case-insensitive), e.g.
				// "shots" becomes "shots.html" while "page.HTML" is kept.
				if (!file.toLowerCase().endsWith("html")) file += ".html";
				System.out.println("Target file "+file);
				File target = new File(parent, file);
				System.out.println("Dumping screenshots to "+target);
				try {JWAutomate.dumpScreenshots(frames, target, false, new Class[] {JLabel.class, AbstractButton.class, Scrollbar.class});}
				catch (Exception x) {x.printStackTrace();}
			}
		}
		else if (o == tcopy) {
			String data = tshow.getText();
			Clipboard clipb;
			try {
				clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
				java.awt.datatransfer.StringSelection sel = new java.awt.datatransfer.StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (Throwable e) {e.printStackTrace();}
		}
		else if (o == heap) {
			FileDialog fd = new FileDialog(this, "Save Memory Dump", FileDialog.SAVE);
			fd.setVisible(true);
			String dir = fd.getDirectory();
			// Ensures a separator between directory and file name. A null file name means the
			// dialog was cancelled, so nothing is dumped.
			if (dir != null && !dir.endsWith(File.separator)) dir += File.separator;
			// no file when the dialog was cancelled
			String targetFile = fd.getFile() == null ? null : dir + fd.getFile();
			if (targetFile != null) {
			System.out.println("[MemoryTracking] Dumping heap to '"+targetFile+"' now");
			try {
				// HeapDumper is loaded by name at click time. If it is absent or its call fails,
				// the error is only printed and the console keeps working.
				Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class[] {String.class, boolean.class}).invoke(null, new Object[] {targetFile, Boolean.TRUE});
			}
			catch (Throwable t) {t.printStackTrace();}
			}
		}
		else if (o == trace) {
			StringBuffer sb = new StringBuffer();
			
			try {
				// Each thread is listed with the id from CentralDebugging.getThreadID, followed by
				// one indented "at" line per frame, in the map's key order.
				Method method = Thread.class.getMethod("getAllStackTraces");
				Map map = (Map)method.invoke(null);
				Object[] keys = map.keySet().toArray();
				for (int i=0; i<keys.length; i++) {
					Thread th = (Thread)keys[i];
					StackTraceElement[] stack = (StackTraceElement[])map.get(th);
					sb.append("(id "+CentralDebugging.getThreadID(th)+") "+th.getName()+"\n");
					for (int k=0; k<stack.length; k++) {
						sb.append("\tat "+stack[k]+"\n");
					}
					sb.append("\n");
				}
				tshow.setText(sb.toString());
			}
			catch (Throwable t) {t.printStackTrace();}
		}
		else if (o == reset) {
			// Metrics are enabled before clearing, so counting resumes immediately after a reset.
			CentralDebugging.ALL_METRICS = true;
			CentralDebugging.clearAllMetrics();
		}
		else if (o == update) {
			// Every refresh forces metrics on and records a "test" timer start and stop before
			// taking the snapshot.
			CentralDebugging.ALL_METRICS = true;
			CentralDebugging.timerStart("test");
			CentralDebugging.timerStop("test");
			HashMap map = CentralDebugging.getMetricsSnapshot();
			Object[] keys = map.keySet().toArray();
			// Sorting Object[] uses natural ordering, so the snapshot keys must be mutually
			// Comparable.
			Arrays.sort(keys);
			StringBuffer sb = new StringBuffer();
			synchronized (sdf) {
				sb.append(sdf.format(new Date()) + "\n\n");
			}
			for (int i=0; i<keys.length; i++) {
				sb.append(keys[i] + " = " + map.get(keys[i]));
				sb.append("\n");
			}
			sb.append("\n");
			sb.append(CentralDebugging.getTimerSummary());
			cshow.setText(sb.toString());
			cshow.repaint();
		}
		else if (o == apply) {
			// Writes each editor's value back into its static field. Only Boolean via checkbox and
			// the wrapper types Long, Integer, Double, Float, Short, Character, plus String, are
			// matched. A field of any other type, including primitive numbers, is left unchanged.
			// A parse error, or empty text for a Character field, is printed for that field alone
			// so the rest still apply.
			Object[] keys = feds.keySet().toArray();
			for (int i=0; i<keys.length; i++) {
				Field field = (Field)feds.get(keys[i]);
				JComponent comp = (JComponent)gens.get(keys[i]);
				try {
					if (comp instanceof JCheckBox) field.set(null, new Boolean(((JCheckBox)comp).isSelected()));
					else {
						JTextField tf = (JTextField)comp;
						String val = tf.getText();
						if (Long.class.isAssignableFrom(field.getType())) field.set(null, new Long(val));
						else if (Integer.class.isAssignableFrom(field.getType())) field.set(null, new Integer(val));
						else if (Double.class.isAssignableFrom(field.getType())) field.set(null, new Double(val));
						else if (String.class.isAssignableFrom(field.getType())) field.set(null, val);
						else if (Float.class.isAssignableFrom(field.getType())) field.set(null, new Float(val));
						else if (Short.class.isAssignableFrom(field.getType())) field.set(null, new Short(val));
						else if (Character.class.isAssignableFrom(field.getType())) field.set(null, new Character(val.charAt(0)));
					}
				}
				catch (Exception x) {x.printStackTrace();}
			}
			// Called once after all fields are written, so CentralDebugging sees the whole new set
			// of values together.
			CentralDebugging.applyDebugSettings();
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
	
	/**
	 * Compares names with String.compareTo, which is case-sensitive, so names starting with
	 * uppercase letters sort before lowercase ones.
	 */
	class FieldComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			Field f1 = (Field)arg0;
			Field f2 = (Field)arg1;
			return f1.getName().compareTo(f2.getName());
		}
	}
	
	/**
	 * Starts as the constructor argument and becomes false once debugging is enabled, which guards
	 * against adding the two tabs twice.
	 */
	boolean cutDown;
	
	/**
	 * The first activation in cutDown mode appends Switches and Counters; later presses only print
	 * the message.
	 */
	class DebugAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			System.out.println("[CentralDebugger] debugging enabled");
			if (cutDown) {
				cutDown = false;
				pane.addTab("Switches", switches);
				pane.addTab("Counters", counters);
			}
		}
	}
	
	/**
	 * Holds the key codes pressed since the last release, with duplicates from key repeat.
	 */
	ArrayList keys = new ArrayList();

	public void keyPressed(KeyEvent e) {
		keys.add(new Integer(e.getKeyCode()));
		// Enables debugging only when Control, Shift and D are all in the list. Since any release
		// clears it, the three keys must all be held down together.
		if (keys.contains(new Integer(KeyEvent.VK_CONTROL)) && keys.contains(new Integer(KeyEvent.VK_SHIFT)) && keys.contains(new Integer(KeyEvent.VK_D))) {
			System.out.println("[CentralDebugger] debugging enabled");
			if (cutDown) {
				cutDown = false;
				pane.addTab("Switches", switches);
				pane.addTab("Counters", counters);
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		keys.clear();
	}

	public void keyTyped(KeyEvent e) {}
}
