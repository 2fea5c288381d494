package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.utils.Debugger;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager,
	UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider,
	AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener {

	private SessionHistoryRepository historyRepository;
	NoSyncMap fwdRules = new NoSyncMap(ProxyServer.FRULE_LIMIT);

	Object live_LOCK = new Object();
	HashMap<String, ShConcurrencyPiper> sh_live_map = new HashMap<String, ShConcurrencyPiper>();
	LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
	HashMap<String, SgConcurrencyPiper> sg_live_map = new HashMap<String, SgConcurrencyPiper>();
	LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();
	Object conc_LOCK = new Object();

	interface ConcurrencyPiper{
		// basic behaviours for demo sessions

		void killConnections();

		boolean claimOneSession();

		void releaseOneSession();

		boolean setClaimedSessionCount(int N);

		boolean associateFwdID(String targetUID, ForwardCheck linkedFwd);

		boolean linkFwdID(String targetUID, ForwardCheck linkedFwd);

		boolean linkUdpFwdID(String targetUID, int FWD);
	}

    /**
     * Decides whether one more SG session may start. The check runs under conc_LOCK, so a caller
     * that increments under the same lock cannot be overtaken between test and increment. failNote
     * is optional; when given, index 0 receives the reason, or "" on success.
     */
    public boolean testIncrementSgConcurrency(TechUser techUser, TechGroup loggedInContext, String[] failNote) {

        String note;
        boolean connectAllowed;
        synchronized (conc_LOCK) {

            // conc is the count as it would be after admitting this session. With a limit of 5 and
            // 5 already connected, conc becomes 6 and the request is refused.
            int conc = getTotalConcurrency();

            conc++;

            // Once the expiry date has passed, the license is marked invalid. Because the flag is
            // written, every later call also fails, even without reaching this branch again.
            if (System.currentTimeMillis() > LicenseConfig.get().getSgExpiryDate()){
                //expired
                LicenseConfig.get().setSgLicenseValid(false);

                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  THIS SIMPLEGATEWAY LICENSE HAS EXPIRED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

            }

            if (!LicenseConfig.get().isSgLicenseValid()){
                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  NO VALID LICENSE INSTALLED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

                note = "No valid license installed";
                connectAllowed = false;
            }
            else if (conc > LicenseConfig.get().getMaxSGSessions()) {

                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  WARNING! YOU HAVE EXCEEDED YOUR LICENSE  \n");
                sb.append("  - YOUR LICENSE: " + LicenseConfig.get().getMaxSGSessions() + " SESSIONS  \n");
                sb.append("  - CONNECTED SESSIONS: " + conc + " SESSIONS  \n");
                sb.append("  PLEASE UPGRADE YOUR LICENSE\n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

                note = "Your license allows only " + LicenseConfig.get().getMaxSGSessions() + " connected sessions, please upgrade your license";
                connectAllowed = false;
            }
            else {
                note = "";
                connectAllowed = true;
            }

            /*
				if we are going to allow the connection, run the per-group concurrency checks
			 */
            if (connectAllowed) {

                if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                    System.out.println(new StringBuilder("[GroupConcurrencyLimit] Connection allowed, checking group limits (group=").append(loggedInContext).append(")").toString());
                }

                // A null group context skips the group and per-tech limits entirely. Only the
                // licence limits apply then.
                if (loggedInContext != null) {
                    GroupConcurrency gconc = getGroupConcurrency(loggedInContext);
                    // These are current counts, not counts plus one, so they are compared with >=
                    // below. A group limit of 3 refuses the fourth session when 3 are already
                    // counted.
                    int group_max = gconc.getGroupSgConcurrency();
                    int user_max = gconc.getUserSgConcurrency(techUser);

                    if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                        System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group overall concurrency at present = ").append(group_max).toString());
                        System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group per-tech concurrency at present = ").append(user_max).toString());
                    }

                    // A negative limit means the group has no cap of that kind.
                    if (loggedInContext.getMaxSgGroupConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                            System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group concurrency limit = ").append(loggedInContext.getMaxSgGroupConcurrency()).toString());
                        }

                        if (group_max >= loggedInContext.getMaxSgGroupConcurrency()) {
                            note = "Your group connection limit has prevented this connection";
                            connectAllowed = false;
                        }
                    }

                    if (loggedInContext.getMaxSgUserConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                            System.out.println(new StringBuilder("[GroupConcurrencyLimit] Per-tech concurrency limit = ").append(loggedInContext.getMaxSgUserConcurrency()).toString());
                        }

                        // When both limits are hit, this later note overwrites the group note, so
                        // the caller sees the per-tech reason.
                        if (user_max >= loggedInContext.getMaxSgUserConcurrency()) {
                            note = "Your user connection limit has prevented this connection";
                            connectAllowed = false;
                        }
                    }

                }
            }
        }
        if (failNote != null) {
            failNote[0] = note;
        }
        return connectAllowed;
    }




	/**
	 * Looks only in sh_live_map, so only SH pipers can be adjusted through this method. It returns
	 * false when nothing is registered under the key.
	 */
	public boolean sessionSetClaimedSessionCount(String sessionID, int total) {
		   Object o = sh_live_map.get(sessionID);
		   if (o instanceof ConcurrencyPiper) {

			   if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				   System.out.println(new StringBuilder("[DemoSessions] Got concurrency piper for ").append(sessionID).toString());
			   }

			   ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			   return pipe.setClaimedSessionCount(total);

		   }else{

			   if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				   System.out.println(new StringBuilder("[DemoSessions] No concurrency piper for ").append(sessionID).append(" (unable to alter sessions)").toString());
			   }

		   }
		   return false;
	}

	/**
	 * Claims one extra session on the SH piper registered under the key. It returns false when
	 * there is no piper or the limits refuse the claim.
	 */
	public boolean sessionClaimOneSession(String sessionID) {
		Object o = sh_live_map.get(sessionID);
		if (o instanceof ConcurrencyPiper) {

			if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				System.out.println(new StringBuilder("[DemoSessions] Got concurrency piper for ").append(sessionID).toString());
			}

			ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			return pipe.claimOneSession();
		}else{
			if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				System.out.println(new StringBuilder("[DemoSessions] No concurrency piper for ").append(sessionID).append(" (unable to claim session)").toString());
			}
		}
		return false;
	}
	/**
	 * Silently does nothing when no SH piper is registered under the key.
	 */
	public void sessionReleaseOneSession(String sessionID) {
		   Object o = sh_live_map.get(sessionID);
		   if (o instanceof ConcurrencyPiper) {
			   ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			   pipe.releaseOneSession();
		   }
	}




    /**
     * Copies one SH session's stream from in to out on its own thread. At teardown it returns
     * every concurrency unit it holds, stops its links, cancels forwards and records history.
     */
    class ShConcurrencyPiper extends Thread implements ConcurrencyPiper {

		InputStream in;
		OutputStream out;
		NodeLink[] tokill;
		SupportSession session;
		long t, queuedfor;
		NodeLink outSock;
		TechUser techUser;
		TechGroup loggedInContext;
		ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
		ForwardCheck assocFwd;
		/**
		 * A session has at most one associated forward (assocFwd), which keeps the session counted
		 * until it finishes. Linked forwards are only terminated at teardown.
		 */
		ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>(); //these are non-concurrent forward rules
		ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

		ArrayList<SessionConcurrencyListener> sessionConcs = new ArrayList<SessionConcurrencyListener>();

		public void addSessionConcurrencyListener(SessionConcurrencyListener listener){
			sessionConcs.add(listener);
		}

		void notifySessionConcurrencyListeners(){
			for (SessionConcurrencyListener scl: sessionConcs){
				scl.sessionEnded();
			}
		}

		/**
		 * Accepts the forward only if targetUID matches the target node of one of this session's
		 * links. A second association replaces the first.
		 */
		public boolean associateFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Associating (conc) forward fwd:").append(fcheck).append(" with SH session").toString());
					this.assocFwd = fcheck;
					return true;
				}
			}

			return false;
		}

		public boolean linkFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) forward fwd:").append(fcheck).append(" with SH session").toString());
					this.linkedFwds.add(fcheck);
					return true;
				}
			}
			return false;
		}

		public boolean linkUdpFwdID(String targetUID, int fwdID){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) udp forward fwd:").append(fwdID).append(" with SH session").toString());
					// Stores a fwdRules key, which killFwds deletes when the session ends.
					this.linkedUdpFwds.add(new Integer(fwdID));
					return true;
				}
			}

			return false;
		}

        /**
         * Counts only claims beyond the base session. The base unit is released once in run(), and
         * the extra claims are released alongside it.
         */
        int extraSessions = 0; //for demo
        public boolean claimOneSession(){

			synchronized (conc_LOCK) {

				 // testIncrementShConcurrency is called while this thread already holds conc_LOCK.
				 // Java locks are reentrant, so the test and the increment form one atomic step.
				 boolean connectAllowed = testIncrementShConcurrency(this.techUser, this.loggedInContext, null);
				 if (connectAllowed){
					 if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
						System.out.println("[DemoSessions] Test to increment SH concurrency OK (session allowed)");
					}
					 extraSessions++;			// FOR DEMO
					 incrementShConcurrency(this.techUser, this.loggedInContext);
					 return true;
				 }else{
					 if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
						System.out.println("[DemoSessions] Test to increment SH concurrency failed (session not allowed)");
					}
					 return false;
				 }
			 }
		 }

        public void releaseOneSession(){
			synchronized (conc_LOCK) {
				// Never drops below zero, so the base session unit cannot be released here.
				if (extraSessions > 0){				//FOR DEMO - simpler method here
					extraSessions--;				//FOR DEMO
					decrementShConcurrency(this.techUser, this.loggedInContext);
                }
            }
        }
       /**
        * Moves the extra-claim count to N. If a claim is refused partway, it returns false and
        * keeps the claims already made.
        */
       public  boolean setClaimedSessionCount(int N){
			synchronized (conc_LOCK) {

				while(extraSessions > N){
					releaseOneSession();
				}

				while(extraSessions < N){
					boolean ok = claimOneSession();
					if(!ok){return false;}
				}
				return true;
			}
		}

		public SupportSession getSessionType(){
			return session;
		}

		/**
		 * The thread starts from the constructor, so every field must be assigned before start().
		 * Callers must not start it again.
		 */
		public ShConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, SupportSession session, TechUser techUser, long queuedfor, TechGroup loggedInContext) {
			super("ShConcurrencyPiper");
			this.in = in;
			this.out = out;
			this.outSock = outSock;
			this.tokill = tokill;
			this.session = session;
			this.techUser = techUser;
			this.queuedfor = queuedfor;
			this.loggedInContext = loggedInContext;
			this.t = System.currentTimeMillis();
			this.start();
		}

		/**
		 * Stops the links and unregisters the session, but leaves the concurrency counts alone;
		 * those are returned only when run() finishes its teardown.
		 */
		public void killConnections() {
			try {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
			}
			synchronized (live_LOCK) {
				sh_live_map.remove(session.getCustomer().getCustomerID());
				sh_live_list.remove(this);
			}
			killFwds();
			notifyCustomerLiveChanged();
		}

		/**
		 * The two try blocks keep UDP rule deletion running even if terminating a TCP forward
		 * throws. Within the first block, one failure skips the forwards after it.
		 */
		private void killFwds() {
			try{
			if (assocFwd != null)
				assocFwd.forciblyTerminate();

			for (int i=0;i<linkedFwds.size();i++){
				ForwardCheck fcheck = linkedFwds.get(i);
				fcheck.forciblyTerminate();
			}} catch (Exception x){
				x.printStackTrace();
			}

			try{
			for (int i=0;i<linkedUdpFwds.size();i++){
				Integer FWD = linkedUdpFwds.get(i);
				System.out.println(new StringBuilder("[ProxyServer] Cancelling udp fwd ").append(FWD).toString());
				fwdRules.delete(FWD);
			}} catch (Exception x){
				x.printStackTrace();
			}
		}

		/**
		 * Any exception or end of stream ends the copy and falls through to teardown. Each
		 * teardown step has its own try so one failure cannot skip the rest.
		 */
		public void run() {
			try {

				int n = 0;
				byte[] buf = new byte[50000];
				while (n != -1) {
					n = in.read(buf, 0, buf.length);
					if (n > 0) {
						out.write(buf, 0, n);
						out.flush();
						// Flush failures are ignored, so a slow link does not end the session.
						try{outSock.flushAllBuffers(5000);}catch(Exception x){}
					}
				}
			} catch (Throwable e) {
			}

			try {
				// Waits for the associated forward to finish, polling every 500 ms. Until then
				// this session's concurrency unit stays counted.
				if (assocFwd != null) {
					while (!assocFwd.isFinished()) {
						try {
							Thread.sleep(500);
						} catch (Exception x) {
						}
					} //(CONC) wait for fwd to finish
				}

			} catch (Throwable e) {
			}

			try {
				synchronized (conc_LOCK) {

					// Releases the base unit, then every extra claim, so the counts go back to
					// where they were before this session started.
					decrementShConcurrency(this.techUser, this.loggedInContext);

					while(extraSessions > 0){
						extraSessions--;
						decrementShConcurrency(this.techUser, this.loggedInContext);
					}
                }
            } catch (Throwable e) {
			}
			if (tokill != null) {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			}
			killFwds();
			synchronized (live_LOCK) {
				try {
					sh_live_map.remove(session.getCustomer().getCustomerID());
					sh_live_list.remove(this);
				} catch (Throwable e) {
				}
			}
			try {
				notifyCustomerLiveChanged();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				// Demo customers' sessions are never written to history.
				if (!session.getCustomer().isDemo()) {
					session.setDuration(System.currentTimeMillis() - session.getStartTime());

					historyRepository.registerSession(session);
				}

			} catch (Throwable e) {
			}

			// Runs last, so listeners see the session after its counts, links and forwards are
			// released.
			try{notifySessionConcurrencyListeners();}catch(Throwable t){t.printStackTrace();}
		}
	}

	/**
	 * The SG counterpart of ShConcurrencyPiper. It is keyed in sg_live_map by session ID and
	 * records history for every session.
	 */
	class SgConcurrencyPiper extends Thread implements ConcurrencyPiper {

		InputStream in;
		OutputStream out;
		NodeLink[] tokill;
		AccessSession session;
		long t;
		TechUser techUser;
		TechGroup loggedInContext;
		NodeLink outSock;
		ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
		ForwardCheck assocFwd;
		ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>(); //these are non-concurrent forward rules
		ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

		ArrayList<SessionConcurrencyListener> sessionConcs = new ArrayList<SessionConcurrencyListener>();

		public void addSessionConcurrencyListener(SessionConcurrencyListener listener){
			sessionConcs.add(listener);
		}

		void notifySessionConcurrencyListeners(){
			for (SessionConcurrencyListener scl: sessionConcs){
				scl.sessionEnded();
			}
		}

		public boolean associateFwdID(String targetUID, ForwardCheck assocFwd){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Associating forward ").append(assocFwd).append(" with SG session").toString());
					this.assocFwd = assocFwd;
					printAssocs();
					return true;
				}
			}
			return false;
		}

		public boolean linkFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) forward ").append(fcheck).append(" with SG session").toString());
					this.linkedFwds.add(fcheck);
					printAssocs();
					return true;
				}
			}

			return false;
		}

		public boolean linkUdpFwdID(String targetUID, int fwdID){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) udp forward ").append(fwdID).append(" with SG session").toString());
					this.linkedUdpFwds.add(new Integer(fwdID));
					printAssocs();
					return true;
				}
			}

			return false;
		}

		/**
		 * Logs the associated forward and only the size of the TCP linked list; UDP links are not
		 * shown.
		 */
		private void printAssocs() {
			System.out.println(new StringBuilder("[ProxyServer] SG session to ").append(this.session.getMachine().getMachineName()).append(" associated with ").append(this.assocFwd).append(", linked to ").append(this.linkedFwds.size()).toString());
		}

		/**
		 * Extra claims beyond the base unit; the same rules as in ShConcurrencyPiper apply.
		 */
		int extraSessions = 0;
		public boolean claimOneSession(){

			synchronized (conc_LOCK) {

				boolean connectAllowed = testIncrementSgConcurrency(this.techUser, this.loggedInContext, null);
				if (connectAllowed){
					extraSessions++;			// FOR DEMO
					incrementSgConcurrency(this.techUser, this.loggedInContext);
					return true;
				}else{
					return false;
				}
			}
		}

		public void releaseOneSession(){
			synchronized (conc_LOCK) {
				if (extraSessions > 0){				//FOR DEMO - simpler method here
					extraSessions--;				//FOR DEMO
					decrementSgConcurrency(this.techUser, this.loggedInContext);
				}
			}
		}
		public  boolean setClaimedSessionCount(int N){
			synchronized (conc_LOCK) {

				while(extraSessions > N){
					releaseOneSession();
				}

				while(extraSessions < N){
					boolean ok = claimOneSession();
					if(!ok){return false;}
				}

				return true;
			}
		}


		public AccessSession getSession() {
			return session;
		}

		public SgConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, AccessSession session, TechUser techUser, TechGroup loggedInContext) {
			super("SgConcurrencyPiper");
			this.outSock = outSock;
			this.in = in;
			this.out = out;
			this.tokill = tokill;
			this.session = session;
			this.techUser = techUser;
			this.loggedInContext = loggedInContext;
			this.t = System.currentTimeMillis();
			this.start();
		}

		/**
		 * Unregisters the session and announces removal, but the concurrency counts are returned
		 * only by run().
		 */
		public void killConnections() {
			try {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
			}
			synchronized (live_LOCK) {
				sg_live_map.remove(session.getSessionID());
				sg_live_list.remove(this);
			}
			killFwds();
			notifySessionRemoved(session);
		}

		private void killFwds() {
			try{
			if (assocFwd != null)
				assocFwd.forciblyTerminate();

			for (int i=0;i<linkedFwds.size();i++){
				ForwardCheck fcheck = linkedFwds.get(i);
				fcheck.forciblyTerminate();
			}} catch (Exception x){
				x.printStackTrace();
			}

			try{
			for (int i=0;i<linkedUdpFwds.size();i++){
				Integer FWD = linkedUdpFwds.get(i);
				System.out.println(new StringBuilder("[ProxyServer] Cancelling udp fwd ").append(FWD).toString());
				fwdRules.delete(FWD);
			}} catch (Exception x){
				x.printStackTrace();
			}
		}

		public void run() {
			try {

				int n = 0;
				byte[] buf = new byte[50000];
				while (n != -1) {
					n = in.read(buf, 0, buf.length);
					if (n > 0) {
						out.write(buf, 0, n);
						out.flush();
						try{outSock.flushAllBuffers(5000);}catch(Exception x){}
					}
				}
			} catch (Throwable e) {
			}
			try {
				if (assocFwd != null) {
					while (!assocFwd.isFinished()) {
						try {
							Thread.sleep(500);
						} catch (Exception x) {
						}
					} //(CONC) wait for fwd to finish
				}

			} catch (Throwable e) {
			}
			try {
				synchronized (conc_LOCK) {
					// Base unit first, then every extra claim, all under conc_LOCK so no test sees
					// a half-released state.
					decrementSgConcurrency(this.techUser, this.loggedInContext);

					while(extraSessions > 0){
						extraSessions--;
						decrementSgConcurrency(this.techUser, this.loggedInContext);
					}
                }
            } catch (Throwable e) {
			}
			if (tokill != null) {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			}
			killFwds();
			synchronized (live_LOCK) {
				try {
					sg_live_map.remove(session.getSessionID());
					sg_live_list.remove(this);
				} catch (Throwable e) {
				}
			}
			try {
				notifySessionRemoved(session);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				session.setDuration(System.currentTimeMillis() - session.getStartTime());

				historyRepository.registerSession(session);
			} catch (Throwable e) {
			}

			try{notifySessionConcurrencyListeners();}catch(Throwable t){t.printStackTrace();}
		}
	}

}
