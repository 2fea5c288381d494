package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.net.Socket;

import utils.message.Message;

/**
 * Triggers if a server can be contacted. Note that this is checked using
 * an active TCP/IP socket connection.
 *
 */
public class TcpAccessibleThreshold extends Alert {
	public static final Object ID = "TcpAccessibleTrigger";

	String host = "myserver";
	int port = 80;
	boolean accessible = true;
	
	/**
	 * Constructor
	 */
	public TcpAccessibleThreshold(){
	}
	
	/**
	 * Sets the trigger details for the given parameters.
	 * Every 30 seconds this will check that the host and port
	 * are contactable via TCP/IP. If any exception occurs, the entry
	 * does not exist or is inaccessible.
	 * @param host hostname to check
	 * @param port port on the host to check, eg 80, 23 etc
	 * @param triggerOnAccess true to trigger if host is accessible
	 */
	public void setTriggerOn(String host, int port, boolean triggerOnAccess) {
		this.host = host;
		this.port = port;
		this.accessible = triggerOnAccess;
	}
	
	/**
	 * @return hostname to check
	 */
	public String getHost(){
		return this.host;
	}

	/**
	 * @return port on the host to check
	 */
	public int getPort(){
		return this.port;
	}

	/**
	 * @return true if the trigger activates if the host can be contacted
	 */
	public boolean getTriggerIfAccessible(){
		return accessible;
	}
	
	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_NET_TCP_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_NET_TCP_DESC";
	}

	/**
	 * @return a string resource key that points to the icon for this trigger
	 */
	@Override
	public String getTypeIconKey() {
		return "images/48/general/internet.png";
	}
	
	/**
	 * @return a string resource key that points to the overlay icon for this trigger
	 */
	@Override
	public String getTypeOverlayKey(){
		return "images/24/computer/hub.png";
	}

	/**
	 * @return false always
	 */
	@Override
	public boolean isServerSideOnly(){
		return false;
	}

	/**
	 * @return sensible default name for the alert 
	 */
	@Override
	public String getDefaultName() {
		if (accessible){
			return Language.get("ALERT_TCP_ACCESSIBLE", new Object[]{(host + ":" + port)});
		}else{
			return Language.get("ALERT_TCP_NOTACCESSIBLE", new Object[]{(host + ":" + port)});
		}
	}

	/**
	 * Clones the trigger with a new ID and the opposite nature.
	 * @return the opposite trigger
	 */
	@Override
	public Alert createCorollary(){
		TcpAccessibleThreshold out = (TcpAccessibleThreshold)cloneWithNewID();
		out.accessible = !out.accessible;
		return out;
	}
	
	/**
	 * @return true, this trigger can create its opposite
	 */
	@Override
	public boolean canCreateCorollary(){
		return true;
	}

	/**
	 * Starting at 0 makes the first timePassed call run a check straight away.
	 */
	long lastChecked = 0;
	
	/**
	 * Every 30 seconds tries to connect to the host and port and updates the state
	 */
	@Override
	public void timePassed(){
		long now = SafeClock.currentTimeMillis();
		// The gap must be strictly more than 30 000 ms. The real spacing also depends on how often
		// timePassed is called, so checks can be further apart.
		if ((now - lastChecked) > 30 * 1000){ //every 30 seconds
			// This is updated before connecting, so a slow or failing connect still waits a full
			// interval before the next try.
			lastChecked = now;
			
			//Try and connect via TCP
			boolean through = false;
			try{
				// The connect runs on the thread calling timePassed and sets no timeout of its
				// own, so that caller waits until the connect succeeds or fails.
				Socket s = new Socket(host, port);
				through = true;
				if (CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" ("+accessible+") connected OK to "+host+":"+port+" ("+through+")");
				// Close only runs after a successful connect. If close itself throws, through is
				// already true, so the host still counts as accessible.
				s.close();
			}catch(Exception x){
				//connection failed
			}
			
			//Work out our state
			boolean state = false;
			// The state is true only when the connect result matches the wanted accessibility. Any
			// exception, including an unknown host, counts as not reachable.
			if (through && accessible){
				state = true;
				if (CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" state is triggered (1)");
			}
			if (!through && !accessible){
				state = true;
				if (CentralDebugging.ALERT_TCP_VERBOSE)  System.out.println("[TcpAccessible] "+getName()+" state is triggered (2)");
			}
			if (!state && CentralDebugging.ALERT_TCP_VERBOSE) System.out.println("[TcpAccessible] "+getName()+" state is reset");
			
			//Fire state
			this.updateTriggeredState(state);
		}
	}
	
	/**
	 * Writes the trigger details to the message
	 */
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The write order host, port, accessible must stay in step with fromMessage.
		m.append(host);
		m.append(port);
		m.append(accessible);
	}

	/**
	 * Reads the trigger details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		host = m.getNextString();
		port = m.getNextInt();
		accessible = m.getNextBoolean();
	}
}
