package com.syrorio.shelp.mdupload;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import utils.ddebug.DDLog;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.progtools.OnDemandThreadPool;
import com.syrorio.nodelink.utils.ByteArrayUtils;

public class LossyClient
{
	public static int LOSSY_SINGLE_MESSAGE_X = 0x01530200;
	public static int LOSSY_SINGLE_GUARANTEED_MESSAGE_X = 0x01530201;
	public static int LOSSY_GUARANTEED_MESSAGE_PART_X = 0x01530203;
	public boolean SIMULATE_MESSAGE_LOSS = false;
	public static int GUARANTEEED_MESSAGE_RESEND = 300;
	public static int STD_TIMEOUT = 25000;
	public static int LARGE_MESSAGE_GIVE_UP_TIMEOUT = 30000;
	public static int MAINTENANCE_TIMEOUT = LARGE_MESSAGE_GIVE_UP_TIMEOUT;
	public static int RESPONSE_TIMEOUT = 180000;
	public static int LARGE_MESSAGE_MAX_SIZE = 16 * 1024 * 1024;

	SecureRandom sr;
	LossyMessageHandler handler;

	public LossyClient()
	{
		//default create a thread pool if one is not already created
		createThreadPoolForNonBlocking(50, 500);
	}

	Object rtt_LOCK = new Object();
	long rtt;
	private void rttMeasured(long time)
	{
		synchronized(rtt_LOCK) {
			if (rtt == 0)
				rtt = time;
			else {
				if (time < 1)
					time = 1;
				if (time < 10000)
					rtt = (long) (rtt * 0.75 + time * 0.25);
			}
		}
	}
	
	public void init(LossyMessageHandler handler, SecureRandom sr)
	{
		this.handler = handler;
		this.sr = sr;
	}
	
	private String printUser(Message m)
	{
		try {
			return m.getType()+" :: "+MessageUtils.bytesToMessage((byte[])m.get(0)).toPretty(PC.REFS);
		}
		catch (Exception x) {
			return m.getType()+"";
		}
	}
	
	public void appendUnique(Message m) {
		Integer id = new Integer(sr.nextInt());
		m.append(id);
	}
	
	public void popUnique(Message m) {
		m.pop();
	}

	public void appendTransient(Message m) {
		m.append(SafeClock.currentTimeMillis());
	}

	public void popTransient(Message m) {
		m.pop();
	}

	public Long createConversation()
	{
		Long transactionConversation = new Long(Math.abs(sr.nextLong()));
		return transactionConversation;
	}
	
	public Long createAckConversation()
	{
		Long transactionConversation = new Long(-Math.abs(sr.nextLong()));
		return transactionConversation;
	}

	private void aboutToWait() {
	}
	
	//Sends a message to a single recipient guaranteeing delivery
	public void sendGuaranteed(LossyTransport transport, byte[] message)
	{
		Long transactionConversation = createConversation();
		sendGuaranteed(transport, message, transactionConversation);
	}

	private void verify(byte[] dat)
	{
	}
	
	public void sendGuaranteed(LossyTransport transport, byte[] message, Long conversation)
	{
		aboutToWait();
		
		if (transport.providesGuaranteedDelivery())
		{
			sendLossy(transport, message, conversation);
			return;
		}

		//generate a conversation id for the ACK
		Long ack = createAckConversation();
		
		//generate the message to send; it includes an embedded message ack conversation id
		Message m = new Message(LOSSY_SINGLE_GUARANTEED_MESSAGE_X);
		m.append(message);
		m.append(ack);
		m.append(conversation);
		
		//set the time when we'll stop trying
		long T_quit = System.currentTimeMillis()+STD_TIMEOUT;
		
		boolean acked = false;
		//keep resending until we see an ack
		
		//add a unique id to ensure we don't re-process the same message
		appendUnique(m);
		
		try {
			long GWAIT = GUARANTEEED_MESSAGE_RESEND;
			do
			{
				//listen for the ack preemptively on the ackConversation id
				BlockWaitResponseListener ackl = new BlockWaitResponseListener(ack);
	
				if (SIMULATE_MESSAGE_LOSS && !(Math.random() < 0.65))
				{
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
						System.out.println("[LossyClient] dropping message "+m);
				}
				else
					try {
						appendTransient(m);
						try {			
							verify(message);
							transport.sendMessage(this, m);
						}
						finally {
							popTransient(m);
						}
																					
						if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0 || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
							System.out.println("[LossyClient] sent (g) message "+printUser(m)+" on "+conversation+" (A:"+ack+")");
					}
					catch (MessageTooLargeException x)
					{				
						sendLargeMessageWithID(transport, conversation, m);
						acked = true;
						break;
					}
					
				if (ackl.waitForMessage(GWAIT, true) != null)
				{
					//we got ack, return
					acked = true;
					break;
				}
					
				//no ack before timeout, go around the while loop and try transmitting again
				GWAIT = GWAIT * 2;
			}
			while (System.currentTimeMillis() < T_quit);
		}
		finally {
			//pop uniqueID
			popUnique(m);
		}
		
		//we reached our timeout, will presumably retry later, just log warning
		if (!acked)
			System.out.println("[LossyClient] Failed to send guaranteed message to "+transport);				
	}
	
	//Sends a message to a single recipient guaranteeing delivery
	//returns the response
	public byte[] transactGuaranteed(LossyTransport transport, byte[] message)
	{
		Long transactionConversation = createConversation();
		return transactGuaranteed(transport, message, transactionConversation);
	}

	public byte[] transactGuaranteed(LossyTransport transport, byte[] message, Long conversation)
	{
		return transactGuaranteed(transport, message, conversation, STD_TIMEOUT);
	}
	
	public byte[] transactGuaranteed(LossyTransport transport, byte[] message, Long conversation, long transactionTimeout)
	{
		if (transport.providesGuaranteedDelivery())
			return transactLossy(transport, message, (int)transactionTimeout, conversation);
		
		aboutToWait();
		
		//generate a conversation id for the ACK
		Long ack = createAckConversation();
		
		//generate the message to send; it includes an embedded message ack conversation id
		Message m = new Message(LOSSY_SINGLE_GUARANTEED_MESSAGE_X);
		m.append(message);
		m.append(ack);
		m.append(conversation);
		
		//listen for the response on the original conversation id
		BlockWaitResponseListener respl = new BlockWaitResponseListener(conversation);
		
		//set the time when we'll stop trying
		long T_quit = System.currentTimeMillis()+transactionTimeout;
		
		//keep resending until we see an ack
		boolean acked = false;
		
		//add a unique id to ensure we don't re-process the same message
		appendUnique(m);
		
		try {
			long GWAIT = GUARANTEEED_MESSAGE_RESEND;
			do
			{
				//listen for the ack preemptively on the ackConversation id
				BlockWaitResponseListener ackl = new BlockWaitResponseListener(ack);
	
				if (SIMULATE_MESSAGE_LOSS && !(Math.random() < 0.65))
				{
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
						System.out.println("[LossyClient] dropping message "+m);
				}
				else
					try {
						appendTransient(m);
						try {
							verify(message);				
							transport.sendMessage(this, m);
						}
						finally {
							popTransient(m);
						}
																				
						if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0 || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
							System.out.println("[LossyClient] sent (g-trans) message "+printUser(m)+" on "+conversation+" (A:"+ack+")");
					}
					catch (MessageTooLargeException x)
					{				
						sendLargeMessageWithID(transport, conversation, m);
						acked = true;
						break;
					}
					
				if (ackl.waitForMessage(GWAIT, true) != null)
				{
					//we got ack, return
					acked = true;
					break;
				}
					
				//no ack before timeout, go around the while loop and try transmitting again
				GWAIT = GWAIT * 2;
			}
			while (System.currentTimeMillis() < T_quit);
		}
		finally {
			
			popUnique(m);
		}
		
		//we reached our timeout, will presumably retry later, just log warning
		if (!acked) {
			System.out.println("[LossyClient] Failed to send guaranteed message to "+transport);
			return null;
		}
		else
			return respl.waitForMessage(transactionTimeout, false);	
	}
	
	public void sendLossy(LossyTransport transport, byte[] message)
	{
		Long transactionConversation = createConversation();
		sendLossy(transport, message, transactionConversation);
	}
	
	public void sendLossy(LossyTransport transport, byte[] message, Long conversation)
	{
		sendLossy(transport, message, conversation, false);
	}
	
	public void sendLossy(LossyTransport transport, byte[] message, Long conversation, boolean ack)
	{	
		Message m = new Message(LOSSY_SINGLE_MESSAGE_X);
		m.append(ack);
		m.append(message);
		m.append(conversation);

		//add the unique ID
		appendUnique(m);
		
		try {
			appendTransient(m);
			try {		
				if (!ack)
					verify(message);
				transport.sendMessage(this, m);
			}
			finally {
				popTransient(m);
			}
			
			if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0 || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
				if (ack)
					System.out.println("[LossyClient] sent (l-ack) message "+printUser(m)+" on "+conversation);
				else
					System.out.println("[LossyClient] sent (l) message "+printUser(m)+" on "+conversation);
		}
		catch (MessageTooLargeException x)
		{
			sendLargeMessageWithID(transport, conversation, m);
		}
		finally {
			popUnique(m);
		}
	}
	
	//returns the response (or null if timed out)
	public byte[] transactLossy(LossyTransport transport, byte[] message, int timeoutMS)
	{
		Long transactionConversation = createConversation();
		return transactLossy(transport, message, timeoutMS, transactionConversation);
	}
	
	public byte[] transactLossy(LossyTransport transport, byte[] message, int timeoutMS, Long conversation)
	{
		aboutToWait();
		
		Message m = new Message(LOSSY_SINGLE_MESSAGE_X);
		m.append(false);
		m.append(message);		
		m.append(conversation);
		
		//listen for the response on the original conversation id
		BlockWaitResponseListener respl = new BlockWaitResponseListener(conversation);
		
		//add the unique ID
		appendUnique(m);

		try {
			appendTransient(m);
			try {					
				verify(message);
				transport.sendMessage(this, m);
			}
			finally {
				popTransient(m);
			}
				
			if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0 || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
				System.out.println("[LossyClient] sent (l-trans) message "+printUser(m)+" on "+conversation);
		}
		catch (MessageTooLargeException x)
		{
			sendLargeMessageWithID(transport, conversation, m);
		}
		finally {
			popUnique(m);
		}
		
		return respl.waitForMessage(timeoutMS, false);	
	}
	
	//--------------
	Object listeners_LOCK = new Object();
	long totalCleared = 0;
	long listenersCleared = SafeClock.currentTimeMillis();
	HashMap<Long,ResponseListener> listeners = new HashMap<Long,ResponseListener>();
	Object seen_LOCK = new Object();
	Cache seen = new Cache("LossyClient", 20000);//discard duplicate messages if they go to the same recipient multiple times.
	
	static Object pool_LOCK = new Object();
	static OnDemandThreadPool procPool;
	static OnDemandThreadPool ackPool;
	static long pool_checked = 0;
	
	static Object queries_LOCK = new Object();
	static HashMap<Processor, Processor> queries = new HashMap<Processor, Processor>();
	static long checkPoolAfter = 500;
	static long lastPoolCheck = 0;
	static int dumpNo = 1;	
	static long lastCountPrint = 0;
	public static void createThreadPoolForNonBlocking(int threads, int maxBuffered)
	{
		synchronized(pool_LOCK)
		{
			if (procPool == null)
			{
				procPool = new OnDemandThreadPool("LossyClientProcessorPool", threads, maxBuffered, 5);
				if (threads < 50)
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 5, maxBuffered, 5);
				else if (threads < 100)
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 10, maxBuffered, 5);
				else
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 20, maxBuffered, 5);
			}
		}
	}
	
	public static void checkPoolForDelays()
	{
		try {
		if (!ServerManagement.isServerJVM())
			return;
		
		if (System.currentTimeMillis()-lastPoolCheck > checkPoolAfter)
		{
			int qsize = 0;
			synchronized(queries_LOCK)
			{
				qsize = queries.size();
			}
			
			int delayed = 0;
			long maxDelay = 0;
			
			if (qsize > 0)
			{
				lastPoolCheck = System.currentTimeMillis();
				Object[] all;
				synchronized(queries_LOCK)
				{
					all = queries.values().toArray();						
				}
				
				long tnow = SafeClock.currentTimeMillis();
				for (int i=0;i<all.length;i++)
				{
					
					Processor pp = (Processor)all[i];
					Thread wd = pp.th;
					
					long taken = tnow - pp.started;
					if (taken > 2000)
					{
						delayed++;
						if (taken > maxDelay)
							maxDelay = taken;
						
						if (!pp.printedDelay)
						{
							pp.printedDelay = true;
							StringBuffer sb = new StringBuffer();
							sb.append("[LC Threading] *** LC Thread Delayed: ("+wd.getName()+") alive="+wd.isAlive()+" taken="+taken+"ms"+"\n");
							StackTraceElement[] stack = wd.getStackTrace();
							for (int k=0;k<stack.length;k++)
								sb.append("\tat "+stack[k]+"\n");							
							System.out.println(sb.toString());
						}
					}
				}
				
				if (delayed > 0)
				{		
					if (System.currentTimeMillis() > lastCountPrint + 10000)
					{
						lastCountPrint = System.currentTimeMillis();
						System.out.println("[LC Threading] "+delayed+" delayed threads ("+maxDelay+"ms)");
					}
				}
 			}
 		}
	 		
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	private boolean isACK(Message m)
	{					
		if (m.getType() == LOSSY_SINGLE_MESSAGE_X)
			//message is an ack if it's a standard (non-guaranteed) message with the ack flag set
			return (Boolean)m.get(m.length()-1-4);
		else return false;
	}
	
	
	public void lossyMessageReceived(LossyTransport transport, Message m)
	{
		if (isACK(m))	
			//can't hold up other incoming messages waiting for ACK processing,
			//so give ACKs their own pool
			{ if (!ackPool.runAsync(new Processor(transport, m)))
				System.out.println("[LossyClient] ***Warning - Dropped incoming ack, pool is full");			
			}
		else
			{ if (!procPool.runAsync(new Processor(transport, m)))
				System.out.println("[LossyClient] ***Warning - Dropped incoming message, pool is full");
			
				checkPoolForDelays();
		
				if (SafeClock.currentTimeMillis() > pool_checked+1000)
				{
					//if a thread gets stuck, we clear it (ejecting it from the pool)
					pool_checked = SafeClock.currentTimeMillis();
					procPool.runAsync(new Clearer(pool_checked+7000));
				}
			}
	}
	
		class Clearer implements Runnable
		{
			long clearAt;
			public Clearer(long t) { clearAt = t; }
			public void run()
			{
				if (SafeClock.currentTimeMillis() > clearAt)
				{
					System.out.println("[LossyClient] ***Warning - pool is too old, clearing");
					procPool.clearAll();
				}
			}
		}
	
		class Processor implements Runnable
		{
			LossyTransport transport;
			Message m;
			long started;
			Thread th;
			boolean printedDelay = false;
			
			public Processor(LossyTransport transport, Message m) {
				this.transport = transport;
				this.m = m;
				this.started = SafeClock.currentTimeMillis();
			}
			
			public void run()
			{
				this.th = Thread.currentThread();
				
				try {
					synchronized(queries_LOCK)
					{
						queries.put(this, this);
					}
																			
					processMessageReceived(transport, m);
				}
				catch (Throwable x)
				{
					System.out.println("[Lossy] Bad LC Message ("+x+"): "+m);
					x.printStackTrace();
				}
				finally {
					synchronized(queries_LOCK)
					{
						queries.remove(this);													
					}
				}
			}
		}
	
	private void processMessageReceived(LossyTransport transport, Message m)
	{
		if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING)
			DDLog.log("Lossy Messaging", "Lossy Message Received");
		
		if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
			System.out.println("[LossyClient] incoming raw message "+m);		
		
		boolean isACK = isACK(m);
		
		int type = m.getType();
		Long originTime = (Long)m.pop();
		Integer messageID = (Integer)m.pop();
		Long conversation = (Long)m.pop();
		
		if (!LossyUtils.isCurrentProtocol(type))
		{
			return;
		}
	
		//if the message to follow requires acknowledgement, send the ack
		if (type == LOSSY_SINGLE_GUARANTEED_MESSAGE_X || type == LOSSY_GUARANTEED_MESSAGE_PART_X)
		{
			Long ack = (Long)m.pop();									
			
			byte[] ackData = new byte[8];	
			ByteArrayUtils.writeLong(ackData, 0, originTime);
			
			sendLossy(transport, ackData, ack, true);
		}	
		
		//dont process if message UID has been seen before
		if (!isACK)
		synchronized(seen_LOCK) {
			if (seen.getFromCache(messageID) != null)
				return;
			else {

				seen.addToCache(messageID, messageID);
			}
		}
		
		if (type == LOSSY_SINGLE_MESSAGE_X || type == LOSSY_SINGLE_GUARANTEED_MESSAGE_X)
		{
			//standard single message, could correspond to part of a message body so need to carry conversation id through

			byte[] data = (byte[])m.pop();
			
			if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0 || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
				System.out.println("[LossyClient] received incoming message "+printUser(m)+" (ID:"+messageID+") on "+conversation);

			ResponseListener listener;
			synchronized(listeners_LOCK)
			{
				listener = listeners.get(conversation);
			}
			if (listener != null)
			{
				//this is a response			
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
					System.out.println("[LossyClient] incoming message "+printUser(m)+" passed to registered listener");
				listener.received(data);
			}
			else if (isACK)
			{
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
					System.out.println("[LossyClient] incoming message "+printUser(m)+" is stray ack");
			}
			else
			{
				//this is a non-response message that has been received
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
					System.out.println("[LossyClient] incoming message "+printUser(m)+" passed to general handler");
				handler.handleAsyncMessage(data, transport, conversation);
			}
		}
		else if (type == LOSSY_GUARANTEED_MESSAGE_PART_X)
		{					
			byte[] dat = (byte[])m.get(0);
			
			int start = m.getAsInt(1);
			int len = m.getAsInt(2);
			int blocksTotal = m.getAsInt(3);
			Long largeMessageID = (Long)m.get(4);
			int blockIndex;
			
			if (m.length() >= 6)
				blockIndex = m.getAsInt(5);
			else blockIndex = start / 440;
			
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES)
				System.out.println("[LossyClient] message part ("+conversation+") "+start+" +"+dat.length);
			
			if (len <= 0 || len > LARGE_MESSAGE_MAX_SIZE || blocksTotal <= 0 || blocksTotal > len
					|| start < 0 || start > len - dat.length
					|| blockIndex < 0 || blockIndex >= blocksTotal)
			{
				System.out.println("[LossyClient] ***Warning - Dropped malformed message part ("+conversation+")");
				return;
			}
			
			LargeMessage lm;
			synchronized(large_LOCK)
			{
				lm = large.get(largeMessageID);
				if (lm == null)
				{
					lm = new LargeMessage();
					lm.data = new byte[len];
					lm.blocksOK = new int[blocksTotal];
					large.put(largeMessageID, lm);
				}
				else if (lm.data.length != len || lm.blocksOK.length != blocksTotal)
				{
					System.out.println("[LossyClient] ***Warning - Dropped inconsistent message part ("+conversation+")");
					return;
				}
				
				lm.lastUsed = System.currentTimeMillis();
				
				System.arraycopy(dat, 0, lm.data, start, dat.length);	
				
				lm.blocksOK[blockIndex] = 1;
			
				int blocksLeft = 0;
				for (int z=0;z<lm.blocksOK.length;z++)
					if (lm.blocksOK[z] == 0)
						blocksLeft++;
	
				if (blocksLeft == 0)
				{
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES)
						System.out.println("[LossyClient] large message ("+conversation+") is complete");
					large.remove(largeMessageID);
				}
				else
				{
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES)
						System.out.println("[LossyClient] large message ("+conversation+") has "+blocksLeft+" blocks left");
					lm = null;
				}
			}			
			
			if (lm != null)
			{
				Message message = MessageUtils.bytesToMessage(lm.data);
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES)
					System.out.println("[LossyClient] large message ("+conversation+") is "+message);
				processMessageReceived(transport, message);
			}
		}
		
		long Tnow = System.currentTimeMillis();
		if (Tnow > nextMaintenance)
		{
			nextMaintenance = Tnow + MAINTENANCE_TIMEOUT;
			//time to maintain these buffere
			synchronized(large_LOCK)
			{
				ArrayList<Long> prune = new ArrayList<Long>(50);
				for (Iterator<Long> it = large.keySet().iterator();it.hasNext();)
				{
					Long key = it.next();
					LargeMessage val = large.get(key);
					if (Tnow - val.lastUsed > LARGE_MESSAGE_GIVE_UP_TIMEOUT)
					{
						if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
							System.out.println("[LossyClient] pruning old large message ("+key+")");
						prune.add(key);
					}
				}
				for (int i=0;i<prune.size();i++)
				{
					Long key = prune.get(i);
					large.remove(key);
				}
			}
		}
	}
	
	class LargeMessage
	{
		long lastUsed;
		Object LOCK = new Object();
		byte[] data;
		int[] blocksOK;
	}
	
	long nextMaintenance = System.currentTimeMillis()+MAINTENANCE_TIMEOUT;
	Object large_LOCK = new Object();
	HashMap<Long,LargeMessage> large = new HashMap<Long, LargeMessage>();



	class TcmResponseListener extends ResponseListener
	{
		TransmissionControlMechanism tcm;
		int myIndex;
		public TcmResponseListener(Long conversation, TransmissionControlMechanism tcm, int index)
		{
			super(conversation);
			this.tcm = tcm;
			this.myIndex = index;
		}
		
		public void received (byte[] m)
		{
			tcm.ackReceived(myIndex);
			stopListening();
		}
	}
	
	class BlockWaitResponseListener extends ResponseListener
	{
		byte[] m;
		public BlockWaitResponseListener(Long conversation)
		{
			super(conversation);
		}
		Object LOCK = new Object();
		
		public void received(byte[] m)
		{
			this.m = m;
			synchronized(LOCK)
			{
				LOCK.notifyAll();
			}
		}
		
		public byte[] waitForMessage(long timeoutMS, boolean isACK)
		{
			try {
			synchronized(LOCK)
			{
				if (m == null)
				{
					if (timeoutMS > 0)
					{
						try {
							LOCK.wait(timeoutMS);
						}
						catch (InterruptedException x)
						{
							x.printStackTrace();
						}
					}
				}
			}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			stopListening();
		
			if (isACK)
				if (m != null && m.length == 8)
				{
					long T = SafeClock.currentTimeMillis();
					long O = ByteArrayUtils.readLong(m, 0);
					long RTT_desc = T - O;
				
					rttMeasured(RTT_desc);
				}
			
			return m;
		}		
	}
	
	abstract class ResponseListener
	{
		long created;
		Long conversation;
		
		public ResponseListener(Long conversation)
		{
			this.conversation = conversation;
			created = SafeClock.currentTimeMillis();
			synchronized(listeners_LOCK) {
				clearTimedOut();
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
					System.out.println("Listening on "+conversation);
				listeners.put(conversation, this);
			}
		}
		
		public boolean isTimedOut()
		{
			if (SafeClock.currentTimeMillis() > created + RESPONSE_TIMEOUT)
				return true;
			else return false;
		}
		
		private void clearTimedOut()
		{
			long T = SafeClock.currentTimeMillis();
			if (T > listenersCleared + 90000)
			{
				listenersCleared = T; 
				
				int cleared = 0;
				for (Object okey : listeners.keySet().toArray())
				{
					Long key = (Long) okey;
					ResponseListener rl = listeners.get(key);
					if (rl.isTimedOut())
					{
						listeners.remove(key);
						cleared++;
					}
				}
				
				totalCleared += cleared;
				if (cleared > 0)
					System.out.println("[LossyClient] Cleared response listeners cl="+cleared+"/tot="+totalCleared+"/cur="+listeners.size());
			}
		}
		
		void stopListening()
		{
			synchronized(listeners_LOCK)
			{
				listeners.remove(conversation);							
			}				
		}
				
		public abstract void received(byte[] m);
	}
	
	class BlockSend
	{
		Long ackConversation;
		Message tosend;
		ResponseListener listener;
		long expectAckBy;
		
		public BlockSend(Message part, Long ackConversation)
		{
			this.tosend = part;
			this.ackConversation = ackConversation;
		}
	}
	
	long bpersecMin = 1000;
	long bpersecInitial = 10000;
	long bpersecMax = 10000000;

	long bpersecCur = bpersecInitial;
	long lastBigSend;
	
	private void checkBpersec()
	{
		if (lastBigSend == 0)
			lastBigSend = SafeClock.currentTimeMillis();
		else
		{
			long T = SafeClock.currentTimeMillis();
			long delta = T-lastBigSend;
		
			if (delta > 1800000)
			{
				System.out.println("[LossyClient] resetting bpersec (+"+delta+")");
				bpersecCur = bpersecInitial;
			}
			lastBigSend = T;
		}
	}
	
	TransmissionControlMechanism prevTcm;
	
	private void sendLargeMessageWithID(LossyTransport transport, Long conversation, Message msg)
	{	
		System.out.println("[LossyClient] sending large message "+printUser(msg)+" on "+conversation);
		
		//as a whole message should be serialized, so should each send or chunk of large messages
		//so grab the synchronized lock - one large message at a time
		synchronized(transport.getLargeSendLock())
		{
			//the message is serialized together with a transient timestamp, which is removed again afterwards
			
			appendTransient(msg);
			byte[] data;
			try {
				data = MessageUtils.messageToBytes(msg);
			}
			finally {
				popTransient(msg);
			}
			
			int BLOCK = 430;
			int blocks = (data.length / BLOCK) + ((data.length % BLOCK == 0)? 0:1);
			
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
				System.out.println("Data len "+data.length+" blocks = "+blocks);
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE)
				DDLog.log(transport, "Sending large message " + data.length);
			
			Long uniqueMessageID = createAckConversation();
			
			ArrayList<BlockSend> all = new ArrayList<BlockSend>();
			for (int i=0;i<blocks;i++)
			{
				int start = i * BLOCK;
				int end = Math.min((i+1) * BLOCK, data.length);
				
				//get block data
				byte[] dat = new byte[end-start];
				System.arraycopy(data, start, dat, 0, dat.length);
				
				Long blockConversation = createAckConversation();
								
				//generate a conversation id for the ACK
				Long ackConversation = createAckConversation();

				//generate the message to send; it includes an embedded message ack conversation id (for the ack, as in sendGuaranteed)
				Message part = new Message(LOSSY_GUARANTEED_MESSAGE_PART_X);
				//the actual block's data
				part.append(dat);
									
				//the start of this block
				part.append(start);					
				
				//the total size of the large message
				part.append(data.length);
				
				//the number of blocks in the whole message
				part.append(blocks);
				
				//the large message's unique ID
				part.append(uniqueMessageID);
				
				//added block index
				part.append(i);

				part.append(ackConversation);

				part.append(blockConversation);
				
				if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE)
					DDLog.log(transport, "Creating BlockSend "+start+" +"+data.length);
				
				
				//add the unique ID
				appendUnique(part);

			
				BlockSend bs = new BlockSend(part, ackConversation);
				all.add(bs);
			}		 
			
			//now we have the ordered collection of blocks to be sent
			
			//message size
			long MSG_SIZE = 500;
			
			//rtt *2 because rtt may deviate.			
			double SEND_MS =  (rtt * 2);
			
			SEND_MS = Math.max(SEND_MS, 200); //give it at least 200ms, it doesn't make sense to send real small blocks in quick bursts
			SEND_MS = Math.min(SEND_MS, 3000); //at most 3s
			
			long RESEND_MS = (long)(SEND_MS*2);
										
			//how much we send before waiting
			//adjust to current rate and expected delays
			long blocksPerSec = bpersecCur/MSG_SIZE;
			int BLOCKS_PER_SET = (int)(blocksPerSec * (SEND_MS/1000));
					
			if (BLOCKS_PER_SET < 1) BLOCKS_PER_SET = 1;								
			
			long T_lastSend = System.currentTimeMillis()-(BLOCKS_PER_SET*100);
		
			TransmissionControlMechanism tcm = new TransmissionControlMechanism();
			if (prevTcm != null)
				tcm.importFrom(prevTcm);
			prevTcm = tcm;
			
			//another mechanism: pause briefly at regular intervals while sending
			int SleepFor = 65; //ms to pause
			int SleepEvery = 100; //ms between pauses
			long TNextSleep = SafeClock.currentTimeMillis() + SleepEvery;
			
			int toSend = (int)tcm.nextToSend(MSG_SIZE, 1000);
			while (toSend < all.size())
			{
				BlockSend bs = all.get(toSend);
				bs.listener = new TcmResponseListener(bs.ackConversation, tcm, toSend);
				
				try {	
					if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE)
						DDLog.log(transport,"Sending block "+toSend+" of "+all.size()+" (lrg:"+uniqueMessageID+") ("+all.size()+" remaining) ");
					
					//because we already have all individual block IDs, if it's the same user you will send the same messages.. therefore you should explicitly add a transient ID
					appendTransient(bs.tosend);
					try {
						transport.sendMessage(this, bs.tosend);
						if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE)
							DDLog.log(transport,"Sent block "+toSend+" of "+all.size()+" (lrg:"+uniqueMessageID+")");
					}
					finally {
						//take off the transient ID
						popTransient(bs.tosend);
					}
				}
				catch (MessageTooLargeException x)
				{
					x.printStackTrace();
				}
						
				if (SafeClock.currentTimeMillis() > TNextSleep)
				{
					try {
						Thread.sleep(SleepFor);
					}
					catch (Throwable t) {
						
					}
					TNextSleep = SafeClock.currentTimeMillis() + SleepEvery;
				}
					
				toSend = (int)tcm.nextToSend(MSG_SIZE, 1000);
			}			
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES)
				System.out.println("Large message sent");
		}
	}	

}
