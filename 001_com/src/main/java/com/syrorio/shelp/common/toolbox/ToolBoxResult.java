package com.syrorio.shelp.common.toolbox;

import utils.message.Message;

/**
 * The outcome of running a toolbox item on a machine: the error that stopped it before it ran (null
 * if it ran), else the return code of the tool.
 */
public class ToolBoxResult {

	public String preLaunchError;
	public int returnCode;

	public static ToolBoxResult createErrorResult(Exception reason) {
		return createErrorResult(String.valueOf(reason.getMessage() != null ? reason.getMessage() : reason));
	}

	public static ToolBoxResult createErrorResult(String error) {
		ToolBoxResult result = new ToolBoxResult();
		result.preLaunchError = error;
		result.returnCode = -1;
		return result;
	}

	public Message toMessage() {
		Message m = new Message(1);
		m.append(preLaunchError);
		m.append(returnCode);
		return m;
	}

	public static ToolBoxResult fromMessage(Message m) {
		ToolBoxResult result = new ToolBoxResult();
		result.preLaunchError = m.getNextString();
		result.returnCode = m.getNextInt();
		return result;
	}
}
