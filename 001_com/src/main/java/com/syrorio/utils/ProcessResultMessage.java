/*
 * Converts a ProcessResult to and from a Message by position: log messages, error log, stack trace
 * and code at indexes 0 to 3.
 */
package com.syrorio.utils;

import jwrapper.logging.ProcessResult;

import utils.message.Message;

public class ProcessResultMessage
{
	public static Message toMessage (ProcessResult result)
	{
		Message message = new Message ();
		message.append (result.logMessages.toString ());
		message.append (result.logErrors.toString ());
		message.append (result.stacktrace);
		message.append (result.code);
		return message;
	}

	/**
	 * A null message yields a fresh result with code 2 and nothing else set. Otherwise, index 3
	 * must hold an Integer or the cast throws.
	 */
	public static ProcessResult fromMessage (Message message)
	{
		ProcessResult result = new ProcessResult ();
		if (message == null)
		{
			result.code = 2;
			return result;
		}
		result.logMessages.append (message.get (0));
		result.logErrors.append (message.get (1));
		result.stacktrace = (String) message.get (2);
		result.code = ((Integer) message.get (3)).intValue ();
		return result;
	}
}
