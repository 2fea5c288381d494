package com.syrorio.shelp.proxy;

/**
 * No invitation has the requested ID.
 */
public class NoSuchInvitationException extends Exception
{
	public NoSuchInvitationException(String invitationID)
	{
		super("No invitation " + invitationID);
	}
}
