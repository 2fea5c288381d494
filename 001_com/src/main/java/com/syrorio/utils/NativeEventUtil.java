/*
 * A single shared instance installs a native listener for session, power and sleep events and
 * relays each event to registered Java listeners. getInstance builds the instance only when
 * NativeLibraryLoader reports the library loaded. The constructor installs the native hook on all
 * systems except Windows before XP. Each of the five public event methods logs the event, then
 * calls the matching listener method on every listener in registration order.
 */
package com.syrorio.utils;

import java.io.File;
import java.util.ArrayList;

import utils.ostools.OS;

public class NativeEventUtil
{
	public interface NativeEventListener
	{
		public void sessionDeactivated();
		public void sessionActivated();
		public void powerOrLogoff();
		public void willSleep();
		public void didWake();
	}
	
	static String libdir;
	
	/**
	 * Kept in registration order; a listener added twice receives each event twice.
	 */
	private ArrayList eventListeners = new ArrayList();
	
	/**
	 * Sets up a native listener for global windows event for the session.
	 *
	 */
	private native void setNativeEventListener();
	private native void removeNativeEventListener();

	public static String getLibDir() {
		return libdir;
	}

	/**
	 * Private, so instances come only from getInstance; on Windows before XP no hook is set, so no
	 * events are relayed.
	 */
	private NativeEventUtil() {
		if(!OS.isWindowsPreXp()) {
			System.out.println("[NativeEventUtil] Setting global native event listener...");
			setNativeEventListener();
			System.out.println("[NativeEventUtil] Done setting global native event listener.");
		}
	}
	
	public void addEventListener(NativeEventListener eventListener) {
		eventListeners.add(eventListener);
	}
	
	static NativeEventUtil nutils;
	
	/**
	 * Returns null when the library is not loaded or construction threw, for example with an
	 * UnsatisfiedLinkError. Because nutils stays null after a failure, the next call tries again.
	 */
	public static NativeEventUtil getInstance() {
		if(NativeLibraryLoader.isNativeLibraryLoadedOK()) {
			if(nutils==null) {
				try {
					nutils = new NativeEventUtil();
				} catch (Throwable t) {
					System.out.println("[NativeEventUtil] No event utility found. ("+t.getMessage()+")");
				}
			}
		}
		
		return nutils;
	}
	
	/**
	 * An exception thrown by one listener stops the listeners after it from being called.
	 */
	public void sessionDeactivated() {
		System.out.println("[NativeEventUtil] Session deactivated");
		for (int i = 0; i < eventListeners.size(); i++) {
			((NativeEventListener)eventListeners.get(i)).sessionDeactivated();
		}
	}
	public void sessionActivated() {
		System.out.println("[NativeEventUtil] Session activated");
		for (int i = 0; i < eventListeners.size(); i++) {
			((NativeEventListener)eventListeners.get(i)).sessionActivated();
		}
	}
	public void powerOrLogoff() {
		System.out.println("[NativeEventUtil] Session power or logoff");
		for (int i = 0; i < eventListeners.size(); i++) {
			((NativeEventListener)eventListeners.get(i)).powerOrLogoff();
		}
	}
	public void willSleep() {
		System.out.println("[NativeEventUtil] Session sleep");
		for (int i = 0; i < eventListeners.size(); i++) {
			((NativeEventListener)eventListeners.get(i)).willSleep();
		}
	}
	public void didWake() {
		System.out.println("[NativeEventUtil] Session wake");
		for (int i = 0; i < eventListeners.size(); i++) {
			((NativeEventListener)eventListeners.get(i)).didWake();
		}
	}
	
	/**
	 * Manual check: loads the library from the working directory and prints any events received
	 * during ten seconds.
	 */
	public static void main(String[] args) throws InterruptedException {
		NativeLibraryLoader.loadLibrary(new File("."));
		
		NativeEventUtil.getInstance().addEventListener(new NativeEventListener(){
			public void sessionDeactivated() { System.out.println("sessionDeactivated"); }
			public void sessionActivated() { System.out.println("sessionActivated"); }
			public void powerOrLogoff() { System.out.println("powerOrLogoff"); }
			public void willSleep() { System.out.println("willSleep"); }
			public void didWake() { System.out.println("didWake"); }
		});
		Thread.sleep(10000);
	}
}
