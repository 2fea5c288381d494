package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.GlobalEvents;

import utils.message.Message;

/**
 * Fires this event every time the timer interval passes.
 *
 */
public class TimerEventSource extends Alert {
	public static final Object ID = "TimerTrigger";

	/**
	 * @return marker that we can create our opposite
	 */
	@Override
	public boolean canCreateCorollary() {
		return true;
	}

	/**
	 * @return a string resource key that points to the type name for this trigger
	 */
	@Override
	public String getTypeNameKey() {
		return "ALERT_SCHEDULE_TIMER_NAME";
	}

	/**
	 * @return a string resource key that points to the short description for this trigger
	 */
	@Override
	public String getTypeDescKey() {
		return "ALERT_SCHEDULE_TIMER_DESC";
	}

	/**
	 * @return a string resource key that points to the icon for this trigger
	 */
	@Override
	public String getTypeIconKey() {
		return "images/48/general/clock.png";
	}
	
	/**
	 * @return a string resource key that points to the overlay icon for this trigger
	 */
	@Override
	public String getTypeOverlayKey(){
		return "images/48/general/hourglass.png";
	}
	
	/**
	 * @return sensible default name for the alert
	 */
	@Override
	public String getDefaultName() {
		return Language.get("ALERT_TIMER");
	}
	
	/**
	 * @return this, the timer is its own opposite
	 */
	@Override
	public Alert createCorollary() {
		// The timer has no direction to flip, so its opposite is this same instance rather than a
		// clone.
		return this;
	}

	/**
	 * @return false always
	 */
	@Override
	public boolean isServerSideOnly() {
		return false;
	}

	/**
	 * Fires this alert each time the timer interval has passed.
	 */
	@Override
	public void timePassed() {
		// This fires on every timePassed call with no interval check of its own, so the caller's
		// tick rate sets how often it fires. It bypasses updateTriggeredState and reports straight
		// to GlobalEvents.
		GlobalEvents.get().alertTriggered(this);
	}

	/**
	 * Writes the alert details to the message
	 */
	@Override
	public void toMessage(Message m) {
		// There are no fields of its own; only base alert data is written and read.
		super.toMessage(m);
	}
	
	/**
	 * Reads the alert details from the message
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
	}
}
