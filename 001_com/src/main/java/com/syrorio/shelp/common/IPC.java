package com.syrorio.shelp.common;

/** Message types and the channel of the IPC between the technician client and its session UI. */
public class IPC {

	public static final short SESSION_UI_IPC_MESSAGE_CHANNEL = 1;

	public static final int SEND_SESSION_PROPERTIES = 1;
	public static final int GET_GROUP_LIST = 2;
}
