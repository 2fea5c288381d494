/*
 * Keeps a minimum population of test applications connected, then hands control to
 * subclass-specific churn threads. launch starts four AvailabilityDriver threads. Each one polls
 * JWTestControl for the connected count of one application type and launches another through a
 * test controller while that count is below its minimum in the spec. It then calls
 * launchTestControl. The inner drivers read the enclosing spec when they are constructed, so the
 * spec must be filled in before launch runs.
 */
package com.syrorio.tests.suites;

import com.syrorio.tests.TestUtils;

import java.io.IOException;

import jwrapper.jwutils.test.JWTestControl;

/**
 * Abstract class the encapsulates functionality common to
 * all OneLink Tests (Large or Long Running Tests)
 * 
 * e.g., OneLink Launch Drivers
 * 
 * Used to orchestrate OneLink Tests without need for manual control!  :-)
 */
public abstract class LargeContinuousTest {
	/**
	 * Fields left unset stay 0, and a connected count of zero or more never falls below 0, so a
	 * driver with that minimum launches nothing.
	 */
	protected ContinuousTestSpec spec;
	public LargeContinuousTest(ContinuousTestSpec spec)
	{
		this.spec = spec;
	}
	
	/**
	 * Launches all OneLink Drivers based on the ContinuousTestSpec
	 */
	public void launch()
	{
		try {
			System.out.println("[TestControl] Launching RA service Availability Driver");
			new AccessAvailabilityDriver().start();
			System.out.println("[TestControl] Launching Customer Availability Driver");
			new CustomerAvailabilityDriver().start();
			System.out.println("[TestControl] Launching Tech Ui Availability Driver");
			new TechUiAvailabilityDriver().start();
			System.out.println("[TestControl] Launching RA Session Availability Driver");
			new RaSessionsAvailabilityDriver().start();
			System.out.println("[TestControl] Launching Churn Threads");
			// Runs after all four drivers are started; if it throws, the catch below only prints
			// the trace and the started drivers keep running.
			launchTestControl();
			System.out.println("[TestControl] Finished launches");
		}
		catch (Exception x)
		{ x.printStackTrace(); }
	}
	
	protected abstract void launchTestControl() throws Exception;
	
	class AccessAvailabilityDriver extends AvailabilityDriver {
    	boolean udp = true;
		public AccessAvailabilityDriver() {
			super(LargeContinuousTest.this.spec.N_remoteAccess);
		}
		public int checkCount() { return JWTestControl.getConnected(TestUtils.APP_RA_SERVICE); }
		public void launchOne() throws IOException {
			// Flipped before use, so starting from true the first launch starts an HTTP service,
			// the second a UDP one, and so on alternately.
			udp = !udp;
			if (udp)
				JWTestControl.callOne(TestUtils.APP_RA_TEST, TestUtils.RAT_CMD_startUdpService);
			else
				JWTestControl.callOne(TestUtils.APP_RA_TEST, TestUtils.RAT_CMD_startHttpService);
		}
	}

	class CustomerAvailabilityDriver extends AvailabilityDriver {
    	public CustomerAvailabilityDriver() {
			super(LargeContinuousTest.this.spec.N_cust);
		}
    	public int checkCount() { return JWTestControl.getConnected(TestUtils.APP_RS_CUST); }
		public void launchOne() throws IOException { JWTestControl.callOne(TestUtils.APP_RS_CUST_TEST, TestUtils.RSC_CMD_startCustomer); }
	}

	class TechUiAvailabilityDriver extends AvailabilityDriver {
    	public TechUiAvailabilityDriver() {
			super(LargeContinuousTest.this.spec.N_techUi);
		}
    	public int checkCount() { return JWTestControl.getConnected(TestUtils.APP_TECH_UI); }
		public void launchOne() throws IOException { JWTestControl.callOne(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_startTechUi); }
	}

	class RaSessionsAvailabilityDriver extends AvailabilityDriver {
    	public RaSessionsAvailabilityDriver() {
			super(LargeContinuousTest.this.spec.N_accessSessions);
		}
    	/**
    	 * For sessions, minimum check time is twice of normal
    	 */
    	public long getTimeBetweenLaunches()
    	{
    		return 30000;
    	}
    	public int checkCount() { return JWTestControl.getConnected(TestUtils.APP_TECH_SESSION_GUI); }
		public void launchOne() throws IOException {
			// Sessions are requested only when the Tech UI minimum is met and at least one Tech UI
			// is connected; e.g. with N_techUi 3 and 2 connected nothing is called, yet run still
			// waits 30000 ms before checking again.
			int techUis = JWTestControl.getConnected(TestUtils.APP_TECH_UI);
			if (techUis >= LargeContinuousTest.this.spec.N_techUi) {
				if (techUis > 0) {
					JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchAccessSession);
				}
			}
		}
	}
}
