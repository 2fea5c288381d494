/*
 * Builds a long churn test whose threads stress remote access services and Tech UIs on top of the
 * availability drivers. A factory fills the spec, and launchTestControl starts the churn threads.
 * RAOfflineDriver and RAChurnDriver toggle polling, kill HTTP sockets and force renegotiations.
 * TechUiSessionsDriver launches sessions and starts a ShortRunningSessionDriver to pick each one
 * up. LongRunningSessionDriver holds sessions open, and TechUiMonitoringDriver cycles UI tabs.
 * Each driver loops without end apart from the one-shot short session thread.
 */
package com.syrorio.tests.suites.tests;

import com.syrorio.tests.TestUtils;
import com.syrorio.tests.suites.ContinuousTestSpec;
import com.syrorio.tests.suites.LargeContinuousTest;

import java.io.IOException;

import jwrapper.jwutils.swing.JWAutomate;
import jwrapper.jwutils.test.JWTestControl;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;

import utils.progtools.RobustThread;

public class LongChurnTest extends LargeContinuousTest {

	/**
	 * Private so instances come only from createLongChurnTest, which fills the spec first.
	 */
	private LongChurnTest(ContinuousTestSpec spec)
	{
		super(spec);
	}
	
	public static LongChurnTest createLongChurnTest(boolean small) 
	{
		ContinuousTestSpec spec = new ContinuousTestSpec();
		// small gives 2 RA services, 2 Tech UIs and 2 customers, otherwise 20, 3 and 3;
		// N_accessSessions is never set, so the RA session availability driver never launches and
		// sessions come from the churn threads instead.
		if (small)
		{
			spec.N_remoteAccess = 2;
			spec.N_techUi = 2;
			spec.N_cust = 2;
		}
		else
		{
			spec.N_remoteAccess = 20;
			spec.N_techUi = 3;
			spec.N_cust = 3;
		}
		return new LongChurnTest(spec);
	}

	protected void launchTestControl() throws Exception
	{
		// Starts thirteen threads in all: four RA offline, two long access sessions, two long
		// customer sessions, two Tech UI session launchers, two Tech UI monitors and one RA churn.
		for (int i=0;i < 4; ++i) new RAOfflineDriver().start();
		for (int i=0;i < 2; ++i) new LongRunningSessionDriver(true).start();
		for (int i=0;i < 2; ++i) new LongRunningSessionDriver(false).start();
		for (int i=0;i < 2; ++i) new TechUiSessionsDriver().start();
		for (int i=0;i < 2; ++i) new TechUiMonitoringDriver().start();
		new RAChurnDriver().start();
	}
	
	class ShortRunningSessionDriver extends Thread {
		public void run()
		{
			String name = new StringBuilder("Short Session ").append(hashCode()%1000).toString();
			try {
				System.out.println("[Short Session] Short Session Driver connecting to session...");
				// A null result, meaning no Tech session GUI within the 120*1000 wait, ends this
				// one-shot thread without further calls.
				JWTestable session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI, 120*1000);
				if (session == null)
				{
					System.out.println("[Short Session] Failed to connect to launched session");
					return;
				}
				System.out.println("[Short Session] Continuing...");
				// Math.random() is in [0,1), so runs is 1 to 9; e.g. 0.95 gives 1+(int)8.55 = 9
				// transport switches before terminating.
				int runs = 1+(int)(Math.random()*9.0);
				for (int i=0; i < runs;++i)
				{
					session.call(TestUtils.SS_CMD_switchToRandomTransport, null);
					JWTesting.countdownStatus(name, "Running further interactions",1);
				}
				JWTesting.countdownStatus(name, "Terminating",1);
				session.call(TestUtils.SS_CMD_terminate,null);
			}
			catch (IOException x ) {
				// An IOException from any session call ends the thread after printing the trace,
				// leaving the session unterminated.
				x.printStackTrace();
			}
		}
	}
	
	class LongRunningSessionDriver extends RobustThread {
		
		String name;
		/**
		 * Selects between launching an access session (true) and a customer session (false), and
		 * picks the name prefix shown in status reports.
		 */
		boolean accessSession;
		
		public LongRunningSessionDriver(boolean accessSession) {
			this.accessSession = accessSession;
			if (accessSession)			
				name = new StringBuilder("Long SH Session ").append(hashCode()%1000).toString();
			else
				name = new StringBuilder("Long SG Session ").append(hashCode()%1000).toString();
		}
		
		@Override
		public String getRobustName() {
			return "Long Run Session Driver";
		}
		@Override
		public boolean isShutdown() { return false; }
		@Override
		public void reInit() throws Throwable {
			System.out.println("[Long Session] Long Session Driver re-initing, launching session");
			JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*3.0));
			// Retries until callOne returns; a NullPointerException is taken to mean no Tech UI is
			// available and is retried after JWAutomate.sleep(5000), while any other exception
			// leaves reInit.
			while (true)
			{
				try {
					if (accessSession)
						JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchAccessSession);
					else 
						JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchCustomerSession);
					break;
				}
				catch (NullPointerException xx)
				{
					System.out.println("[Long Session] no TechUis available right now");
				}
				JWAutomate.sleep(5000);
			}
		}
		@Override
		public void robustRun() throws Throwable
		{
			System.out.println("[Long Session] Long Session Driver Running");
			JWTesting.reportStatus(name, "Waiting for available Tech Session");
			// popShared is keyed only by application type, so this may take any available Tech
			// session GUI; on null it waits a minute and returns from robustRun.
			JWTestable session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI, 120*1000);
			if (session == null)
			{
				System.out.println("[Long Session] Failed to connect to launched session");
				JWAutomate.sleepMins(1.0);
				return;
			}
			System.out.println("[Long Session] Connected to session");
			while (true)
			{
				// About 10% of rounds (rand below 0.1) report a stability check and sleep three
				// minutes, another 10% (0.1 to 0.2) report a transport switch and sleep one
				// minute, and the rest only run the countdown.
				double rand = Math.random();
				if (rand < 0.1)
				{
					JWTesting.reportStatus(name, "Checking stability of random transport");
					JWAutomate.sleepMins(3.0);
				}
				else if (rand < 0.2)
				{
					JWTesting.reportStatus(name, "Switching to random transport");
					JWAutomate.sleepMins(1.0);
				}
				JWTesting.countdownStatus(name, "Running further interactions",1);
			}
		}
	}
	
	class RAOfflineDriver extends Thread {
		public void run()
		{
			String name = new StringBuilder("RA Offline ").append(hashCode()%1000).toString();
			System.out.println("[RA Offline] RA Offline Driver Running");
			try {
				// One RA service is held for the life of the thread; an IOException here ends it,
				// while exceptions inside the loop are printed and the stop/start cycle resumes.
				JWTestable raService = JWTestControl.popShared(TestUtils.APP_RA_SERVICE, 120*1000);
				// A random start countdown of 0 to 4 staggers the four RA offline threads.
				JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*5.0));
				while (true) {
					try {
						// Each cycle counts down 25, stops polling on the held service, counts
						// down 20, then restarts polling.
						JWTesting.countdownStatus(name, "Stopping one RA service polling", 25);
						System.out.println("[RA Offline] Stopping polling");
						raService.call(TestUtils.RA_CMD_stopPolling,null);
						System.out.println("[RA Offline] Continuing...");
						JWTesting.countdownStatus(name, "Restarting RA service polling", 20);
						System.out.println("[RA Offline] Starting polling");
						raService.call(TestUtils.RA_CMD_startPolling,null);
						System.out.println("[RA Offline] Continuing...");
					}
					catch (Exception x)
					{ x.printStackTrace(); }
				}
			}
			catch (IOException x)
			{ x.printStackTrace(); }
		}
	}
	
	class RAChurnDriver extends Thread {
		public void run()
		{
			System.out.println("[RA Churn] RA Churn Driver Running");
			String name = new StringBuilder("RA Churn ").append(hashCode()%1000).toString();
			while (true) {
				JWAutomate.sleepMins(1.0);
				try {
					JWTesting.countdownStatus(name, "May kill some RA Service HTTP sockets", 30);
					// 70% chance per cycle; callN is given 6, which the log reports as 0 to 6
					// sockets.
					if (Math.random() < 0.7) {
						System.out.println("[RA Churn] Killing 0-6 RA service HTTP sockets (simulating small network event)");
						JWTestControl.callN(6,
								TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_killHttpSocket);
						System.out.println("[RA Churn] Continuing...");
					}
					
					JWTesting.countdownStatus(name, "Will force renegotiations for one or all RA services", 10);
					// Two separate draws: all services renegotiate with probability 0.2, one
					// service with 0.8 × 0.8 = 0.64, and none with the remaining 0.16.
					if (Math.random() < 0.2) {
						System.out.println("[RA Churn] Forcing renegotiate of ALL RA services");
						JWTestControl.callAll(TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_renegotiate);
						System.out.println("[RA Churn] Continuing...");
					}
					else if (Math.random() < 0.8) {
						System.out.println("[RA Churn] Forcing renegotiate of 1 RA service");
						JWTestControl.callOne(TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_renegotiate);
						System.out.println("[RA Churn] Continuing...");
					}
				}
				catch (Exception x) {
					// Any exception is printed and the next cycle starts again with the one-minute
					// sleep.
					x.printStackTrace();
				}
			}
		}
	}	
	
	class TechUiSessionsDriver extends RobustThread {

		JWTestable tech;
		String name = new StringBuilder("Tech UI Session Launcher ").append(hashCode()%1000).toString();

		@Override
		public String getRobustName() {
			return "TechUi Sessions Driver";
		}
		@Override
		public boolean isShutdown() { return false; }
		@Override
		public void reInit() throws Throwable {
			System.out.println("[TechUi Sessions] TechUi Sessions Driver re-initing, connecting to TechUi");
			// One Tech UI is held and used for every session launch in robustRun.
			tech = JWTestControl.popShared(TestUtils.APP_TECH_UI, 120*1000);
		}
		@Override
		public void robustRun() throws Throwable
		{
			System.out.println("[TechUi Sessions] TechUi Sessions Driver Running");
			JWTesting.countdownStatus(name, "Beginning", 1+(int)(Math.random()*3.0));
			while (true) {
				// Chooses access or customer session with even odds, then starts a
				// ShortRunningSessionDriver that pops a Tech session GUI, drives it and terminates
				// it.
				if (Math.random() < 0.5) {
					System.out.println("[TechUi Sessions] Launching short access session");
					tech.call(TestUtils.TU_CMD_launchAccessSession,null);
				}
				else {
					System.out.println("[TechUi Sessions] Launching short support session");
					tech.call(TestUtils.TU_CMD_launchCustomerSession,null);
				}
				new ShortRunningSessionDriver().start();
				System.out.println("[TechUi Sessions] Continuing...");
				JWTesting.countdownStatus(name, "Will launch one short running session", 7);
			}
		}
	}

	class TechUiMonitoringDriver extends RobustThread {

		JWTestable tech;
		String name = new StringBuilder("Tech UI Monitoring ").append(hashCode()%1000).toString();

		@Override
		public String getRobustName() {
			return "TechUi Monitoring Driver";
		}
		@Override
		public boolean isShutdown() { return false; }
		@Override
		public void reInit() throws Throwable {
			System.out.println("[TechUi Monitoring] TechUi Monitoring Driver re-initing, connecting to TechUi");
			// Each monitoring thread holds its own Tech UI and asks it to cycle tabs after every
			// countdown of 15.
			tech = JWTestControl.popShared(TestUtils.APP_TECH_UI, 120*1000);
		}
		@Override
		public void robustRun() throws Throwable
		{
			System.out.println("[TechUi Monitoring] TechUi Monitoring Driver Running");
			JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*3.0));
			while (true) {
				JWTesting.countdownStatus(name, "Will cycle Tech UI tabs", 15);
				tech.call(TestUtils.TU_CMD_testCycleUi,null);
			}
		}
	}
}
