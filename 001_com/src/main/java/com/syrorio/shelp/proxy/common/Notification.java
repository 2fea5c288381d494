/*
 * Models a notification (server, broadcast or action kind plus a subtype) and converts it to and
 * from a Message for transport. toMessage writes the fields in a fixed order, and fromMessage must
 * read them back in that same order, starting with a version byte it ignores. Metadata travels as
 * a nested message behind a flag. This class's loadMetadataFrom drops it, so metadata survives a
 * round trip only where a subclass overrides that hook. The type predicates test type and subtype
 * together because subtype values repeat across types.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.common.PC;
import java.util.Random;

import utils.message.Message;

public class Notification
{	

	//message format - 
	//byte version
	//byte type (see below)
	//byte subtype (see below)
	//long timestamp, boolean read, string title, string message, boolean hasMetadata, metadata message (if present)

	//notification metadata format - see NotificationMetadata.toMessage


	private static final byte VERSION = 0;

	public static final byte SERVER_NOTIFICATION = 0;
	/**
	 * These values overlap the ACTION_NOTIFICATION subtypes, since both start at 0, so a subtype
	 * only has meaning together with type.
	 */
	public static final byte SERVER_NOTIFICATION_RELEASE = 0,
	SERVER_NOTIFICATION_SUPPORT_FINISHED = 1, 
	SERVER_NOTIFICATION_SUPPORT_OUT_OF_SESSIONS = 2, 
	SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED = 3; 

	public static final byte BROADCAST_NOTIFICATION = 1;

	public static final byte ACTION_NOTIFICATION = 2;
	public static final byte ACTION_NOTIFICATION_ALERT = 0,
	ACTION_NOTIFICATION_LOGGING_FRAMEWORK = 1; 

	public byte type; //see above
	public byte subtype;
	public long timestamp;
	public boolean read = false;
	public String title;
	public String message;

	public NotificationMetadata metadata; //the attached metadata... (could be null)


	@Override
	public boolean equals(Object o)
	{
		// Equality ignores read and metadata, so the same notification compares equal whether it
		// is read or unread.
		if(o == null || !(o instanceof Notification))
			return false;

		Notification n = (Notification)o;
		if(n.type != type || n.subtype != subtype || n.timestamp != timestamp || !(title == null ? n.title == null : title.equals(n.title)) || !(message == null ? n.message == null : message.equals(n.message)))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields that equals compares, folding the long timestamp into an int
		// by XOR of its two halves, which keeps hashCode consistent with equals.
		int h = type;
		h = 31 * h + subtype;
		h = 31 * h + (int)(timestamp ^ (timestamp >>> 32));
		h = 31 * h + (title == null ? 0 : title.hashCode());
		h = 31 * h + (message == null ? 0 : message.hashCode());
		return h;
	}

	/**
	 * creates a new notification with the given type and subtype.
	 */
	private static Notification getNewNotification(byte type, byte subtype)
	{
		Notification n = new Notification();

		n.type = type;
		n.subtype = subtype;

		return n;
	}

	/**
	 * Called by fromMessage only when the has-metadata flag is true; this base version discards
	 * the nested message.
	 */
	protected void loadMetadataFrom(Message m)
	{
		metadata = null;
	}

	/**
	 * Used through getNewNotification by fromMessage, which fills in the remaining fields
	 * afterwards.
	 */
	protected Notification()
	{

	}

	public Notification(byte type, byte subtype, long timestamp, String title, String message, NotificationMetadata metadata)
	{
		this.type = type;
		this.subtype = subtype;
		this.timestamp = timestamp;
		this.title = title;
		this.message = message;
		this.metadata = metadata;
	}

	public static final Notification[] createTestNotifications()
	{
		return createTestNotifications(10);
	}

	public static final Notification[] createTestNotifications(int count)
	{
		Random r = new Random();

		Notification[] result = new Notification[count];

		for(int i=0; i<count; i++)
		{
			String message = "This is a sample message that is relatively long, so it will test out the truncation situation. This is a sample message that is relatively long, so it will test out the truncation situation.";
			// Each timestamp lies up to i hours before now (i times a random count of milliseconds
			// below one hour), so later entries tend to be older; index 0 is always the current
			// time.
			result[i] = new Notification(SERVER_NOTIFICATION, SERVER_NOTIFICATION_RELEASE, System.currentTimeMillis() - (i * r.nextInt(1000 * 60 * 60)), "Test Message " + (i) + " - This is a long title for testing. " + Math.abs(r.nextLong()), message, null);
			result[i].read = r.nextBoolean();

			// Round-trips through toMessage and fromMessage, so the test data has passed through
			// the same encoding as real notifications.
			result[i] = Notification.fromMessage(result[i].toMessage());
		}

		return result;
	}

	public Message toMessage()
	{
		Message m = new Message(PC.NOTIFY_NOTIFICATION);
		m.append(VERSION);
		m.append(type);
		m.append(subtype);
		m.append(timestamp);
		m.append(read);
		// Null title and message are written as empty strings, so after fromMessage they come back
		// as "" rather than null.
		if(title != null)
			m.append(title);
		else
			m.append("");
		if(message != null)
			m.append(message);
		else
			m.append("");

		// A boolean flag precedes the optional nested metadata message so the reader knows whether
		// to read it.
		if(metadata != null)
		{
			m.append(true);
			m.append(metadata.toMessage());
		}
		else
		{
			m.append(false);
		}

		return m;
	}

	public static Notification fromMessage(Message m)
	{
		// The version byte is read only to move past it; its value is not checked.
		m.getNextByte(); //version
		byte type = m.getNextByte();
		byte subtype = m.getNextByte();

		Notification n = Notification.getNewNotification(type, subtype);

		n.timestamp = m.getNextLong();
		n.read = m.getNextBoolean();
		n.title = m.getNextString();
		n.message = m.getNextString();

		if(m.getNextBoolean())
		{
			Message metadataMessage = m.getNextMessage();
			n.loadMetadataFrom(metadataMessage);
		}

		return n;
	}

	public boolean isSupportFinishedNotification()
	{
		if(this.type == Notification.SERVER_NOTIFICATION && this.subtype == Notification.SERVER_NOTIFICATION_SUPPORT_FINISHED)
			return true;
		else
			return false;
	}

	public boolean isNewReleaseNotification()
	{
		if(this.type == Notification.SERVER_NOTIFICATION && this.subtype == Notification.SERVER_NOTIFICATION_RELEASE)
			return true;
		else
			return false;
	}

	public boolean isAlertLimitExceeded()
	{
		if(this.type == Notification.SERVER_NOTIFICATION && this.subtype == Notification.SERVER_NOTIFICATION_ALERT_LIMIT_EXCEEDED)
			return true;
		else
			return false;
	}

	public boolean isAlertNotification()
	{
		return this.type == Notification.ACTION_NOTIFICATION && this.subtype == Notification.ACTION_NOTIFICATION_ALERT;
	}

	public boolean isEventNotification()
	{
		return this.type == Notification.ACTION_NOTIFICATION && this.subtype == Notification.ACTION_NOTIFICATION_LOGGING_FRAMEWORK;
	}

	public boolean isBroadcastNotification()
	{
		return this.type == Notification.BROADCAST_NOTIFICATION;
	}

	public static interface NotificationMetadata
	{
		public Message toMessage();

		public void fromMessage();
	}

}
