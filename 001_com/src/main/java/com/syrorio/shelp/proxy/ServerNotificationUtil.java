package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.common.Notification;

import utils.message.Message;

/**
 * Builds the notifications the server hands to technicians (new version, support ending, alert
 * limit, alert and event actions). Each is stamped with the current time and unread.
 */
public class ServerNotificationUtil
{
	/** Names the alert or logging event a notification came from. */
	public static class SourceMetadata implements Notification.NotificationMetadata
	{
		public final String sourceID;

		public SourceMetadata(String sourceID)
		{
			this.sourceID = sourceID;
		}

		public Message toMessage()
		{
			Message m = new Message(1);
			m.append(sourceID == null ? "" : sourceID);
			return m;
		}

		public void fromMessage()
		{
		}
	}

	private static Notification create(byte type, byte subtype, String title, String message, Notification.NotificationMetadata metadata)
	{
		return new Notification(type, subtype, System.currentTimeMillis(), title, message, metadata);
	}

	public static Notification getAlertExceededLimitNotification(int machines, int limit)
	{
		return create(Notification.SERVER_NOTIFICATION, Notification.SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED,
				"Alert limit exceeded",
				machines + " machines have alerts, but your license allows alerts on " + limit + ". Alerts beyond the limit are not monitored.", null);
	}

	/**
	 * @param newVersion a new major/minor version (else only a new build of this version)
	 * @param supported whether this licence's support covers the update
	 */
	public static Notification getNewVersionNotification(boolean newVersion, String ourVersion, String latestVersion, boolean supported)
	{
		String title = newVersion ? (OemBranding.OEM_APPLICATION_NAME + " " + latestVersion + " is available")
				: ("A new build of " + OemBranding.OEM_APPLICATION_NAME + " " + ourVersion + " is available");
		String message = "This server runs " + ourVersion + "; the latest release is " + latestVersion + ".";
		if (!supported) message += " Your license support period has ended, so upgrading requires renewed support.";
		return create(Notification.SERVER_NOTIFICATION, Notification.SERVER_NOTIFICATION_RELEASE, title, message, null);
	}

	/**
	 * @param days days left (0 once it has ended)
	 */
	public static Notification getSupportFinishingNotification(int days, String expiryDate)
	{
		String title;
		if (days <= 0) title = "Your license support has ended";
		else if (days == 1) title = "Your license support ends tomorrow";
		else title = "Your license support ends in " + days + " days";
		return create(Notification.SERVER_NOTIFICATION, Notification.SERVER_NOTIFICATION_SUPPORT_FINISHED, title,
				"License support date: " + expiryDate + ".", null);
	}

	public static Notification getAlertNotification(String title, String message, String alertID)
	{
		return create(Notification.ACTION_NOTIFICATION, Notification.ACTION_NOTIFICATION_ALERT, title, message, new SourceMetadata(alertID));
	}

	public static Notification getEventNotification(String title, String message, String eventID)
	{
		return create(Notification.ACTION_NOTIFICATION, Notification.ACTION_NOTIFICATION_LOGGING_FRAMEWORK, title, message, new SourceMetadata(eventID));
	}
}
