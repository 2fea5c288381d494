/*
 * Sends debug messages over a socket to the first reachable host:port found in a text page fetched
 * at startup. Each static method first makes sure the one shared instance exists, then writes a
 * typed message under that instance's LOCK, ignoring write errors. map remembers masters and alias
 * pairs already sent, so each goes out only once.
 */
package utils.ddebug;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.string.CharStack;

public class DDLog {

	/**
	 * Message type codes passed to Message and read by the receiver.
	 */
	static int LOG = 0;
	static int ALIAS = 1;
	static int PROCESS = 2;
	static int MASTER = 3;
	
	static DDLog stat;
	
	Object LOCK = new Object();
	Socket sock;
	OutputStream out;
	HashMap map = new HashMap();
	
	/**
	 * Synchronized so concurrent first calls build only one instance.
	 */
	private static synchronized void startup () {
		if (stat == null) {
			try {
			stat = new DDLog();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	public DDLog() throws Exception {
		
		try {
			
			String addresses = StreamUtils.readAllAsStringUTF8(new URL("https://ddebug.example/ddebug_aem.html").openStream());
			
			CharStack cs = new CharStack(addresses);
			// Skips to each "DDADDR" marker and the colon after it, reads a host, skips one
			// separator character and reads the port; the first connection that succeeds ends the
			// constructor, and a failed one moves to the next entry.
			while (!cs.isEmpty()) {
				cs.popUntil("DDADDR", false);
				cs.popUntil(":", false);
				
				String addr = cs.popJavaFullClassname(true);
				cs.pop();
				int port = (int)cs.popNumber();
				
				System.out.println("[DDLog] DD Address - " + addr + ":" + port);
				
				try {
					sock = new Socket(addr, port);
					out = new BufferedOutputStream(sock.getOutputStream());
					System.out.println("[DDLog] connected to " + addr + ":" + port);
					return;
				} catch (Exception e) {
					
				}
				
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
	}
	
	public static void setProcess(String proc) {
		
		startup();
		Message m = new Message(PROCESS);
		m.append(proc);
		
		synchronized (stat.LOCK) {
			try {
				MessageUtils.writeMessage(stat.out, m);
			} catch (Exception e) {
			}
		}
		
	}
	
	public static void aliasMaster(Object master, Object toe) {
		startup();
		synchronized (stat.LOCK) {
			String mastere = master + "";
			String tofe = toe + "";
			
			// Keyed by the master string alone, so a later call with the same master but a
			// different target sends nothing.
			if (!stat.map.containsKey(mastere)) {
				stat.map.put(mastere, mastere);
				Message m = new Message(MASTER);
				m.append(mastere);
				m.append(tofe);
				
				try {
					MessageUtils.writeMessage(stat.out, m);
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static void alias(Object toe1, Object toe2) {
		startup();
		String tofe1 = toe1 + "";
		String tofe2 = toe2 + "";
		
		Message m = new Message(ALIAS);
		m.append(tofe1);
		m.append(tofe2);
		
		synchronized(stat.LOCK) {
			// The key is ordered, so ("A","B") and ("B","A") are sent separately, and the pair is
			// recorded even when the write failed.
			if (!stat.map.containsKey(tofe1+"|"+tofe2)) {
				try {
					MessageUtils.writeMessage(stat.out, m);
				} catch (Exception e) {
				}
				
				stat.map.put(tofe1+"|"+tofe2, tofe1);
			}
		}
	}
	
	public static void log(Object tofe, Object o) {
		startup();
		String toe = tofe + "";
		String log = o + "";
		
		Message m = new Message(LOG);
		m.append(toe);
		m.append(log);
		
		synchronized (stat.LOCK) {
			try {
				MessageUtils.writeMessage(stat.out, m);
			} catch (Exception e) {
			}
		}
		
		
	}
	
	/**
	 * Sends a fixed sample sequence of process, alias and log messages.
	 */
	public static void main(String[] args) throws Exception {
		startup();
		
		
		setProcess("Test");
		
		aliasMaster("Test TofE", "Three");
		
		log("One", "Hi");
		log("Two", "Still me");
		
		alias("One", "Two");
	
		log("One", "Hi");
		log("Two", "Still me");

		
		
		alias("Three", "Four");
		
		log("One", "Hi");
		log("Two", "Still me");

		alias("Two", "Four");
		
		log("One", "Hi");
		log("Two", "Still me");
		log("Three", "Me too");
		log("Four", "And me!");
		
		
	}
	
}
