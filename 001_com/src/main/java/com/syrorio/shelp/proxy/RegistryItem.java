package com.syrorio.shelp.proxy;

import utils.message.Message;

/**
 * An entry of a GenericRegistry: stored under its ID, saved as its message.
 */
public interface RegistryItem
{
	public String getID();

	public Message toMessage();
}
