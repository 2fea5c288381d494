/*
 * SecureMessenger encrypts application Messages with BCUtil and carries them over a LossyClient
 * and LossyTransport, tagging each one with a routing ID so the far end can find the matching
 * messenger in SecureMessengerDB. Setup runs in run(): a client calls it on its own thread after
 * getting the server's consent, and a server calls it on a setup thread pool. During setup,
 * BCUtil's handshake exchanges bytes through setupBin and setupBout, using this object's messenger
 * methods. On the server, the receiving thread and the handshake thread hand off through the
 * volatile serverProcessing flag and stop once setupFailure is set. After setup, outgoing messages
 * go through doSendSecure or transactSecure, and incoming encrypted data enters through the static
 * handleIncomingSecureMessage.
 */
package com.syrorio.shelp.mdupload;

import bcutil.BCUtil;
import bcutil.BCUtilHandshakeMessenger;
import bcutil.ReplaceableByteArrayInputStream;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.PC;
import com.syrorio.utils.zip.GZIPer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.arrays.ArrayPrinter;
import utils.string.HexData;

/**
 * SecureMessenger represents an established secure-messaging (via BCUtil) channel between
 * this instance and a remote party.
 * 
 * As a client it negotiates security synchronously (createSecureMessengerAsClient); as a
 * server the negotiation runs asynchronously on a setup thread pool
 * (createSecureMessengerAsServerAsync).
 */
public class SecureMessenger extends Thread implements BCUtilHandshakeMessenger {
	
	static int VER = 2;
	

    /**
     * Milliseconds (60 s) allowed for each handshake transaction; also the limit for the polling
     * loops in handleSecurityMessage and serverReceive.
     */
    public static final int HANDSHAKE_RESPONSE_TIMEOUT = 60000;

	
	BCUtil bcutil; 
	LossyClient lossy;
	LossyTransport transport;
	/**
	 * Quoted form of the messenger ID, used only in log lines.
	 */
	String myName;
		
	/**
	 * Both timestamps start at construction, so the first hourly save is due one hour after the
	 * object is created.
	 */
	long lastUsed = System.currentTimeMillis();
	long lastSaved = System.currentTimeMillis();
	
	public LossyTransport getUnderlyingTransport() {
		return transport;
	}

	/**
	 * Called on every send, transaction and received message; it persists the messenger at most
	 * about once an hour. For example, with lastSaved at 10:00, a send at 10:30 only updates
	 * lastUsed, while one at 11:01 saves and moves lastSaved to 11:01.
	 */
	private void updateLastUsed() {
		lastUsed = System.currentTimeMillis();
		if ( lastUsed - lastSaved > 60*60*1000 ) {
			SecureMessengerDB.saveSecureMessenger(this);
			lastSaved = System.currentTimeMillis();
		}
	}

	/** Routing ID for messages to this secure messenger */
	Long myRoutingID;
	/**
	 * Key used when clearing this messenger from SecureMessengerDB and passed to the listener with
	 * each decrypted message.
	 */
	String myMessengerID;
	
	/** Instance ID of Secmsg on server end, used for replacements **/
	long serverInstanceID;
	
	/**
	 * Sets the static COMPRESS flag, which affects every instance; compression is only attempted
	 * for payloads larger than 400 bytes.
	 */
	public static void compressAllSends( boolean onoff ) {
		COMPRESS = onoff;
	}
	
	static boolean COMPRESS = false;
	
	/**
	 * Receives each decrypted unprompted message from handleSecureMessage.
	 */
	SecureMessengerListener listener;
	/**
	 * Exception from the latest run(), or null; run() clears it at the start, and a non-null value
	 * ends the server polling loops.
	 */
	Exception setupFailure;
	
	/**
	 * Blocking security negotiation, run by the client.
	 */
	public static SecureMessenger createSecureMessengerAsClient(
			BCUtil bcutil, 
			LossyClient lossy, 
			LossyTransport transport, 
			String messengerID, 
			SecureMessengerListener listener, String returnChannelID) throws Exception {
		// The returnChannelID is kept because run() sends it in the client's renegotiation
		// request.
		SecureMessenger sm = new SecureMessenger(bcutil,lossy,transport, returnChannelID, messengerID);
		// Blocks until the handshake finishes, and throws whatever run() recorded as the failure.
		sm.setupAsClient(listener,messengerID);
		return sm;
	}
	
	/**
	 * Reports whether the setup pool selected right now would accept another negotiation.
	 */
	public static boolean canSetupNow() {
		return getSetupTP().canRun();
	}
	
	/**
	 * Returns at once; the messenger is usable only after the pooled run() finishes the handshake.
	 * It has no returnChannelID because the server side never sends a renegotiation request.
	 */
	public static SecureMessenger createSecureMessengerAsServerAsync(
			BCUtil bcutil, 
			LossyClient lossy, 
			LossyTransport transport, 
			String messengerID, 
			SecureMessengerListener listener,
			Long setupConversation) {
		SecureMessenger sm = new SecureMessenger(bcutil,lossy,transport, null,messengerID);
		
		sm.setupAsyncAsServer(setupConversation, listener,messengerID);
		return sm;
	}
	

	SecureMessenger() {
	}

	String returnChannelID;
	/**
	 * The name is wrapped in single quotes for log output.
	 */
	private SecureMessenger(BCUtil bcutil, LossyClient lossy, LossyTransport transport, String returnChannelID, String myName) {
		this.bcutil = bcutil;
		this.lossy = lossy;
		this.transport = transport;
		this.returnChannelID = returnChannelID;
		this.myName = "'"+myName+"'";
	}
	
	public boolean isReady() {
		return bcutil.canSendSecureData();
	}
	
	/**
	 * Selects the request branch in run() and the role passed to bcutil.handshake.
	 */
	boolean isHandshakeClient = false;
	
	/**
	 * Calls run() directly rather than start(), so the handshake runs on the caller's thread;
	 * run() records failures instead of throwing them, so they are rethrown here.
	 */
	private Long setupAsClient(SecureMessengerListener listener, String messengerID) throws Exception {
		this.listener = listener;
		myMessengerID = messengerID;
		isHandshakeClient = true;
		run();
		if (setupFailure != null) 
			throw setupFailure;
		return myRoutingID;
	}
	
	/**
	 * Three negotiation pools of different sizes; getSetupTP chooses one on every call.
	 */
	static OnDemandThreadPool setupTP1 = new OnDemandThreadPool("SecMsgNegotiations",1,1,10);
	static OnDemandThreadPool setupTP5 = new OnDemandThreadPool("SecMsgNegotiations",5,2,5);
	static OnDemandThreadPool setupTP50 = new OnDemandThreadPool("SecMsgNegotiations",50,10,5);
	
	/**
	 * The serialise flag takes precedence over the limit flag, and the largest pool is the
	 * default. Because the choice is made per call, getLiveCount reports only the pool currently
	 * selected.
	 */
	static OnDemandThreadPool getSetupTP() {
		if ( CentralDebugging.PX_SERIALISE_SECMSG_SETUPS )
			return setupTP1;
		if ( CentralDebugging.PX_LIMIT_SECMSG_SETUPS )
			return setupTP5;
		return setupTP50;
	}
	
	
	/**
	 * The routing ID is the conversation the client opened. The messenger is registered under it
	 * before the task is queued, so negotiation messages arriving from
	 * handleIncomingSecurityNegotiation can find it. If runAsync refuses the task, run() is not
	 * executed, only traced, and the routing ID is still returned.
	 */
	private Long setupAsyncAsServer(Long conversation, SecureMessengerListener listener, String messengerID) {
		this.listener = listener;
		this.myRoutingID = conversation;
		this.myMessengerID = messengerID;
		if ( CentralDebugging.RENEGOTIATION_TRACING )
			System.out.println("[Server SecMsg Reneg] Server adding new SecMsg "+myMessengerID+" to DB");
		SecureMessengerDB.secureMessengerCreated(myRoutingID, this);
		if ( CentralDebugging.RENEGOTIATION_TRACING )
			System.out.println("[Server SecMsg Reneg] Server starting negotiations for new SecMsg "+myMessengerID);
		if ( !getSetupTP().runAsync( this ) ) {
			if ( CentralDebugging.RENEGOTIATION_TRACING ) {
				System.out.println("[Server SecMsg Reneg] SecMsg negotation was unable to start (too many setups)");
			}
		}
		System.out.println("[SecMsg "+myName+"] Renegotiation started, "+getSetupTP().getLiveCount()+" running");
		return myRoutingID;
	}
	
	/**
	 * Lock for creating the shared send pool, which serves server-JVM sends for every messenger.
	 */
	static Object pool_LOCK = new Object();
	static OnDemandThreadPool pool;
	
	
	
	/**
	 * Queued task that sends one message; a null conv makes doSendSecure use sendGuaranteed
	 * without a conversation.
	 */
	static class MessageSend implements Runnable {
		SecureMessenger secmsg;
		Message m;
		Long conv;
		
		public MessageSend(SecureMessenger s, Message m) {
			this.secmsg = s;
			this.m = m;
		}
		
		public MessageSend(SecureMessenger s, Message m, Long conv) {
			this.secmsg = s;
			this.m = m;
			this.conv = conv;
		}
		
		public void run() {
			if ( conv != null ) {
				secmsg.doSendSecure(m, conv);
			} else {
				secmsg.doSendSecure(m, null);
			}
		}
	}
	
	/**
	 * Only the first call creates the pool; later calls with other sizes have no effect. A server
	 * JVM must call this before any secureSend, because the send methods use the pool directly.
	 */
	public static void createThreadPoolForNonBlocking( int threads, int maxBuffered ) {
		synchronized( pool_LOCK ) {
			if ( pool == null ) {
				pool = new OnDemandThreadPool( "SecureMessagingSendNBPool", threads, maxBuffered, 5 );
			}
		}
	}
	
	
	/**
	 * Prints only when the flag is set; every 20th dropped message across all instances also
	 * prints a stack trace, counted under print_LOCK.
	 */
	private void droppedMessage(Message message) {
		if ( CentralDebugging.SECMSG_SHOW_ALL_DROPPED ) {
			System.out.println("[SecMsg] Had to drop message "+message);
			synchronized( print_LOCK ) {
				droppedRunning++;
				if ( droppedRunning >= 20 ) {
					new Exception("Dropped Message Trace for "+message).printStackTrace();
					droppedRunning=0;
				}
			}
		}
	}
	
	/**
	 * In a server JVM, the message is queued on the shared pool and the method returns at once; if
	 * the pool refuses it, the message is discarded with a warning. Otherwise it is wrapped and
	 * sent on the caller's thread.
	 */
	public void secureSendNoBlock( Message message ) {
		if ( ServerManagement.isServerJVM() ) {
			if ( !pool.runAsync( new MessageSend(this, message) ) ) {
				printPoolFullWarning();
				droppedMessage(message);
			}
		} else {
			doSendSecure(message, null);
		}
	}
	
	/**
	 * If in a server-jvm, will drop/reject message if too high.
	 * @param message
	 */
	public void secureSend( Message message ) {
		// Follows the same path as secureSendNoBlock.
		if ( ServerManagement.isServerJVM() ) {
			if ( !pool.runAsync( new MessageSend(this, message) ) ) {
				printPoolFullWarning();
				droppedMessage(message);
			}
		} else {
			doSendSecure(message, null);
		}
	}
	
	/**
	 * Builds the record only when the flag is set; it logs an identifying hash of the encrypted
	 * bytes rather than their content.
	 */
	private static void ddlogMsg(SecureMessenger secmsg, String type, Message sendMsg, byte[] sendDat, LossyTransport transport, Long conversation) {
		if ( CentralDebugging.DDEBUG_PROXYSERVER_SECMSG ) {
			StringBuffer sb = new StringBuffer();
			sb.append(  type+" secure message:" ).append('\n');
			sb.append( "\tMessage: " +sendMsg ).append('\n');
			sb.append( "\tEncrypt: " +ArrayPrinter.createIdentifyingHash(sendDat) ).append('\n');
			sb.append( "\tTranspt: " +transport ).append('\n');	
			sb.append( "\tSecMsg:  " +secmsg ).append('\n');
			sb.append( "\tConv:    " +conversation ).append('\n');
			DDLog.log(  secmsg, sb.toString());
		}
	}
	
	/**
	 * If in a server-jvm, will drop/reject message if too high.
	 * @param message
	 * @param conv
	 */
	public void secureSendNoBlock( Message message, Long conv ) {
		// Same as the single-argument form, except the send goes out on the given conversation.
		if ( ServerManagement.isServerJVM() ) {
			if ( !pool.runAsync( new MessageSend(this, message, conv) ) ) {
				printPoolFullWarning();
				droppedMessage(message);
			}
		} else {
			doSendSecure(message, conv);
		}
	}
	
	/**
	 * If in a server-jvm, will drop/reject message if too high.
	 * @param message
	 * @param conv
	 */
	public void secureSend( Message message, Long conv ) {
		// Same path as secureSendNoBlock with a conversation.
		if ( ServerManagement.isServerJVM() ) {
			if ( !pool.runAsync( new MessageSend(this, message, conv) ) ) {
				printPoolFullWarning();
				droppedMessage(message);
			}
		} else {
			doSendSecure(message, conv);
		}
	}
	
	
	
	/**
	 * Guards the static counters below, which are shared by every instance.
	 */
	static Object print_LOCK = new Object();
	static long lastFullPrintout = 0;
	static long dropped = 0;
	static int printRequired = 0;
	static int droppedRunning = 0;
	/**
	 * Rate-limits the pool-full line to one per 5 s. For example, with drops at 0 s, 1 s, 2 s and
	 * 6 s (and the last print over 5 s ago), 0 s prints x1; 1 s and 2 s only count up to 2; 6 s
	 * counts to 3, prints x3 and resets. Each print also sets printRequired to 200, enabling
	 * detailed logging of the next sends.
	 */
	private static void printPoolFullWarning() {
		synchronized( print_LOCK ) {
			long T = System.currentTimeMillis();
			if ( T > lastFullPrintout + 5*1000 ) {
				dropped++;
				System.out.println("[SecMsg] Dropped x"+dropped+" outgoing messages ("+pool.getStats()+")");
				lastFullPrintout = T;
				dropped = 0;
				printRequired = 200;
			} else {
				dropped++;
			}
		}
	}
	
	
	/**
	 * Serialises the message, optionally compresses it, wraps it with BCUtil, then sends an
	 * envelope holding the wrapped bytes and the routing ID. If compression or wrapping fails, the
	 * stack trace is printed and the message is not sent; the caller is not told.
	 */
	private void doSendSecure(Message message, Long conv) {
		
		updateLastUsed();
		
		byte[] data = MessageUtils.messageToBytes(message);
		// Counts down the 200 sends enabled by printPoolFullWarning; the stack trace is printed
		// when the counter reaches a multiple of ten, such as 190 or 180.
		if ( printRequired > 0 ) {
			if ( CentralDebugging.SECMSG_SHOW_OVERLOAD ) {
				synchronized( print_LOCK ) {
					printRequired--;
					if ( data.length > 400 ) {
						System.out.println("[SecMsg] Load info, asked to send LARGE ("+data.length+") "+message);
					} else {
						System.out.println("[SecMsg] Load info, asked to send ("+data.length+") "+message);
					}
					if ( printRequired % 10 == 0 ) {
						new Exception("Message Trace for ("+data.length+") "+message).printStackTrace();
					}
				}
			}
		}
		// plain secure message type; switched to the compressed type below if compression helps
		int msgType = 274596432;		
		if ( COMPRESS ) {
			// Compression is kept only if it shrinks the data. A 1000-byte message that gzips to
			// 300 bytes goes out as the compressed type; a 410-byte one that gzips to 430 bytes
			// stays plain.
			if ( data.length > 400 ) {
				try { 
					byte[] tmp = new com.syrorio.utils.zip.GZIPer().compress(data);
					if ( tmp.length < data.length ) {
						data = tmp;
						msgType = 274596444;
					}
				} catch ( java.io.IOException x ) {
					x.printStackTrace();
					return;
				}
			}
		}
		
	
		try {
			// Encryption uses the keys set up by the handshake.
			data = bcutil.wrap(data);
		} catch (IOException x) {
			x.printStackTrace();
			return;
		}
		
		// Element 0 holds the wrapped bytes and element 1 the routing ID; the receiver reads the
		// data at index 0 and takes the routing ID with peek.
		Message m = new Message( msgType );
		m.append(data);
		m.append(myRoutingID);
		
		// The two branches differ only in the sendGuaranteed overload used.
		if ( conv == null ) {
			byte[] tosend = MessageUtils.messageToBytes(m);
			ddlogMsg(this, "Sending", message, tosend,transport,conv);
			lossy.sendGuaranteed(transport, tosend );
		} else {
			byte[] tosend = MessageUtils.messageToBytes(m);
			ddlogMsg(this, "Sending", message, tosend,transport,conv);
			lossy.sendGuaranteed(transport, tosend, conv );
		}
	}
	
	public Message transactSecure( Message message ) throws IOException, SecMsgDecryptionError {
		return transactSecure( message, null );
	}
	
	/**
	 * Builds the same envelope as doSendSecure but waits for a reply. It returns null when there
	 * is no reply, when compression or wrapping fails, or when the unwrapped reply cannot be
	 * parsed. It throws SecMsgDecryptionError when the remote end signals a decryption failure or
	 * the reply cannot be unwrapped.
	 */
	public Message transactSecure( Message message, Long conv ) throws IOException, SecMsgDecryptionError {
		
		updateLastUsed();
	
		// plain secure message type; switched to the compressed type below if compression helps
		Message m = new Message( 274596432 );
		byte[] data = MessageUtils.messageToBytes(message);
		if ( COMPRESS ) {
			if ( data.length > 400 ) {
				try { 
					byte[] tmp = new com.syrorio.utils.zip.GZIPer().compress(data);
					if ( tmp.length < data.length ) {
						data = tmp;
						m.setType( 274596444 );
					}
				} catch ( java.io.IOException x ) {
					x.printStackTrace();
					return null;
				}
			}
		}
		
		try {
			data = bcutil.wrap(data);
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
		m.append(data);
		m.append(myRoutingID);
		byte[] ret;
		
		if ( CentralDebugging.LOSSY_PRINT_USER_MESSAGES || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES )
			System.out.println("[SecureMessenger] sending (g-trans) message "+message.toPretty(PC.REFS));
		
		if ( conv == null ) {
			byte[] tosend = MessageUtils.messageToBytes(m);
			ddlogMsg(this, "Transacting", message, tosend,transport,conv);
			ret = lossy.transactGuaranteed(transport, tosend );
		} else {
			byte[] tosend = MessageUtils.messageToBytes(m);
			ddlogMsg(this, "Transacting", message, tosend,transport,conv);
			ret = lossy.transactGuaranteed(transport, tosend, conv );
		}
			
		if ( ret == null ) {
			if ( CentralDebugging.DDEBUG_PROXYSERVER_MONITORING ) 
				DDLog.log( this, "No response to message "+message );
			return null;
		}
			
			// The reply uses the same envelope: wrapped bytes at index 0, and a type that says
			// whether to decompress.
			m = MessageUtils.bytesToMessage(ret); 
			// remote end reports it could not decrypt
			if ( m.getType() == 274596505 ) {
				throw new SecMsgDecryptionError();
			}

			
			data = (byte[])m.get(0);
			ByteArrayInputStream bin = new ByteArrayInputStream(data); 
			DataInputStream din = new DataInputStream(bin);
			try { 
				data = bcutil.unwrap(din);
			} catch ( Throwable x ) {
				throw new SecMsgDecryptionError();
			}

			// Decompression follows decryption, reversing the sender's order of compress then
			// wrap.
			if ( m.getType() == 274596444 ) {
				data = new GZIPer().decompress(data);
			}
			
			try {
				Message recv = MessageUtils.bytesToMessage(data);
				if ( recv == null ) {
					throw new java.io.IOException( "No message found after unwrapping" );
				}
				return recv;
			} catch ( IOException x ) {
				x.printStackTrace();
				return null;
			}
	}
	
	
	/**
	 * Reverses doSendSecure and hands the result to the listener with respondConv, so the listener
	 * can answer in the same conversation. An envelope that decrypts to nothing raises
	 * IOException.
	 */
	private void handleSecureMessage( Message m, Long respondConv ) throws IOException, SecMsgDecryptionError {
		updateLastUsed();
		
		byte[] data;
		
		data = (byte[])m.get(0);
		ByteArrayInputStream bin = new ByteArrayInputStream(data); 
		DataInputStream din = new DataInputStream(bin);
		try { 
			data = bcutil.unwrap(din);
		} catch ( Throwable t ) {
			throw new SecMsgDecryptionError();
		}
	
		if ( m.getType() == 274596444 ) {
			data = new GZIPer().decompress(data);
		}
		
			Message recv = MessageUtils.bytesToMessage(data);
			if ( recv == null ) {
				throw new java.io.IOException( "No message found after unwrapping" );
			}
			ddlogMsg(this, "Unwrapped", recv, data,transport,respondConv);

			if ( CentralDebugging.LOSSY_PRINT_USER_MESSAGES || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES )
				System.out.println("[SecureMessenger] received (unprompted) message "+recv.toPretty(PC.REFS));
			listener.incomingSecureMessage(this, myMessengerID, recv, respondConv );	
	}
	
	
	
	
	/**
	 * Public static to allow for receptions of encrypted messages.
	 * 
	 * Passes the decrypted message to the listener of the relevant SecureMessenger
	 * if it is found.
	 * 
	 * Also updates the 'lastused' field of the secmsg.
	 * 
	 * @param data
	 * @param respond
	 * @param respondConversation
	 * @throws IOException
	 * @throws SecMsgDecryptionError
	 */
	public static void handleIncomingSecureMessage(byte[] data, LossyTransport respond, Long respondConversation, boolean updateSecMsgOutgoingTransport) throws IOException, SecMsgDecryptionError { 
		// The routing ID the sender appended after the wrapped bytes is read with peek and used to
		// look up the messenger.
		Message m = MessageUtils.bytesToMessage(data);
		Long routingID = (Long)m.peek();
		SecureMessenger sm = SecureMessengerDB.fetchSecureMessengerForRoutingID(routingID);
		
		ddlogMsg(sm, "Incoming", m, data,respond,respondConversation);
		
		// An unknown routing ID is also reported as SecMsgDecryptionError, so callers handle it
		// the same way as a key failure.
		if ( sm != null ) {
			if ( CentralDebugging.SECMSG_HANDLING )
				System.out.println( "Passing on secure message "+m );
			try {
				// When requested, later sends from this messenger go back over the transport this
				// message arrived on.
				if ( updateSecMsgOutgoingTransport )
					sm.transport = respond;
				sm.handleSecureMessage(m, respondConversation);
			} catch ( SecMsgDecryptionError x ) {
				System.out.println("[SecMsg] Secure messenger could not decrypt message, will clear for renegotiation");
				SecureMessengerDB.clearSecureMessenger( sm.myMessengerID, "secmsg was unable to decrypt an incoming message "+x );
				throw x;
			} catch ( Exception x ) {
				
				if ( CentralDebugging.DDEBUG_PROXYSERVER_SECMSG ) {
					DDLog.log(routingID, "@"+routingID+" : FAILED to interpret secure message from "+respondConversation+" with "+sm );
				}
				
				// Other failures are wrapped in an IOException that keeps the original as its
				// cause.
				IOException xx = new IOException( "SecureMessenger "+sm+" was unable to interpret message" );
				xx.initCause(x);
				throw xx;
			}
		} else {
			if ( CentralDebugging.DDEBUG_PROXYSERVER_SECMSG ) {
				DDLog.log(routingID, "SecMsg not found for routing ID "+routingID);
			}
			throw new SecMsgDecryptionError( "SecureMessenger id "+routingID+" not found" );
		}
	}

	/**
	 * Public static to allow receiving security renegotiation messages.
	 * 
	 * These are then passed to #handleSecurityMessage for the relevant secmsg object.
	 * 
	 * @param data
	 * @param respond
	 * @param respondConversation
	 */
	public static void handleIncomingSecurityNegotiation(byte[] data, LossyTransport respond, Long respondConversation, boolean updateSecMsgOutgoingTransport) {
		if ( CentralDebugging.LOSSY_SECURITY )
			System.out.println("[SecureMsg] Incoming security message for "+respondConversation);
		// The conversation ID serves as the routing ID, matching the registration made in
		// setupAsyncAsServer. Failures are only printed, and nothing is returned to the sender.
		SecureMessenger sm = SecureMessengerDB.fetchSecureMessengerForRoutingID(respondConversation);
		if ( sm != null ) {
			if ( CentralDebugging.LOSSY_SECURITY )
				System.out.println("[SecureMsg] Passing on to relevant SecureMessenger");
			try {
				if ( updateSecMsgOutgoingTransport )
					sm.transport = respond;
				sm.handleSecurityMessage(data, respond, respondConversation);
			} catch ( IOException x ) {
				x.printStackTrace();
			}
		} else {
			if ( CentralDebugging.LOSSY_SECURITY ) 
				System.out.println("[SecureMsg] SecureMessenger not found for "+respondConversation);
		}
	}
	
	
	
	/**
	 * setupBin holds the latest handshake bytes received, for BCUtil to read; setupBout collects
	 * the bytes BCUtil writes. Both are passed to bcutil.handshake and shared with the messenger
	 * callbacks.
	 */
	ReplaceableByteArrayInputStream setupBin = new ReplaceableByteArrayInputStream( new byte[0] ); 
	ByteArrayOutputStream setupBout = new ByteArrayOutputStream();

	/**
	 * Both roles run the BCUtil handshake here; the client first asks the server's permission over
	 * a new conversation. Exceptions are stored in setupFailure rather than thrown.
	 */
	public void run() {
		setupFailure = null;
		try {long T_all = System.currentTimeMillis();
			System.out.println("[SecureMsg "+myName+"] Renegotiating "+myName+" secure messaging");
			
			// Reset so that only a server instance ID from this run's reply can trigger
			// replaceBCUtilForRemoteInstance.
			serverInstanceID=0;
			
			if ( isHandshakeClient ) {
				// The new conversation becomes the routing ID, and it is registered before the
				// request so replies routed to it find this messenger.
				myRoutingID = lossy.createConversation();
				System.out.println("[SecureMsg "+myName+"] Client "+returnChannelID+" asking to renegotiate security with "+myMessengerID+" for "+myRoutingID);
				// renegotiation request
				Message m = new Message( 274596353 );
				m.append( returnChannelID );
				SecureMessengerDB.secureMessengerCreated(myRoutingID, this);
				if ( CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out.println("[SecmsgInitial] Secmsg sending renegotiate X additional message");
				// A null result means no reply arrived within the timeout; it is raised as
				// ServerNotRespondingException, which gets its own log line below.
				byte[] tmp = lossy.transactLossy( transport, MessageUtils.messageToBytes(m), HANDSHAKE_RESPONSE_TIMEOUT , myRoutingID );
				if ( tmp == null ) {
					throw new ServerNotRespondingException();
				}
				m = MessageUtils.bytesToMessage(tmp);
				if ( CentralDebugging.LOSSY_SECURITY ) System.out.println("[SecureMsg "+myName+"] Received response "+m);
				// 274596445: server busy, 274596354: server ready to negotiate
				if ( m.getType() == 274596445 ) {
					System.out.println("[SecureMsg "+myName+"] Server says TOO BUSY right now, we will wait");
					throw new IOException( "Unable to renegotiate security (Server TOO BUSY right now): "+m );
				} else if ( m.getType() != 274596354 ) {
					System.out.println("[SecureMsg "+myName+"] Server refused to renegotiate security "+m);
					throw new IOException( "Unable to renegotiate security: "+m );
				}
				
				// Element 0 of the server's acceptance carries the server-side instance ID.
				serverInstanceID = m.getAsLong(0);
				
				System.out.println("[SecureMsg "+myName+"] Server says OK to renegotiate security (serv inst "+serverInstanceID+"), starting handshake");
			}
			
			System.out.println("[SecureMsg "+myName+"] Starting BCUtil handshake now");
			// Blocks for the whole exchange; the boolean selects the client or server role.
			bcutil.handshake( setupBin, setupBout, isHandshakeClient, this );
			System.out.println("[SecureMsg "+myName+"] BCUtil handshake completed successfully, messenger ready");
				
			T_all = System.currentTimeMillis() - T_all;
			// now update secure messaging table in server
			System.out.println("[SecureMsg "+myName+"] Secure messaging for "+myName+" (inst "+serverInstanceID+") ready ("+T_all+"ms), saving...");
			System.out.println("[SecMsg "+myName+"] Renegotiation complete, "+getSetupTP().getLiveCount()+" running" );
			
			SecureMessengerDB.saveSecureMessenger(this);
			
			// The instance ID is non-zero only on the client path after the server agreed.
			if ( serverInstanceID != 0) 
				SecureMessengerDB.replaceBCUtilForRemoteInstance(serverInstanceID, this);
			
		} catch ( Exception x ) {
			// setupAsClient rethrows this; on the server it ends the polling loops in
			// handleSecurityMessage and serverReceive.
			setupFailure = x;
			System.out.println("[SecMsg "+myName+"] Renegotiation failed, "+(getSetupTP().getLiveCount()-1)+" running" );
			if ( bcutil.didClientFailDuringPubkeyCheck() ) {
				System.out.println("[SecureMsg] BCUtil handshake to "+myMessengerID+" failed during pubkey check");
			}
			if ( x instanceof ServerNotRespondingException ) {
				System.out.println("[SecureMsg] server not responding to request - server may be too old?");
			} else {
				if ( isHandshakeClient ) {
					x.printStackTrace();
				} else {
					System.out.println("[SecureMsg] BCUtil handshake failed "+x);
					x.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends what BCUtil wrote as a handshake payload on the routing conversation and loads element
	 * 0 of the reply into setupBin. setupBout is reset first so the next round starts empty. A
	 * missing, unparsable or empty reply raises IOException.
	 */
	public void clientSendAndReceive() throws IOException {
		byte[] tosend = setupBout.toByteArray();
			setupBout.reset();
			// BCUtil handshake payload
			Message m = new Message( 274596355 );
			m.append( tosend );
			byte[] raw = lossy.transactGuaranteed( transport, MessageUtils.messageToBytes(m), myRoutingID, HANDSHAKE_RESPONSE_TIMEOUT );
			if ( raw == null ) {
				throw new IOException( "[SecureMessenger] failed to handshake - server did not respond" );
			}
			m = MessageUtils.bytesToMessage(raw);
			if ( m == null ) {
				throw new IOException( "[SecureMessenger] failed to handshake - server did not respond with valid message ("+raw.length+")" );
			}
			if ( m.length() == 0 ) {
				throw new IOException( "[SecureMessenger] failed to handshake - unexpected message "+m );
			}
			
			byte[] toresp = (byte[])m.get(0);
			setupBin.reset(toresp);
	}
	
	/**
	 * Runs on the thread that received the client's handshake bytes. It loads them into setupBin,
	 * sets serverProcessing for the handshake thread, and polls every 10 ms until serverRespond
	 * clears the flag; it then returns setupBout's content on respondConversation. After 60 s, or
	 * once setupFailure is set, it throws IOException.
	 */
	public void handleSecurityMessage( byte[] data, LossyTransport respond, Long respondConversation ) throws IOException {
		Message m = MessageUtils.bytesToMessage(data);
		// The client sends the payload as the message's only element.
		byte[] payload = (byte[])m.pop();
		setupBin.reset(payload);
		
		if ( CentralDebugging.LOSSY_SECURITY ) 
			System.out.println("[SecureMsg] BCUtil renegotiation message came in to server, marking for processing by BCUtil now...");
		
		serverProcessing = true;
		long t_Quit = System.currentTimeMillis()+HANDSHAKE_RESPONSE_TIMEOUT;
		// wait for the handshake thread to produce a response (see serverRespond)
		do {
			if (!serverProcessing) {
				if ( CentralDebugging.LOSSY_SECURITY ) 
					System.out.println("[SecureMsg] Response ready, sending now...");
				byte[] tosend = setupBout.toByteArray();
				setupBout.reset();
				// BCUtil handshake payload
				m = new Message( 274596355 );
				m.append( tosend );
				lossy.sendGuaranteed(transport, MessageUtils.messageToBytes(m), respondConversation );
				return;
			}
			try { 
				Thread.sleep( 10 );
			} catch ( Exception x ) {
			}
			if ( System.currentTimeMillis() > t_Quit ) {
				throw new IOException( "[SecureMessenger] failed to handshake - internal processor did not respond" );
			}
		} while( setupFailure == null );
		IOException xx = new IOException( "[SecureMessenger] failed to handshake - "+setupFailure );
		xx.initCause(setupFailure);
		throw xx;
	}
	

	/**
	 * Written and read by different threads, hence volatile: true means input is waiting for
	 * BCUtil, and false means a response can be sent.
	 */
	volatile boolean serverProcessing = false;
	/**
	 * Runs on the handshake thread and polls every 20 ms until handleSecurityMessage delivers
	 * input, failing after 60 s or once setupFailure is set.
	 */
	public void serverReceive() throws IOException {
		if ( CentralDebugging.LOSSY_SECURITY ) System.out.println("[SecureMsg] Waiting for incoming server message...");
		long t_Quit = System.currentTimeMillis()+HANDSHAKE_RESPONSE_TIMEOUT;
		do {
			
			if (serverProcessing) {
				if ( CentralDebugging.LOSSY_SECURITY ) System.out.println("[SecureMsg] Got server message, processing now");
				return;
			}
			try { 
				Thread.sleep( 20 );
			} catch ( Exception x ) {
			}
			if ( System.currentTimeMillis() > t_Quit ) {
				throw new IOException( "[SecureMessenger] failed to handshake - client did not respond" );
			}
		} while( setupFailure == null );
		IOException xx = new IOException( "[SecureMessenger] failed to handshake - "+setupFailure );
		xx.initCause(setupFailure);
		throw xx;
	}
	

	/**
	 * Clearing the flag lets handleSecurityMessage send whatever setupBout holds at that moment.
	 */
	public void serverRespond() {
		serverProcessing = false;
	}
	
	/**
	 * Includes hex forms of the two identifying hashes from bcutil, labelled E and D.
	 */
	public String toString() {
		byte[][] id = bcutil.getIdentifyingHash();
		
		return "SecMsg("+myName+"/ID:"+myMessengerID+"/^"+myRoutingID+") (E:"+HexData.byteArrayToHexString(id[0])+
				" / D:"+HexData.byteArrayToHexString(id[1])+")";
	}
	
	/**
	 * TEST METHOD
	 */
	public static void main( String[] args ) {
		System.out.println("TEST");
	}

	public void removedFromCache(Object key, Object value) {
		
	}
	
	
}
