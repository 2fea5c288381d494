/*
 * Discards every command response, for callers that want no reply.
 */
package com.syrorio.sdesktop.client.controller;

import utils.message.Message;

public class IgnoredCommandResponseListener implements CommandResponseListener
{
public void response(Message m) { }
}
