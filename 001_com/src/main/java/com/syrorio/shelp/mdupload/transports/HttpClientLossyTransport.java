/*
 * Sends lossy-protocol messages as HTTP POSTs to a lossyproc endpoint and passes each message in
 * the response body to the LossyClient. All transports for the same address share one Singleton,
 * whose lock serialises requests, so only one POST per address is in flight in this process. Each
 * request body is the machine registry ID in UTF-8 followed by the serialised message. The
 * response is either empty or a list Message whose entries are delivered one by one.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.util.HttpClientSocketTracker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import utils.message.Message;
import utils.message.MessageUtils;

public class HttpClientLossyTransport implements LossyTransport {

	String addr;
	String machineRegistryID;
	
	public HttpClientLossyTransport(String host, int port, String machineRegistryID){
		this.addr = "http://"+host+":"+port+"/lossyproc";
		this.machineRegistryID = machineRegistryID;
	}
	
	public HttpClientLossyTransport(String addr, String machineRegistryID){
		this.addr = addr + "/lossyproc";
		this.machineRegistryID = machineRegistryID;
	}
	
	/**
	 * Always true for this transport, unlike the two UDP transports.
	 */
	public boolean providesGuaranteedDelivery(){
		return true;
	}
	
	/**
	 * Keyed by address string. Entries are created on first use and never removed, so every
	 * instance for one address shares a single Singleton.
	 */
	static HashMap locks = new HashMap();
	static Object locks_LOCK = new Object();
	
	public static Singleton getSingleton(String addr){
		synchronized(locks_LOCK){
			Singleton lock = (Singleton)locks.get(addr);
			if (lock == null){
				lock = new Singleton();
				locks.put(addr, lock);
			}
			return lock;
		}
	}
	
	@Override
	public void sendMessage(LossyClient client, Message message) {
		Singleton sg = getSingleton(addr);
		sg.sendMessage(client, message, addr, machineRegistryID, this);
	}
	
	private static class Singleton {
		
		Object addrLOCK = new Object();
		HttpClientSocketTracker sockTracker = new HttpClientSocketTracker("Lossy");
		int newSockets;
		
		public void sendMessage(LossyClient client, Message message, String addr, String machineRegistryID, HttpClientLossyTransport transport) {
			try {
				if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out
						.println("[SecmsgInitial] HttpClient asked to send "
								+ message);
				long startedWaiting = SafeClock.currentTimeMillis();
				synchronized (addrLOCK) {
					// If waiting for the lock took more than 110 seconds (another request held it,
					// and each read may take up to 120 seconds), the message is dropped without
					// being sent.
					if ((SafeClock.currentTimeMillis() - startedWaiting) > 110000L){
						System.out.println("[SecmsgInitial] ***WARNING HttpClient unable to get addr lock within 110s, exiting to clear");
						return;
					}
					// Two random numbers in the query make each URL distinct, and together with
					// setUseCaches(false) this means no cached response is reused.
					URL url = new URL(addr + "?rand=" + Math.random()
							+ Math.random());
					URLConnection conn = url.openConnection();
					conn.setDoOutput(true);
					conn.setReadTimeout(120000);
					conn.setUseCaches(false);
					conn.connect();
					// Counts how often the tracker reports a new underlying connection; the count
					// is used only for logging.
					if (sockTracker.checkForNewSocket(conn)){
						newSockets++;
						System.out.println("[LossyTransport] New HTTP client (ns="+newSockets+") for "+url);
					}

					OutputStream out = new BufferedOutputStream(
							conn.getOutputStream());
					DataUtils.writeStringUTF8(out, machineRegistryID);
					DataUtils.writeBytes(out,
							MessageUtils.messageToBytes(message));
					out.flush();
					// Closing the output completes the request body before the response is read.
					out.close();

					if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out
							.println("[SecmsgInitial] POSTed the message, waiting for messages in response");

					// This read blocks for up to the 120-second read timeout. An IOException from
					// any step is printed, and the message is not retried here.
					InputStream in = conn.getInputStream();
					byte[] dat = DataUtils.readAll(in);

					if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out
							.println("[SecmsgInitial] Read messages in response to post which included "
									+ message + ", size is " + dat.length);
					if (dat.length > 0) {
						Message list = MessageUtils.bytesToMessage(dat);
						for (int i = 0; i < list.length(); i++) {
							Message rec = (Message) list.get(i);
							if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out
									.println("[SecmsgInitial] Read messages in response to post which included "
											+ message + ", " + i + " is " + rec);
							// Passes the calling transport instance, not the shared Singleton, as
							// the source of each received message.
							client.lossyMessageReceived(transport, rec);
						}
					}
				}
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		
	}
	
	@Override
	public String getUnderlyingProtocolDescription() {
		return "HTTP";
	}

	/**
	 * Held per instance, unlike the per-address Singleton, so two instances for one address hand
	 * out different large-send locks.
	 */
	Object largeSendLOCK = new Object();

	@Override
	public Object getLargeSendLock() {
		return largeSendLOCK;
	}

}
