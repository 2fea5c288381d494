/*
 * Callback contract through which one Message is handed to an implementing listener.
 */
package com.syrorio.sdesktop.client.controller;

import utils.message.Message;

public interface CommandResponseListener
{
	public void response(Message m);
}
