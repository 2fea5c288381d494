package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import utils.message.Message;
import utils.stream.StreamUtils;

/**
 * Triggers if a website can be opened, optionally checking that the
 * page contains a given text.
 *
 */
public class WebsiteAccessibleThreshold extends Alert {
	public static final Object ID = "WebsiteAccessibleTrigger";

	String site = "http://www.google.com";
	boolean accessible = true;
	String validateText = "";
	
	/**
	 * Constructor
	 */
	public WebsiteAccessibleThreshold(){
	}
	
	/**
	 * Sets the trigger details for the given parameters.
	 * Every 20 seconds this will check that the site can be opened
	 * and, if validation text is supplied, that the page contains it.
	 * If any exception occurs, the site is taken as inaccessible.
	 * @param site full url to look at
	 * @param triggerOnAccess true to trigger if the site is accessible
	 * @param validationText text expected on page to trigger (if supplied)
	 */
	public void setTriggerOn(String site, boolean triggerOnAccess, String validationText) {
		this.site = site;
		this.accessible = triggerOnAccess;
		this.validateText = validationText;
	}
	
	/**
	 * @return url of the site
	 */
	public String getSite(){
		return this.site;
	}
	
	/**
	 * @return validation text (if supplied)
	 */
	public String getValidationText(){
		return this.validateText;
	}

	/**
	 * @return true if the trigger activates if the site can be opened
	 */
	public boolean getTriggerIfAccessible(){
		return accessible;
	}
	
	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_NET_WEB_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_NET_WEB_DESC";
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
		return "images/24/general/tick.png";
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
			return Language.get("ALERT_WEB_ACCESSIBLE", new Object[]{site});
		}else{
			return Language.get("ALERT_WEB_NOTACCESSIBLE", new Object[]{site});
		}
	}

	/**
	 * Clones the trigger with a new ID and the opposite nature.
	 * @return the opposite trigger
	 */
	@Override
	public Alert createCorollary(){
		WebsiteAccessibleThreshold out = (WebsiteAccessibleThreshold)cloneWithNewID();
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
	 * Starting at 0 makes the first timePassed call check straight away.
	 */
	long lastChecked = 0;
	
	/**
	 * Every 20 seconds tries to open the site and updates the state
	 */
	@Override
	public void timePassed(){
		long now = SafeClock.currentTimeMillis();
		// The gap must be strictly more than 20 000 ms, counted from the start of the previous
		// check.
		if ((now - lastChecked) > 20 * 1000){ //every 20 seconds
			// This is set before fetching, so a slow or failing fetch still waits a full interval.
			lastChecked = now;
			
			//Try opening the site
			boolean through = false;
			try{
				URL url = new URL(site);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(20 * 1000);
				conn.setReadTimeout(20 * 1000);
				InputStream in = conn.getInputStream();
				
				try{
					//Read data from site
					if ((validateText != null) && (validateText.length() > 0)){
						String data = StreamUtils.readAllAsString(in);
						// This is a plain case-sensitive substring search over the whole page.
						if (data.indexOf(validateText) == -1){
							// Throwing sends the missing text down the same path as a failed
							// connection, so it counts as not accessible.
							throw new Exception("Validation content not found");
						}
					}
				}finally{
					//Always release the connection stream
					in.close();
				}
				// through is set only after the read and close both succeed. Any exception before
				// this point leaves it false.
				through = true;
			}catch(Exception x){
				//connection failed
			}
			
			//Work out our state
			boolean state = false;
			// The state is true only when the fetch result matches the wanted accessibility.
			if (through && accessible){
				state = true;
			}
			if (!through && !accessible){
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
		// The write order site, accessible, validateText must stay in step with fromMessage.
		m.append(site);
		m.append(accessible);
		m.append(validateText);
	}

	/**
	 * Reads the trigger details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		site = m.getNextString();
		accessible = m.getNextBoolean();
		validateText = m.getNextString();
	}
}
