/*
 * Reads messages from one connection on its own thread until a read fails or a handler throws.
 * Each received chat line is passed to the user interface, and chat is disabled when the matching
 * type arrives; other types are ignored.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

public class ChatController extends Thread implements GC, MSG {
	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	MessageWriter mout;

	
	public void log(String msg, String details) {
	}
	
	public ChatController(Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout) {
		this.controller=controller;
		this.gui=gui;
		this.min=min;
		this.mout=mout;
	}
	
	/**
	 * An IOException is treated as the connection ending; both catches end the thread after
	 * printing.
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
				System.out.println("(Chat Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			} else {
				System.out.println("[ChatController] "+e);
			}
		} catch (Throwable e) {
			System.out.println("(Chat Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
	}
	
	public void handleMessage(Message m) throws IOException {
		int type=m.getType();
		
		if (type==327681) {
			if (CentralDebugging.MSG_VERBOSE) System.out.println("MESSAGE_SEND "+m);
			
			// Fields arrive as text, user, host, but addMessage takes them as user, host, text.
			String message=(String)m.get(0);
			String user=(String)m.get(1);
			String host=(String)m.get(2);
			
			gui.addMessage(user, host, message);
		} else if (type==327683) {
			// This type carries no fields that are read here.
			gui.disableChat();
		}
	}

}
