package com.syrorio.shelp.util;

import java.util.Iterator;
import java.util.Properties;

import utils.message.Message;

/**
 * Carries Properties in a Message as key, value string pairs.
 */
public class PropertiesToMessage {

	public static Message toMessage(Properties p) {
		Message m = new Message();
		for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String) it.next();
			m.append(key);
			m.append(p.getProperty(key));
		}
		return m;
	}

	public static Properties toProperties(Message m) {
		Properties p = new Properties();
		for (int i = 0; i + 1 < m.length(); i += 2) {
			p.setProperty(m.getAsString(i), m.getAsString(i + 1));
		}
		return p;
	}
}
