package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.common.Notification;

/**
 * Shows notifications from the server in the technician's language: a title or message that is a
 * translation key is replaced by its translation; plain text is left as the server sent it.
 */
public class ClientNotificationUtil {

	public static void localiseNotification(Notification notification) {
		notification.title = localise(notification.title);
		notification.message = localise(notification.message);
	}

	private static String localise(String text) {
		if (text != null && Language.DEFLANG.containsKey(text)) {
			return Language.get(text);
		}
		return text;
	}
}
