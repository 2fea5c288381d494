package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.common.Notification;

import java.io.File;
import java.util.ArrayList;

import utils.message.Message;

/**
 * Each technician's notifications, kept until cleared (in an encrypted file) and handed at once
 * to the technician's live link through the implementor.
 */
public class NotificationRegistry
{
	public static interface NotificationImplementor
	{
		/** Delivers to the technician if logged in now. */
		public void sendNotificationToTech(TechUser user, Notification notification);
	}

	static class TechNotifications implements RegistryItem
	{
		final String techID;
		final ArrayList<Notification> list = new ArrayList<Notification>();

		TechNotifications(String techID)
		{
			this.techID = techID;
		}

		public String getID()
		{
			return techID;
		}

		public Message toMessage()
		{
			Message m = new Message();
			m.append(techID);
			for (Notification n : list) m.append(n.toMessage());
			return m;
		}
	}

	private final NotificationImplementor implementor;
	private final GenericRegistry<TechNotifications> store;

	public NotificationRegistry(NotificationImplementor implementor)
	{
		this(implementor, new File(new File("configuration", "notifications"), "notificationdb"));
	}

	NotificationRegistry(NotificationImplementor implementor, File file)
	{
		this.implementor = implementor;
		store = new GenericRegistry<TechNotifications>("NotificationRegistry", file, "REGISTRY_KEY_PLACEHOLDER") {
			public TechNotifications fromMessage(Message m)
			{
				TechNotifications t = new TechNotifications(m.getNextString());
				while (m.hasNext()) t.list.add(Notification.fromMessage(m.getNextMessage()));
				return t;
			}
		};
	}

	public void loadAllFromDisk()
	{
		store.loadAllFromDisk();
	}

	private static String idOf(TechUser tech)
	{
		return Integer.toString(tech.uniqueID);
	}

	/** Stores the notification for the technician (once) and sends it if the technician is online. */
	public void addNotification(TechUser tech, Notification n)
	{
		if (tech == null || n == null) return;
		synchronized (store)
		{
			TechNotifications t = store.get(idOf(tech));
			if (t == null) t = new TechNotifications(idOf(tech));
			if (t.list.contains(n)) return;
			t.list.add(n);
			store.add(t);
		}
		implementor.sendNotificationToTech(tech, n);
	}

	/** Null when the technician has none. */
	public Notification[] getAllNotificationsFor(TechUser tech)
	{
		synchronized (store)
		{
			TechNotifications t = store.get(idOf(tech));
			return t == null ? null : t.list.toArray(new Notification[0]);
		}
	}

	public void markRead(TechUser tech, Notification n)
	{
		synchronized (store)
		{
			TechNotifications t = store.get(idOf(tech));
			if (t == null) return;
			for (Notification stored : t.list)
			{
				if (stored.equals(n)) stored.read = true;
			}
			store.add(t);
		}
	}

	public void clearAll(TechUser tech)
	{
		synchronized (store)
		{
			store.remove(idOf(tech));
		}
	}
}
