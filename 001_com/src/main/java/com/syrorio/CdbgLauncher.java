package com.syrorio;

import com.syrorio.tests.TestUtils;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import jwrapper.jwutils.JWSystem;

/**
 *	Global key listener that launches the debugging console on a Ctrl+Alt+Shift hotkey.
 */
public class CdbgLauncher implements AWTEventListener, Runnable
{

	public static boolean LAUNCHED = false;
	public static boolean LAUNCHED_CONSOLE = false;
	private static Object LOCK = new Object();
	public static CdbgLauncher INSTANCE;
	/**
	 * LOCK makes sure concurrent callers create at most one instance. INSTANCE stays set even when
	 * registration throws, so later calls never retry.
	 */
	public static void loadListener()
	{
		synchronized (LOCK)
		{
			if (INSTANCE != null) return;

			INSTANCE = new CdbgLauncher();
			try {

				Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.KEY_EVENT_MASK);
				
			} catch (Throwable t) {
				System.out.println("[CDBGLauncher] Unable to register global event listener. Headless?");
				t.printStackTrace();
			}
		
		}
	}
	

	private CdbgLauncherListener launchedListener = null;
	public void setCdbgLaunchedListener(CdbgLauncherListener launchedListener)
	{
		this.launchedListener = launchedListener;
	}
	
	public void eventDispatched(AWTEvent event)
	{
		// The cast is valid only because registration uses KEY_EVENT_MASK.
		KeyEvent e = (KeyEvent)event;
		
		boolean modifiersOK = (e.isAltDown()	&& e.isControlDown() && e.isShiftDown());
		if (!modifiersOK) return;
		String keyText = KeyEvent.getKeyText(e.getKeyCode());

		if(keyText.equals("I") && e.getID() == KeyEvent.KEY_PRESSED)
		{
			//notify the listener on a separate thread
			new Thread(this).start();

			if (LAUNCHED) return;
			System.out.println("[CdbgLauncher] Launching Session Console");
			CentralDebugging.launchDebuggingUI(true);
			LAUNCHED_CONSOLE = true;
			LAUNCHED = true;
		}
		// Unlike I, this branch is not limited to KEY_PRESSED. The sleep gives the forked app time
		// to start, and a failure is only printed.
		if (keyText.equals("T"))//launch the testing app and exit
		{
			try {
				JWSystem.forkVirtualApp(TestUtils.VAPP_TESTING);
				Thread.sleep(3000);
				System.exit(0);	
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	public void run()
	{
		// Runs on the thread started in eventDispatched, so the callback stays off the event
		// dispatch thread.
		if (launchedListener != null) launchedListener.consoleLaunched();
	}	
}
