/*
 * Hands a command response to a thread waiting on a shared lock: the constructor sets
 * timeoutChecker to true, and response() stores the message, clears the flag and calls notifyAll,
 * all under LOCK.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.shelp.util.MutableBoolean;

import utils.message.Message;

public class LockedCommandResponseListener implements CommandResponseListener
{
private Object LOCK;
private MutableBoolean timeoutChecker;
private Message response;





public LockedCommandResponseListener(Object LOCK, MutableBoolean timeoutChecker)
{
this.LOCK = LOCK;
this.timeoutChecker = timeoutChecker;
timeoutChecker.value = true;
}





public Message getResponse() { return response; }
public void response(Message m)
{
// Storing the message and clearing the flag under LOCK lets a waiter see both together when it
// wakes.
synchronized(LOCK)
{
response = m;
timeoutChecker.value = false;
LOCK.notifyAll();
}
}

}
