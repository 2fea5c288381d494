/*
 * Drives a given number of sessions through repeated disconnect and reconnect rounds. The factory
 * sizes the spec so the RA session availability driver keeps that many sessions open.
 * launchTestControl starts one ReconnectDriver per session plus one ReconnectOrchestrator. The
 * orchestrator paces every driver through the shared TERM_LOCK and CONN_LOCK monitors in a
 * repeating cycle: three minutes, terminate signal, three minutes, reconnect signal.
 */
package com.syrorio.tests.suites.tests;

import com.syrorio.tests.TestUtils;
import com.syrorio.tests.suites.ContinuousTestSpec;
import com.syrorio.tests.suites.LargeContinuousTest;

import java.io.IOException;

import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;

public class SessionReconnectTest extends LargeContinuousTest {

	private SessionReconnectTest(ContinuousTestSpec spec)
	{
		super(spec);
	}
	
	public static SessionReconnectTest createSessionReconnectTest(int sessions) 
	{
		ContinuousTestSpec spec = new ContinuousTestSpec();
		// The Tech UI minimum is the number of Tech test controllers connected when the factory
		// runs, so sessions are requested only once that many Tech UIs are up; the other counts
		// stay 0.
		spec.N_techUi = JWTestControl.getConnected(TestUtils.APP_TECH_TEST);
		spec.N_accessSessions = sessions;
		return new SessionReconnectTest(spec);
	}

	protected void launchTestControl() throws Exception
	{
		for (int i=0;i<spec.N_accessSessions; ++i)
			new ReconnectDriver().start();
		new ReconnectOrchestrator().start();
	}
	
	
	/**
	 * notifyAll wakes only threads already waiting, so a driver still in popShared or a session
	 * call when a signal fires waits for the next round's signal.
	 */
	Object TERM_LOCK = new Object();
	Object CONN_LOCK = new Object();
	
	class ReconnectOrchestrator extends Thread {
		
		public void run()
		{
			while (true)
			{
				// wait 3 mins then initiate termination of all sessions 
				System.out.println("[Reconnect Orchestrator] Sleeping for three minutes...");
				try { Thread.sleep(3*60*1000); } catch (Exception x) { x.printStackTrace(); }
				
				// now terminate
				System.out.println("[Reconnect Orchestrator] Requesting all sessions to terminate now...");
				synchronized (TERM_LOCK) { TERM_LOCK.notifyAll(); }
				
				// wait 3 mins then have all sessions reconnect
				try { Thread.sleep(3*60*1000); } catch (Exception x) { x.printStackTrace(); }
				
				// now reconnect
				System.out.println("[Reconnect Orchestrator] Requesting all sessions to reconnect now...");
				synchronized (CONN_LOCK) { CONN_LOCK.notifyAll(); }
			}
		}
	}
	
	class ReconnectDriver extends Thread {
		
		public void run()
		{
			String name = new StringBuilder("Reconnect Session ").append(hashCode()%1000).toString();
			try {
				while (true)
				{
					System.out.println("[Reconnect Session] Reconnect Session Driver connecting to session...");
					// The timeout of 24*60*60*1000 is far longer than the 120*1000 used elsewhere,
					// so a driver can wait a long time for a session to appear.
					JWTestable session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI,24*60*60*1000);
					System.out.println("[Reconnect Session] Continuing...");
					
					// wait for signal to terminate
					synchronized (TERM_LOCK) {
						// An interrupt is swallowed, so the driver goes on to close the connection
						// as if it had been signalled.
						try { TERM_LOCK.wait(); } catch (InterruptedException x) {}	
					}
						
					// indicate to disconnect now
					System.out.println("[Reconnect Session] Requesting terminate now...");
					session.call(TestUtils.SS_CMD_closeconnection,null);
					
					// wait for signal to reconnect now					
					synchronized (CONN_LOCK) {
						try { CONN_LOCK.wait(); } catch (InterruptedException x) {}
					}
					
					// indicate to reconnect now
					System.out.println("[Reconnect Session] Requesting reconnect now...");
					// After reconnecting, the loop pops another session instead of reusing this
					// one.
					session.call(TestUtils.SS_CMD_reconnect,null);
				}
			}
			catch (IOException x ) {
				x.printStackTrace();
			}
		}
	}
}
