/*
 * Reads messages from one connection on its own thread and acts on each by type. Responses to
 * asynchronous commands go to listeners, and other types update the controller or call into the
 * user interface. Outgoing commands are wrapped with a conversation id and written by a
 * short-lived thread. The onetime and ongoing maps are shared by the reader thread, the send
 * threads and callers, and are only touched while holding LOCK.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.video.VideoRecorder;
import com.syrorio.utils.CursorInfo;

import java.io.IOException;
import java.util.HashMap;

import utils.keymapping.KeyMapping;
import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

public class AsyncCommandsController extends Thread implements GC, MSG {
	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	MessageWriter mout;
	
	
	Object uid_LOCK=new Object();
	int uid=0;
	Object LOCK=new Object();
	/**
	 * Maps a conversation id to a listener that is removed after its first response or after a
	 * failed send, while ongoing keeps listeners until deregisterListener.
	 */
	HashMap onetime=new HashMap();
	HashMap ongoing=new HashMap();
	
	/**
	 * Remembers cursors that arrived with image data, so later cursor messages can refer to them
	 * by signature alone.
	 */
	private CursorInfo.CursorInfoCache cursorCache=new CursorInfo.CursorInfoCache();
	
	public void log(String msg, String details) {
	}
	
	public AsyncCommandsController(Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout) {
		this.controller=controller;
		this.gui=gui;
		this.min=min;
		this.mout=mout;
	}
	
	/**
	 * Reads and dispatches messages until a read or handler throws; an IOException is treated as
	 * the connection ending, any other Throwable is printed, and either way the thread ends. m is
	 * still null if the first read fails.
	 */
	public void run() {
		Message m=null;
		
		try {
			while (true) {
				m=min.read();
				handleMessage(m);
			}
		} catch (IOException e) {
			log(Language.DEFLANG.getString("CONNECTION_TERMINATED"), Language.DEFLANG.getString("CONNECTION_TERMINATED_DETAILS"));
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(Async Commands Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			} else {
				System.out.println("[AsyncCommandsController] "+e);
			}
		} catch (Throwable e) {
			System.out.println("(Async Commands Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns ids such as AsyncUniqueConv#0, then AsyncUniqueConv#1, unique per instance because
	 * the increment happens under uid_LOCK.
	 */
	private String getNextUniqueConversation() {
		synchronized (uid_LOCK) {
			int tmp=uid++;
			return "AsyncUniqueConv#"+tmp;
		}
	}
	
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m) {
		String conv=getNextUniqueConversation();
		
		// The listener is registered before the send starts, so a response that arrives quickly
		// still finds it.
		synchronized(LOCK) {
			onetime.put(conv, listener);
		}
		
		sendAsyncRemoteCommand(m, conv);
		
	}
	
	public void sendAsyncRemoteCommand(Message m, String conversation) {
		// Wraps the command together with its conversation id
		Message cmd=new Message(524288);
		cmd.append(conversation);
		cmd.append(m);
		
		// Writing happens on a new thread so the caller does not block on the stream; each command
		// has its own thread, so commands sent close together may be written in either order.
		AsyncCommandSendThread sendy=new AsyncCommandSendThread();
		sendy.cmd=cmd;
		sendy.conversation=conversation;
		
		sendy.start();
	}
	
	class AsyncCommandSendThread extends Thread {
		Message cmd;
		String conversation;
		
		public void run() {
			try {
				if (CentralDebugging.ASYNC_VERBOSE) {
					System.out.println("Sending async command on "+conversation);
				}
				mout.write(cmd);
			} catch (IOException e) {
				// The error is printed and the one-time listener is removed without being called.
				System.out.println("Failed to send async command: "+e);
				synchronized(LOCK) {
					onetime.remove(conversation);
				}
			}
		}
	}
	
	public void registerOngoingListener(CommandResponseListener listener, String conversation) {
		synchronized (LOCK) {
			ongoing.put(conversation, listener);
		}
	}
	
	/**
	 * Removes only ongoing listeners; a pending one-time listener under the same id is left in
	 * place.
	 */
	public void deregisterListener(String conversation) {
		synchronized (LOCK) {
			ongoing.remove(conversation);
		}
	}

	public void handleMessage(Message m) throws IOException {
		
		if (CentralDebugging.ASYNC_VERBOSE_RESPONSE) {
			System.out.println("Async asked to handle message "+m);
		}
		
		if (m.getType()==524289) {
			// Response to an asynchronous command: one-time listeners are removed after use
			String conversation=(String)(m.get(0));
			Message resp=(Message)(m.get(1));
			
			if (CentralDebugging.ASYNC_VERBOSE) {
				System.out.println("Got asynchronous response on "+conversation);
			}
			
			CommandResponseListener listener=null;
			
			// One-time listeners are checked first, so if an id is in both maps the one-time
			// listener gets the response and the ongoing one stays. A response with no listener is
			// dropped.
			synchronized(LOCK) {
				listener=(CommandResponseListener)onetime.get(conversation);
				if (listener==null) {
					listener=(CommandResponseListener)ongoing.get(conversation);
				} else {
					onetime.remove(conversation);
				}
			}
			
			// Called outside LOCK, so a slow listener does not hold up other threads that register
			// or remove listeners.
			if (listener!=null) listener.response(resp);
			
		} else if (m.getType()==65568) {
			long dctime=((Number)m.get(0)).longValue();
			System.out.println("[DoubleClick] Double click time detected as "+dctime);
			controller.setDoubleClickTime(dctime);
			
		} else if (m.getType()==65560) {
			String layoutName=(String)m.get(0);
			System.out.println("[KeyboardLayout] Remote keyboard layout detected as "+layoutName);
			
			// The local layout is only printed, and the lookup is wrapped so that a failure,
			// including a null from getKeyMappingByCurrentLocaleOrNull, cannot stop the remote
			// layout from being stored.
			try {
				System.out.println("[KeyboardLayout] Local keyboard layout detected as "+KeyMapping.getKeyMappingByCurrentLocaleOrNull().getName());
			} catch (Throwable t) {
				t.printStackTrace();
			}

			controller.setKeyLayoutName(layoutName);
			
			gui.keyLayoutAvailable();
		} else if (m.getType()==-1061158832) {
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLLOGOUT "+m.getAsString(0));
			
			gui.expectPowerOrLogoff();
		} else if (m.getType()==-1061158831) {
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLSLEEP "+m.getAsString(0));
			
			gui.expectSleep();
		} else if (m.getType()==-1061158830) {
			System.out.println("[AsyncCommandController] COMMAND_STATUS_DIDACTIVATE "+m.getAsString(0));
			
			gui.expectSessionActivated();
		} else if (m.getType()==-1061158829) {
			System.out.println("[AsyncCommandController] COMMAND_STATUS_WILLDEACTIVATE "+m.getAsString(0));
			
			gui.expectSessionDeactivated();
		} else if (m.getType()==-1061158828) {
			System.out.println("[AsyncCommandController] COMMAND_STATUS_DIDWAKE "+m.getAsString(0));
			
			gui.expectWake();
		} else if (m.getType()==-1061158827) {
			gui.expectCustomerTerminate();
		} else if (m.getType()==-1061158799) {
			gui.updateCustomerIsTyping(m.getAsString(0));
		} else if (m.getType()==-1061158795) {
			gui.recommendTcp();
		} else if (m.getType()==-1061158855) {
			// Pointer position packed as (x+1) in the high 16 bits and (y+1) in the low 16 bits
			int tmp=((Integer)m.get(0)).intValue();
			// For example 0x000B0015 gives x=11-1=10 and y=21-1=20; a half holding zero yields -1.
			int pointerx=(((tmp>>>16)&0xffff)-1);
			int pointery=((tmp&0xffff)-1);
			
			gui.setPointerLocation(pointerx, pointery);
			
		} else if (m.getType()==-1061158856) {
			CursorInfo cInfo=CursorInfo.fromMessage(m);
			
			// A cursor without data refers to one already cached by its signature
			if (cInfo.dataLength==0 && cInfo.data==null) {
				cInfo=(CursorInfo)cursorCache.getFromCache(cInfo.signature);
				System.out.println("[AsyncCommandsController] Got "+cInfo+" from cursor cache.");
			}
			else {
				cursorCache.addToCache(cInfo);
			}
			
			// Exceptions are caught here so a bad cursor does not reach run and end the reading
			// thread.
			try {
				gui.setRemoteCursor(cInfo);
				
				if (VideoRecorder.getInstance()!=null) {
					VideoRecorder.getInstance().setCursorImage(cInfo);
				}
				
			} catch (Exception x) {
				System.out.println("Unable to set GUI cursor: "+x);
				x.printStackTrace();
			}
			
		} else if (m.getType()==-1061158877) {
			gui.stopReconnectsForRemoteClose();
		} else if (m.getType()==196629) {
			if (CentralDebugging.MSG_VERBOSE) System.out.println("SCREEN_WINDOWS_NOT_CONSOLE_SESSION "+m);
			
			// The prompt runs on its own thread so the read loop continues without waiting for it
			// to return.
			new Thread() { public void run() { gui.promptForRdpConsoleSwitch(); } }.start();
		} else if (m.getType()==65556) {
			if (CentralDebugging.MSG_VERBOSE) System.out.println("MMOVE_ATTEMPED_BUT_FAILED "+m);
			
			new Thread() { public void run() { gui.promptMmoveFailure(); } }.start();
		} else if (m.getType()==100488) {
			System.out.println("Asynchronous commands not allowed (control permissions denied)");
		}
	}
}
