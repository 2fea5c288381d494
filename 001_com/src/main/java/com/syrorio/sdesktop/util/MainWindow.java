/*
 * Builds the main application frame: an outer BorderLayout panel with north and west panels, and a
 * horizontal split pane holding the centre and east panels. Each of these is added through aflip,
 * which records its container and constraint. flipPanel hides or shows side panels, taking the
 * split pane apart for the east panel so the centre gets the full width. The north panel can be
 * moved onto the root layered pane and slid in and out by a background thread. Focus events toggle
 * the native keyboard hook, and closing the window exits the JVM.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.NativeEventUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.gui.FullFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import utils.ostools.OS;
import utils.swing.ExponentialSlider;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.components.SHSplitPane;
import utils.swing.customlaf.SimpleHelpLiquidLnfFrame;

public class MainWindow extends FullFrame implements GuiConstants, WindowListener, MainPanel, WindowFocusListener,
    NativeEventUtil.NativeEventListener {

    @Override
    public void setBackColor(Color c) {
    }
	// GRAPHICS
	public JPanel main_panel = new JPanel();
	public JPanel north_panel = new JPanel();
	public JPanel east_panel = new JPanel();
	public JPanel south_panel = new JPanel();
	public JPanel west_panel = new JPanel();	
	public JPanel centre_panel = new JPanel();
	
	public JPanel main_panel() { return main_panel; }
	public JPanel north_panel() { return north_panel; } 
	public JPanel east_panel() { return east_panel; } 
	public JPanel south_panel() { return south_panel; } 
	public JPanel west_panel() { return west_panel; }
	public JPanel centre_panel() { return centre_panel; }
	/**
	 * These maps link each component added by aflip to its container and, when given, to its
	 * layout constraint.
	 */
	HashMap flip_containers = new HashMap();
	HashMap flip_options = new HashMap();
	/**
	 * Holds the centre and east panels while the east panel is shown; flipPanel builds a new one
	 * each time the east panel returns.
	 */
	private JSplitPane splitPane;
	/**
	 * Width of the east side when the east panel was last hidden, or 0 if no width was known; used
	 * to restore the divider.
	 */
	private int oldLocation;
	
	public MainWindow(String title) {
		// Mode 2 is also the mode setFullScreen(false) selects.
		super(title, 2, false);
		SimpleHelpLiquidLnfFrame.checkTitleBarHeight(this);
		// Enforces a minimum of 100 by 100 pixels, so a resize to 80x300 is pushed back to
		// 100x300.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				JFrame tmp = (JFrame) e.getSource();
				
				if(tmp.getWidth() < 100) {
					tmp.setSize(100, tmp.getHeight());
				}
				if(tmp.getHeight() < 100) {
					tmp.setSize(tmp.getWidth(), 100);
				}
			}
		});
		initGraphics();
		initEventHandling();
	}
	

	/**
	 * Sets the window icons from the branding logos and does nothing on macOS. On runtimes whose
	 * version does not start with 1.4 or 1.5, every available logo from 256 down to 16 pixels goes
	 * to setIconImages. If that throws, or on those runtimes, a single icon is set instead: 32x32
	 * on Windows XP or 2003, and 256x256 elsewhere.
	 */
	public static void setImageListUsingReflection(JFrame w) {
        if(OS.isMacOS()) {
            return;
        }
	    String version = System.getProperty("java.version");
	    if (! (version.startsWith("1.4") || version.startsWith("1.5"))) {
	      // we can use setIconImages to set multiple size images
	      try {
	        ArrayList<Image> icons = new ArrayList<Image>();
	        if (ClientBranding.get().getLogo256(ClientManagement.isSimpleHelp()) != null) icons.add(ClientBranding.get().getLogo256(ClientManagement.isSimpleHelp()).getImage());
	        if (ClientBranding.get().getLogo48(ClientManagement.isSimpleHelp()) != null) icons.add(ClientBranding.get().getLogo48(ClientManagement.isSimpleHelp()).getImage());
	        if (ClientBranding.get().getLogo32(ClientManagement.isSimpleHelp()) != null) icons.add(ClientBranding.get().getLogo32(ClientManagement.isSimpleHelp()).getImage());
	        if (ClientBranding.get().getLogo16(ClientManagement.isSimpleHelp()) != null) icons.add(ClientBranding.get().getLogo16(ClientManagement.isSimpleHelp()).getImage());

	        StringBuffer buffer = new StringBuffer();
	        buffer.append("[MainWindow][!5] Setting icons to ");
	        for (int i=0; i<icons.size(); i++) {
	          Image image = icons.get(i);
	          if (image != null) {
	            // getWidth(null) returns -1 while an image's size is not yet known, so the log may
	            // show -1x-1.
	            int width = image.getWidth(null);
	            int height = image.getHeight(null);
	            buffer.append(i).append(":").append(width).append("x").append(height).append(" ");
	          }
	        }
	        System.out.println(buffer);

	        // Found by reflection, so this class still links on runtimes that lack the list form.
	        Method method = Window.class.getMethod("setIconImages", new Class[] { List.class});
	        method.invoke(w, new Object[] {icons});

	        return;
	      } catch (Throwable t) {
	        t.printStackTrace();
	        //fall through if this didn't work for some reason
	      }
	    }

	    // Java 1.5 doesn't implement setIconImages, so fall back to setIconImage

	    try {
	      // Windows XP and 2003 get the 32x32 image
	      if (OS.isWindowsXpOr2003()) {
	        System.out.println("[MainWindow][5] Setting icons to 32x32");
	        w.setIconImage(ClientBranding.get().getLogo32(ClientManagement.isSimpleHelp()).getImage());
	      } else {
	        System.out.println("[MainWindow][5] Setting icons to 256x256");
	        w.setIconImage(ClientBranding.get().getLogo256(ClientManagement.isSimpleHelp()).getImage());
	      }
	    } catch (Throwable t) {
	      t.printStackTrace();
	    }
	}
	
	private void initGraphics() {
		this.setBounds(10, 10, 900, 600);
		this.getContentPane().add(main_panel);
		
		// set icon image
		setImageListUsingReflection(this);
		
        main_panel.setLayout(new BorderLayout(0,0));
        aflip(main_panel, "North", north_panel);
        aflip(main_panel, "West", west_panel);

        // add split pane between centre and the East components
        splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setLeftComponent(centre_panel);
        splitPane.setRightComponent(east_panel);
        splitPane.setOneTouchExpandable(false);
        splitPane.setResizeWeight(1);

        splitPane.setBorder(null);

        aflip(main_panel, "Center", splitPane);
	}
	
	/**
	 * Hides or shows the four side panels together and leaves the centre in place.
	 */
	public void flipAllButCenter(boolean flipState) {
		flipPanel(north_panel, flipState);
		flipPanel(east_panel, flipState);
		flipPanel(south_panel, flipState);
		flipPanel(west_panel, flipState);
	}
	
	private void initEventHandling() { 
		this.addWindowListener(this);
		this.addWindowFocusListener(this);
	}
	
	/**
	 * With a null constraint the item is added at the container's default position and only its
	 * container is recorded.
	 */
	public void aflip(Container box, String options, Component item) {
		if (options == null) {
			box.add(item);
		} else {
			Debugger.info("adding panel with options "+ options);
			box.add(item, options);
			flip_options.put(item, options);
		}
		flip_containers.put(item, box);
	}
	
	/**
	 * The east panel is hidden by taking the split pane apart rather than by visibility, so no
	 * divider remains and the centre fills the space. Every other panel only has its visibility
	 * set.
	 */
	public void flipPanel(JPanel item, boolean on) {
	    if (item.equals(east_panel)) {
	      if (!on) {
	        // Stores the east width: a split 900 wide with its divider at 700 stores 200. A zero
	        // divider or width means nothing has been laid out yet, so 0 is stored.
	        if(splitPane.getDividerLocation() > 0 && splitPane.getWidth() > 0)
	          oldLocation = splitPane.getWidth() - splitPane.getDividerLocation();
	        else oldLocation = 0;

	        splitPane.removeAll();
	        main_panel.remove(splitPane);
	        main_panel.add(centre_panel, "Center");
	      } else {
	        main_panel.remove(centre_panel);
	        splitPane = new SHSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	        splitPane.setLeftComponent(centre_panel);
	        splitPane.setRightComponent(east_panel);
	        splitPane.setOneTouchExpandable(false);
	        splitPane.setResizeWeight(1);

	        splitPane.setBorder(null);

	        // Restores the stored east width: with main_panel 1000 wide and 200 stored, the
	        // divider goes to 800. With 0 stored, the split pane places the divider itself.
	        if(oldLocation > 0)
	          splitPane.setDividerLocation(main_panel.getWidth() - oldLocation);

	        main_panel.add(splitPane, "Center");
	      }

	    } else {
	      item.setVisible(on);
	    }

		// now layout all the components
        main_panel.revalidate();
        main_panel.repaint();		
	}
	
	
	public void crash() throws Throwable {
		flipPanel(null, true);
		flipPanel(null, false);
		flipPanel(new JPanel(), true);
		flipPanel(new JPanel(), false);
	}
	
	/**
	 * Demonstration that colours the panel borders, hides the east panel after five seconds and
	 * shows it again five seconds later.
	 */
	public static void main(String[] args) throws InterruptedException {
		MainWindow window = new MainWindow("Hello");
		
		window.centre_panel.setBorder(BorderFactory.createLineBorder(Color.red));
		window.north_panel.setBorder(BorderFactory.createLineBorder(Color.blue));
		window.east_panel.setBorder(BorderFactory.createLineBorder(Color.green));
		window.west_panel.setBorder(BorderFactory.createLineBorder(Color.CYAN));

		window.north_panel.setPreferredSize(new Dimension(100, 50));
		
		JPanel redBlob = new JPanel();
		redBlob.setBackground(Color.red);
		redBlob.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		window.east_panel().setLayout(new GridLayout(1, 1));
		window.east_panel().add(redBlob);
		window.setVisible(true);
		
		Thread.sleep(5000L);
		window.flipPanel(window.east_panel, false);
		Thread.sleep(5000L);
		window.flipPanel(window.east_panel, true);
		
	}


	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Removes the native keyboard hook before System.exit, which ends the whole process and not
	 * just this window.
	 */
	public void windowClosing(WindowEvent e) {
        if(NativeUtils.getInstance() != null){
            System.out.println("[MainWindow] Uninstalling Keyboard Hook.");
            NativeUtils.getInstance().uninstallHook();
        }
		Debugger.warning("Window closed");
		System.exit(0);
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) { }

	/**
	 * Focus changes tell the native hook whether this window has focus; sessionDeactivated reuses
	 * the lost-focus path.
	 */
	public void windowGainedFocus(WindowEvent e) {
        windowGainedFocus();
	}

    private void windowGainedFocus() {
        if(NativeUtils.getInstance() != null){
            System.out.println("[MainWindow] Enabling Keyboard Hook [Gained Focus].");
            NativeUtils.getInstance().setUIHasFocus(true);            
        }
    }

	
	public void windowLostFocus(WindowEvent e) {
        windowLostFocus();
    }

    private void windowLostFocus() {
        if(NativeUtils.getInstance() != null){
            System.out.println("[MainWindow] Disabling Keyboard Hook [Lost Focus].");
            NativeUtils.getInstance().setUIHasFocus(false);
        }
    }
	
    public void sessionDeactivated() {
    	windowLostFocus();
    }

    public void sessionActivated() {
    }

    public void powerOrLogoff() {
    }
    
    public void willSleep() {}
    public void didWake() {}


    static {
        // Runs once when the class loads, before any window is built, so the look and feel, font
        // antialiasing and dynamic layout apply to every MainWindow.
        SimpleHelpLiquidLnfFrame.setLnf();
        AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
        System.out.println("[SimpleHelpLiquidLnfFrame] Active layout support is "+Toolkit.getDefaultToolkit().getDesktopProperty("awt.dynamicLayoutSupported"));
        Toolkit.getDefaultToolkit().setDynamicLayout(true);
    }

    /**
     * Last slide direction requested from dropDownNorthPanel.
     */
    boolean isCurrentlyDroppedDown = false;
    /**
     * Whether the north panel currently sits on the layered pane instead of in the BorderLayout.
     */
    boolean setToDropDown = false;

    /**
     * Slides the north panel vertically on its own thread so the caller is not blocked; each step
     * sleeps for the slider's delay and then moves the panel.
     */
    class DropDownNorthPanelThread extends Thread {
        private boolean down;

        public DropDownNorthPanelThread(boolean down) {
            this.down = down;
        }

        public void run() {
            Rectangle bounds = north_panel.getBounds();

            int mainPanelWidth = main_panel.getWidth();
            // Centres the panel horizontally, never left of 0; for example, main 900 and north 500
            // wide gives x = 200.
            int northPanelX = Math.max((mainPanelWidth-north_panel.getWidth())/2, 0);

            if (down) {
                ExponentialSlider ex = new ExponentialSlider(north_panel.getHeight(), 250L, 2, true);
                for (int i=0; i<ex.getPositionCount(); i++) {
                    try { Thread.sleep(ex.get25fpsSleep()); } catch (InterruptedException e) { e.printStackTrace(); }
                    bounds.x = northPanelX;
                    // Going down, y is one panel height above the top plus the slider position for
                    // the step; going up, y is minus that position.
                    bounds.y = -bounds.height+ex.getPositionForStepRounded(i);
                    north_panel.setBounds(bounds);
                }
            } else {
                ExponentialSlider ex = new ExponentialSlider(north_panel.getHeight(), 250L, 2, true);
                for (int i=0; i<ex.getPositionCount(); i++) {
                    try { Thread.sleep(ex.get25fpsSleep()); } catch (InterruptedException e) { e.printStackTrace(); }
                    bounds.x = northPanelX;
                    bounds.y = 0-ex.getPositionForStepRounded(i);
                    north_panel.setBounds(bounds);
                }
            }
        }
    }

    /**
     * A request for the direction already in effect is ignored, so repeating a call starts no new
     * slide. The flag is set before the thread starts.
     */
    public void dropDownNorthPanel(boolean down) {
        if(down && isCurrentlyDroppedDown)
            return;
        else if(!down && !isCurrentlyDroppedDown)
            return;

        isCurrentlyDroppedDown = down;
        new DropDownNorthPanelThread(down).start();
    }
    
    /**
     * Moves the north panel between the North slot and the layered pane's palette layer, which
     * sits above the content. While floating, it is parked at x = 100 just above the top edge with
     * its preferred size, and the slide state is reset, so it stays out of view until
     * dropDownNorthPanel(true). A call matching the current setting changes nothing.
     */
    public void setDropDownNorthPanel(boolean dropDown) {
        JLayeredPane pane = this.getRootPane().getLayeredPane();
        if(dropDown == setToDropDown)
            return;

        setToDropDown = dropDown;

        if(dropDown){
            isCurrentlyDroppedDown = false;
            main_panel.remove(north_panel);
            Dimension northPanelSize = north_panel.getPreferredSize();
            north_panel.setBounds(100, -northPanelSize.height, northPanelSize.width, northPanelSize.height);
            north_panel.setSize(northPanelSize);

            pane.add(north_panel, JLayeredPane.PALETTE_LAYER);
            main_panel.invalidate();
            main_panel.revalidate();
        }else {
            pane.remove(north_panel);
            main_panel.add("North", north_panel);
            main_panel.invalidate();
            main_panel.revalidate();
        }
    }

    /**
     * Mode 0 is used for full screen, and otherwise mode 2, the mode the constructor passes to the
     * superclass.
     */
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            setMode(0);
        } else {
            setMode(2);
        }
        
    }

}
