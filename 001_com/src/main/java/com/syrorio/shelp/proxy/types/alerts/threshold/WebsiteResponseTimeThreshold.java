package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import utils.message.Message;

/**
 * Triggers if a server responds in under or over a given time
 *
 */
public class WebsiteResponseTimeThreshold extends Alert {
	public static final Object ID = "WebsiteResponseTimeTrigger";

	String site = "http://www.example.com";
	long responseTimeMS = 5000;
	boolean over = true;
	
	/**
	 * Constructor
	 */
	public WebsiteResponseTimeThreshold(){
	}
	
	/**
	 * Sets the trigger details for the given parameters.
	 * Every 60 seconds this will check the response time for the web page in question.
	 * @param site full url to look at
	 * @param triggerMS milliseconds to respond in
	 * @param triggerIfOver true to trigger if the site responds over the given time
	 */
	public void setTriggerOn(String site, long triggerMS, boolean triggerIfOver) {
		this.site = site;
		this.over = triggerIfOver;
		this.responseTimeMS = triggerMS;
	}
	
	/**
	 * @return url of the site
	 */
	public String getSite(){
		return this.site;
	}
	
	/**
	 * @return ms this site can respond in
	 */
	public long getResponseTimeMS(){
		return this.responseTimeMS;
	}

	/**
	 * @return true if the trigger activates if the host is over the response time
	 */
	public boolean getTriggerIfOver(){
		return over;
	}
	
	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_NET_WEBRT_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_NET_WEBRT_DESC";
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
		return "images/24/general/history.png";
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
		if (over){
			return Language.get("ALERT_WEBRT_OVER", new Object[]{site, ""+getResponseTimeSecs()+"s"});
		}else{
			return Language.get("ALERT_WEBRT_UNDER", new Object[]{site, ""+getResponseTimeSecs()+"s"});
		}
	}

	private double getResponseTimeSecs() {
		// For example, 5000 ms gives 5.0 and 1500 ms gives 1.5 in the default name.
		return this.responseTimeMS / 1000.0;
	}
	
	/**
	 * Clones the trigger with a new ID and the opposite nature.
	 * @return the opposite trigger
	 */
	@Override
	public Alert createCorollary(){
		WebsiteResponseTimeThreshold out = (WebsiteResponseTimeThreshold)cloneWithNewID();
		// The opposite keeps the same site and time limit and flips only over or under.
		out.over = !out.over;
		return out;
	}
	
	/**
	 * @return true, this trigger can create its opposite
	 */
	@Override
	public boolean canCreateCorollary(){
		return true;
	}

	long lastChecked = 0;
	
	/**
	 * Every 60 seconds times how long the site takes to load and updates the state
	 */
	@Override
	public void timePassed(){
		long now = SafeClock.currentTimeMillis();
		// The gap must be strictly more than 60 000 ms. lastChecked is updated before fetching, so
		// failures also wait a full interval.
		if ((now - lastChecked) > 60 * 1000){ //every 60 seconds
			lastChecked = now;
			
			//Try opening the site
			boolean overlimit = false;
			try{
				// Timing starts before the URL is parsed and connected, so it covers lookup,
				// connect and the full body download.
				long T = SafeClock.currentTimeMillis();
				URL url = new URL(site);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				InputStream in = conn.getInputStream();
				
				//Read data from site
				byte[] buf = new byte[50_000];
				// The whole body is drained so the time includes the complete transfer. The data
				// is discarded.
				while (in.read(buf) != -1){
					//Read the data and throw away
				}
				in.close();
				//If it all went OK
				if ((SafeClock.currentTimeMillis() - T) > this.responseTimeMS){
					overlimit = true;
				}
			}catch(Exception x){
				//connection failed
				return;
			}
			
			//Work out our state
			boolean state = false;
			// The state is true only when the over-limit result matches the wanted direction.
			if (overlimit && over){
				state = true;
			}
			if (!overlimit && !over){
				state = true;
			}
			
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
		m.append(site);
		// The limit is written as a long and read back with getNextLong. The order site, time,
		// over must stay in step with fromMessage.
		m.append(responseTimeMS);
		m.append(over);
	}

	/**
	 * Reads the trigger details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		site = m.getNextString();
		responseTimeMS = m.getNextLong();
		over = m.getNextBoolean();
	}
}
