/*
 * Shows a JInternalFrame inside a JDesktopPane placed on the MODAL_LAYER of a host root pane's
 * layered pane, so the dialog floats over the host window instead of opening a native window. The
 * desktop pane paints the host content under itself and can tint it. When modal it takes mouse
 * clicks, and a reference-counted KeyEventDispatcher eats key events aimed at the host's other
 * components. setVisible(true) hides the dialog recorded in a static field, attaches the pane and,
 * for modal dialogs, pumps events, waits on a monitor or starts a helper thread until
 * setVisible(false) detaches the pane and wakes waiters. init or initAndPack must run before
 * showing, because init is what adds the frame to the desktop pane.
 */
package utils.swing.glassdialog;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHInternalFrameUI;

public class GlassDialog
{
	/**
	 * Monitor held while setVisible checks or clears currentlyShowingGlassDialog.
	 */
	public static Object glass_LOCK = new Object();

	/**
	 * Dialog last shown through setVisible(true); showing a different dialog hides the one
	 * recorded here first.
	 */
	public static GlassDialog currentlyShowingGlassDialog = null;

	protected RootPaneContainer src_rootPane = null;

	private boolean modal = false;

	private boolean centerOnScreen = true;
	/**
	 * Used only together with centerOnScreen: when both are true, a resize of the host content
	 * pane re-centers the dialog.
	 */
	private boolean keepCentered = true;

	private String dialogTitle = "";

	protected JDesktopPane desktopPane;
	protected JInternalFrame internalFrame;
	
	public JInternalFrame getInternalFrame() {
		return internalFrame;
	}
	
	/**
	 * Component that receives focus after each show; null means focus is left alone.
	 */
	private JComponent focusComponent = null;

	/**
	 * A null root pane is only reported with a printed stack trace, and construction carries on.
	 */
	public GlassDialog(RootPaneContainer
			rootPane,int w,int h,boolean modal,boolean makeVisible,
			final boolean tint)
	{
		src_rootPane = rootPane;
		if(src_rootPane == null) {
			new Exception("GlassDialog Null Rootpane").printStackTrace();
		}
		this.modal = modal;

		// Reports itself opaque only when tinted. It paints the host content pane first, so the
		// translucent grey tint (alpha 30) blends over the host's picture.
		desktopPane = new JDesktopPane() {
			public boolean isOpaque() {
				return tint;
			}

			public void paint(Graphics g) {

				src_rootPane.getContentPane().paint(g);

				super.paint(g);
			}
		};
		if (tint)
		{
			desktopPane.setOpaque(true);
			desktopPane.setBackground(new Color(100, 100, 100, 30));
		}
		else
		{
			desktopPane.setOpaque(false);
		}

		if (modal)
		{
			// Registering any mouse listener makes the pane the target of mouse events over its
			// area, so host components beneath receive none; the listener itself only logs.
			desktopPane.addMouseListener(blockMouse);
		}

		internalFrame = new JInternalFrame();
		// setDecorated applies only when the installed UI is SHInternalFrameUI; any other UI fails
		// the cast and keeps its default decoration.
		try 
		{
			((SHInternalFrameUI)internalFrame.getUI()).setDecorated(showDecoration());
		}
		catch (ClassCastException ccex) {} // UI is not the custom one
		
		internalFrame.setBounds(0,0,w,h);
		
		// makeVisible only runs init without packing; the pane is not attached to the host until
		// setVisible(true).
		if (makeVisible)
		{
			init(false);
		}

	}

	public void repaint()
	{
		internalFrame.repaint();
	}

	public void setFocusComponent(JComponent focusComponent)
	{
		this.focusComponent = focusComponent;
	}

	public void setCenterOnScreen(boolean b,boolean keepCentered)
	{
		centerOnScreen = b;
		this.keepCentered = keepCentered;
	}

	/**
	 * Read once in the constructor, so an override runs before the subclass's own fields are
	 * initialized.
	 */
	protected boolean showDecoration()
	{
		return true;
	}

	public String getTitle()
	{
		return dialogTitle;
	}

	public void setResizeable(boolean resize)
	{
		internalFrame.setResizable(resize);
	}

	public void initAndPack()
	{
		init(true);
	}

	public void pack()
	{
		try
		{
			internalFrame.pack();
		}
		catch (Exception e)
		{}
	}

	public int getWidth()
	{
		return internalFrame.getBounds().width;
	}

	public void setHeight(int height)
	{
		internalFrame.setSize(internalFrame.getWidth(), height);
	}

	public void setWidth(int width)
	{
		internalFrame.setSize(width, internalFrame.getHeight());
	}

	public int getHeight()
	{
		return internalFrame.getBounds().height;
	}

	public void setLocation(int x, int y)
	{
		internalFrame.setLocation(x, y);
	}

	public void setBounds(int x, int y,int w, int h)
	{
		internalFrame.setBounds(x,y,w,h);
	}

	/**
	 * Makes the frame not closable or iconifiable, so only code can hide the dialog, then adds it
	 * to the desktop pane. The GridLayout(1,1) is set last, so one child fills the pane; a caller
	 * wanting another layout must set it after init, as main does.
	 */
	public void init(boolean pack)
	{
		internalFrame.setClosable(false);
		internalFrame.setIconifiable(false);
		internalFrame.setFrameIcon(null);
		internalFrame.setVisible(true);
		internalFrame.setOpaque(false);
		try 
		{
			internalFrame.setTitle(getTitle());
		}
		catch (Exception e) 
		{	
		}
		desktopPane.add(internalFrame);
		
		try 
		{
			internalFrame.setSelected(true);
		}
		catch (Exception e) 
		{	
		}

		if(pack) {
			try
			{
				internalFrame.pack();
				Rectangle r = internalFrame.getBounds();

				// enforce a minimum size and add some horizontal margin
				if (r.width < 300)
				{
					r.width = 300;
				}

				if (r.height < 130)
				{
					r.height = 130;
				}

				r.x -= 25;
				r.width += 50;

				if (r.x < 0)
				{
					r.x = 0;
				}
				if (r.y < 0)
				{
					r.y = 0;
				}

				internalFrame.setBounds(r);
			}
			catch(Exception ex) {
				//ignore
			}	
		}
	

		// Centering is queued with invokeLater, so the bounds change after init returns.
		if (centerOnScreen)
		{
			try
			{
				updateBoundsForCenteredOnScreen();
			}
			catch (Exception e)
			{}
		}
		internalFrame.getContentPane().setLayout(new GridLayout(1, 1));
	}

	/**
	 * Runs later on the event thread and centers on the host content pane, not the screen.
	 * Example: 640x480 content and a 450x450 frame give (320-225, 240-225) = (95, 15). The desktop
	 * pane is resized even when centering is off.
	 */
	protected void updateBoundsForCenteredOnScreen()
	{
		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Rectangle r = internalFrame.getBounds();
					Rectangle s = src_rootPane.getContentPane().getBounds();
					int wo2 = r.width / 2;
					int ho2 = r.height / 2;
					if (centerOnScreen)
					{
						internalFrame.setBounds(new Rectangle(s.width  / 2 - wo2,
								s.height / 2 - ho2, r.width, r.height));
					}
					
					// JLayeredPane lays out nothing itself, so without explicit bounds the added
					// pane would have zero size and show nothing.
					desktopPane.setBounds(src_rootPane.getLayeredPane().getBounds());
					RootPaneContainer rpane = src_rootPane;
					((Component)rpane).repaint();
				}
			});
	}

	public Container getContentPane()
	{
		return internalFrame.getContentPane();
	}

	public void setFrameIcon(Icon icon)
	{
		internalFrame.setFrameIcon(icon);
	}

	/**
	 * Tracks the desktop pane's visibility flag, which the blocking loops in setVisible poll.
	 */
	public boolean isVisible()
	{
		return desktopPane.isVisible();
	}

	/**
	 * Ignored while the dialog is showing and attached. The listener is removed before any re-add,
	 * so repeated calls never stack listeners.
	 */
	public void setModal(boolean modal)
	{
		if (!isVisible() || desktopPane.getParent() == null)
		{
			this.modal = modal;
			desktopPane.removeMouseListener(blockMouse);
			if (modal)
			{
				desktopPane.addMouseListener(blockMouse);
			}
		}
	}

	public void setTitle(String title)
	{
		dialogTitle = title;
		if(internalFrame != null) {
			internalFrame.setTitle(title);
		}
	}

	public void mousePressed(MouseEvent e)
	{}

	public void mouseReleased(MouseEvent e)
	{}

	public void mouseClicked(MouseEvent e)
	{}

	public void mouseEntered(MouseEvent e)
	{}

	public void mouseExited(MouseEvent e)
	{}

	/**
	 * Set while hiding, so a nested setVisible call made during removal only flips the pane's
	 * visibility and returns.
	 */
	boolean ignoreVis = false;

	/**
	 * Monitor on which threads other than the event thread wait during a blocking modal show;
	 * hiding calls notifyAll on it.
	 */
	Object notifier = new Object();

	private boolean DEBUG = false;

	public void setVisible(boolean vis)
	{
		setVisible(vis, true);
	}

	/**
	 * Hides whichever dialog is recorded and swallows any failure.
	 */
	public static void clearAllGlassDialogs() {
		try {
			if(currentlyShowingGlassDialog != null) {
				System.out.println("[GlassDialog] Removing old glass dialog");
				currentlyShowingGlassDialog.setVisible(false);
			}
		}
		catch (Throwable t) {
			//ignore
		}
	}

	public void setFocus()
	{
		try
		{
			if (focusComponent != null)
			{
				focusComponent.requestFocusInWindow();
			}

			if (focusComponent != null)
			{
				focusComponent.grabFocus();
			}
		}
		catch (Exception e)
		{}

	}

	/**
	 * The pane's visibility changes before the ignoreVis check, so even a nested call updates it.
	 * The block flag matters only when showing a modal dialog.
	 */
	public void setVisible(boolean isVisible, boolean block)
	{

		if(isVisible) {
			// Queued before the pane is attached; it runs on the event thread afterwards and gives
			// the pane its bounds over the host.
			updateBoundsForCenteredOnScreen();
		}
		
		if (DEBUG)
		{
			System.out.println("GlassDialog: setting super visible");
		}
		
		desktopPane.setVisible(isVisible);
		if (DEBUG)
		{
			System.out.println("GlassDialog: set super visible");
		}

		if (ignoreVis)
		{ // avoid recursion
			if (DEBUG)
			{
				System.out.println("GlassDialog: ignoring visible");
			}

			return;
		}

		if (isVisible)
		{
			synchronized(glass_LOCK)
			{
				if (currentlyShowingGlassDialog != null && currentlyShowingGlassDialog != this)
				{
					// close the old one
					try
					{
						currentlyShowingGlassDialog.setVisible(false);
					}
					catch (Throwable t)
					{

					}
				}
			}

			// Counts a block only when the pane is not yet attached, so showing twice does not
			// count twice. Hiding releases the count only if the pane was attached (wasShown).
			if (modal && desktopPane.getParent() == null)
			{
				block(true);
			}

			JLayeredPane layeredPane = src_rootPane.getLayeredPane();
			layeredPane.add(desktopPane, JLayeredPane.MODAL_LAYER);
			currentlyShowingGlassDialog = this;
			if (src_rootPane instanceof Component)
			{
				// Removed before adding so the resize listener is registered once however often
				// the dialog is shown.
				src_rootPane.getContentPane().removeComponentListener(resizeListener);
				src_rootPane.getContentPane().addComponentListener(resizeListener);
			}
		}
		else
		{
			ignoreVis = true;

			synchronized(glass_LOCK)
			{
				if (currentlyShowingGlassDialog == this)
				{
					currentlyShowingGlassDialog = null;
				}
			}

			JLayeredPane layeredPane = src_rootPane.getLayeredPane();
			boolean wasShown = desktopPane.getParent() != null;
			// The visible flag is already false here, so threads waiting on notifier are released
			// at the notifyAll below.
			layeredPane.remove(desktopPane);
			src_rootPane.getContentPane().removeComponentListener(resizeListener);
			layeredPane.repaint();
			ignoreVis = false;
			if (modal && wasShown)
			{
				block(false);
			}
		}
		
		try 
		{
			internalFrame.setSelected(true);
		}
		catch (Exception e) 
		{	
		}
		
		if (isVisible)
		{
			// Focus requests are made on the event thread, either directly or by queuing.
			if (!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							setFocus();
						}
					});
			}
			else
			{
				setFocus();
			}
		}

		SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					desktopPane.repaint();
				}
			});

		if (modal && !isVisible)
		{
			synchronized (notifier)
			{
				notifier.notifyAll(); // stop blocking
			}
		}

		// On the event thread with block set, the call dispatches queued events itself, so the UI
		// stays live while the call returns only once the dialog is hidden. Off the event thread
		// it waits on notifier. With block false it starts an EventThread and returns at once.
		if (modal && isVisible)
		{
			if (block)
			{
				if (SwingUtilities.isEventDispatchThread())
				{
					// pump events ourselves while the dialog is showing
					EventQueue theQueue = desktopPane.getToolkit()
							.getSystemEventQueue();
					// Counts interrupts for the whole loop; the count is never reset after a
					// successful event, and the tenth returns with the dialog still showing.
					int consecutiveInterrupts = 0;
					while (isVisible())
					{
						try
						{
							AWTEvent event = theQueue.getNextEvent();
							Object src = event.getSource();
							if (event instanceof ActiveEvent)
							{
								((ActiveEvent)event).dispatch();
							}
							else if (src instanceof Component)
							{
								((Component)src).dispatchEvent(event);
							}
							else if (src instanceof MenuComponent)
							{
								((MenuComponent)src).dispatchEvent(event);
							}
							else
							{
								System.err.println("unable to dispatch event: "
										+ event);
							}
						}
						catch (InterruptedException ierr)
						{
							ierr.printStackTrace();
							consecutiveInterrupts ++;
							try
							{
								Thread.sleep(50);
							}
							catch (Exception e)
							{}
							if (consecutiveInterrupts == 10)
							{
								ierr.printStackTrace();
								return;
							}
						}

					}
					return; // finished blocking
				}
				// not on the event dispatch thread: wait until the dialog is hidden

				int consecutiveErrors = 0;
				// Visibility is checked again while holding notifier, and hiding clears it before
				// notifying under the same monitor, so a hide that lands between the two checks
				// cannot be missed.
				while (isVisible())
				{
					synchronized (notifier)
					{
						try
						{
							if (isVisible())
							{
								notifier.wait();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							consecutiveErrors ++;
							try
							{
								Thread.sleep(50);
							}
							catch (Exception e2)
							{}
							if (consecutiveErrors == 10)
							{
								e.printStackTrace();
								return;
							}
						}
					}
				}
			}
			else
			{ // blocking in a separate thread
				EventThread th = new EventThread();
				th.start();

			}
		}

	}

	/**
	 * Thread started for a modal show with block false. It waits on notifier until the dialog is
	 * hidden, so the caller does not wait.
	 */
	class EventThread extends Thread
	{
		public void run()
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				EventQueue theQueue = desktopPane.getToolkit()
						.getSystemEventQueue();
				int consecutiveInterrupts = 0;
				while (isVisible())
				{

					try
					{
						AWTEvent event = theQueue.getNextEvent();

						Object src = event.getSource();
						if (event instanceof ActiveEvent)
						{
							((ActiveEvent)event).dispatch();
						}
						else if (src instanceof Component)
						{
							((Component)src).dispatchEvent(event);
						}
						else if (src instanceof MenuComponent)
						{
							((MenuComponent)src).dispatchEvent(event);
						}
						else
						{
							System.err.println("unable to dispatch event: "
									+ event);
						}
					}
					catch (InterruptedException ierr)
					{
						ierr.printStackTrace();
						consecutiveInterrupts ++;
						try
						{
							Thread.sleep(50);
						}
						catch (Exception e)
						{}
						if (consecutiveInterrupts == 10)
						{
							ierr.printStackTrace();
							return;
						}
					}

				}
				return; // finished blocking
			}
			// not on the event dispatch thread: wait until the dialog is hidden

			int consecutiveInterrupts = 0;
			while (isVisible())
			{
				synchronized (notifier)
				{
					try
					{
						if (isVisible())
						{
							notifier.wait();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						consecutiveInterrupts ++;
						try
						{
							Thread.sleep(50);
						}
						catch (Exception e2)
						{}
						if (consecutiveInterrupts == 10)
						{
							e.printStackTrace();
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Reference-counted: the key dispatcher is installed on the first block and removed when the
	 * count returns to zero.
	 */
	public void block(boolean block)
	{

		if (block)
		{

			if (blockCount == 0)
			{
				FocusManager.getCurrentManager().addKeyEventDispatcher(
						blockKeys);
			}

			blockCount++;
		}
		else
		{
			blockCount--;

			if (blockCount == 0)
			{
				FocusManager.getCurrentManager().removeKeyEventDispatcher(
						blockKeys);
			}
		}
	}

	private int blockCount = 0;

	private BlockMouse blockMouse = new BlockMouse();

	private BlockKeys blockKeys = new BlockKeys();

	private ResizeListener resizeListener = new ResizeListener();

	public boolean isBlocked()
	{
		if (blockCount > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Lets key events through when they have no source, come from inside the dialog or come from
	 * another window. It consumes the rest, and returning true stops further dispatch.
	 */
	private class BlockKeys implements KeyEventDispatcher
	{
		public boolean dispatchKeyEvent(KeyEvent ev)
		{

			Component source = ev.getComponent();

			Component parentSource = SwingUtilities.getRoot(source);
			Component parentDesktop = SwingUtilities.getRoot(desktopPane);

			if (source == null
					|| SwingUtilities.isDescendingFrom(source, desktopPane)
					|| parentSource != parentDesktop)
			{
				return false;
			}

			System.out.println("[GlassDialog] Consume event from " + source);
			ev.consume();

			return true;
		}
	}

	/**
	 * Blocking comes from the listener being registered at all; this handler only logs clicks.
	 */
	private class BlockMouse extends MouseAdapter
	{
		public void mouseClicked(MouseEvent ev)
		{
			System.out.println("[GlassDialog] Modal dialog consumed mouse event.");
		}
	}
	
	/**
	 * Demo: a blue frame with a text field and button, covered by a modal tinted 450x450 dialog
	 * with a combo box in the centre cell. The dialog is shown without blocking from the main
	 * thread, then hidden after six seconds.
	 */
	public static void main(String[] args) throws Exception
	{
		JFrame frame = new JFrame();
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(0,0,640,480);
		
		JPanel colory = new JPanel();
		colory.setBackground(Color.BLUE);
		colory.setLayout(new FlowLayout(FlowLayout.RIGHT));
		colory.add(new JTextField("THIS SHOULD BE BLOCKED"));
		colory.add(new JButton("THIS TOO"));
		
		frame.setContentPane(colory);

		frame.setVisible(true);
		
		
		GlassDialog gd = new GlassDialog(frame,450,450,true,true,true);

		JComboBox<String> jcb = new JComboBox<>(new String[] {"A","B","C"});

		// Set after construction because the constructor's init reset the layout to
		// GridLayout(1,1).
		gd.getContentPane().setLayout(new GridLayout(3,3));
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(jcb);
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());

		frame.repaint();
		
		Thread.sleep(1000);
		gd.setTitle("TEST TITLE");
		System.out.println("Making glass dialog visible");
		gd.setVisible(true, false);
		
		Thread.sleep(6000);
		System.out.println("Making glass dialog visible");
		gd.setVisible(false);
		
	}

	/**
	 * Registered only while the dialog is shown. Each host content resize re-centers the dialog
	 * and resizes the desktop pane when both centering flags are on.
	 */
	class ResizeListener implements ComponentListener
	{
		public void componentHidden(ComponentEvent e)
		{}

		public void componentMoved(ComponentEvent e)
		{}

		public void componentResized(ComponentEvent e)
		{	
			if(centerOnScreen && keepCentered) {
				try
				{
					updateBoundsForCenteredOnScreen();
					RootPaneContainer rpane = src_rootPane;
					((Component)rpane).repaint();
				}
				catch (Exception e1)
				{

				}
			}
		}
		public void componentShown(ComponentEvent e)
		{
		}
	}
}
