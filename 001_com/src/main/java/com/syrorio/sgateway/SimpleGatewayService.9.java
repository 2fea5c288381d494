package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.tests.TestUtils;
import java.io.IOException;
import java.util.ArrayList;
import jwrapper.jwutils.test.JWTestable;
import jwrapper.jwutils.test.JWTesting;
import utils.message.Message;
import utils.message.MessageUtils;

public class SimpleGatewayService {
   // Tracking
   private static ArrayList<PollThread> pollThreads = new ArrayList<PollThread>(); // allow iterations in testing

   // Lossy
   private static LossyClient lossyclient; 

   // Testing control of polling
   static boolean test_POLLING = false;
   static Object test_BEGIN = new Object();
   
   // Handles incoming lossy messages: secure messages, renegotiation requests and lossy/guaranteed echo tests.
   static class LossyClientSgListener implements LossyMessageHandler {
      public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation) {
         Message message = MessageUtils.bytesToMessage(data);
         if(message == null) {
            System.out.println("Dropped invalid message from " + respond.getUnderlyingProtocolDescription() + "/" + respondConversation);
            return;
         }
         
         // 0. Check Current Protocol.
         int msgType = message.getType();
         // Messages for any other protocol are dropped without a log line.
         if(!LossyUtils.isCurrentProtocol(msgType))
            return;
         
         // 1. Handle message.
         switch(msgType) {
         // SecureMessenger related.
         case 274596444:
         case 274596432:
            try { 
               SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, false); 
            } catch (SecMsgDecryptionError x) {
               System.out.println("[SecMsg] Unable to process incoming message - " + x.getMessage());
               renegotiateSecurityFromIncomingMessageFail(respond);
            } catch (IOException x) {
               x.printStackTrace();
            }
            break;
            
         case 274596505: 
            renegotiateSecurity(respond);
            break;  
            
         // Test related.
         case 3003000: 
            System.out.println("[LossyMessageTest] Message " + message + ", appending and echoing");
            // The reply carries the request type plus one, so 3003000 returns as 3003001, which
            // matches no case if it comes back here.
            message.setType(message.getType() + 1);
            message.append("(machine response)");
            lossyclient.sendLossy(respond, MessageUtils.messageToBytes(message), respondConversation);
            break;
            
         case 3006000: 
            if(Math.random() < 0.50) {
               System.out.println("[LossyMessageTest] G-Message " + message + ", dropping");
            } else {
               System.out.println("[LossyMessageTest] G-Message " + message + ", appending and echoing");
            }
            message.setType(message.getType() + 1);
            message.append("(machine response)");
            lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(message), respondConversation);
            break;
         }
      }
   }
   
   // Note: not locking here 
   
   // Tracks times of incoming fails on security - these ones can cause renegotiation cascades in certain cases, 
   // so we can only do them once every 10 minutes.
   static long nextIncomingFailReneg;
   
   private static void renegotiateSecurityFromIncomingMessageFail(LossyTransport problemSource) {
      long now = System.currentTimeMillis();
      // The field starts at 0, so the first failure always renegotiates; the test is strict, so a
      // failure at exactly the boundary time is skipped.
      if(now > nextIncomingFailReneg) {
         // Failures inside the window start no thread: one at 600,000 ms moves the next allowed
         // time to 1,200,000 ms (10 × 60 × 1000 added).
         nextIncomingFailReneg = now + (10L * 60L * 1000L);
         if(CentralDebugging.RENEGOTIATION_TRACING)
            new Exception("Renegotiate Security (incoming message fail)").printStackTrace();
         new SecurityRenegotiationThread(problemSource).start(); 
      }
   }
   
   /**
    * There is no rate limit here, so every explicit renegotiation request starts a new thread.
    */
   private static void renegotiateSecurity(LossyTransport problemSource) {
      if(CentralDebugging.RENEGOTIATION_TRACING)
         new Exception("Renegotiate Security").printStackTrace();
      new SecurityRenegotiationThread(problemSource).start(); 
   }
   
   // TESTING
   private static void testStartPolling() {
      // The flag is set before waking waiters, so anything blocked on test_BEGIN sees polling
      // enabled.
      test_POLLING = true;
      // notifyAll needs the monitor held, or it throws IllegalMonitorStateException.
      synchronized(test_BEGIN) {
         test_BEGIN.notifyAll();
      }
   }
   
   private static void testStopPolling() {
      // Stopping only clears the flag and wakes nobody.
      test_POLLING = false;
   }
   
   private static void testRenegotiate() {
      SecureMessengerDB.clearAllSecureMessengers();
   }
   
   private static void testKillHttpSocket() {
      for(PollThread pt : pollThreads) {
         pt.testKillHttpSocket();
      }
   }
   
   static class SGTestInstance implements JWTestable {
      public String getTestableAppName() {
         return TestUtils.APP_RA_SERVICE;
      }
      
      public void call(String str, Message m) throws IOException {
         // Unknown commands are ignored.
         if(str.equals(TestUtils.RA_CMD_startPolling)) {
            testStartPolling();
         } else if(str.equals(TestUtils.RA_CMD_stopPolling)) {
            testStopPolling();
         } else if(str.equals(TestUtils.RA_CMD_renegotiate)) {
            testRenegotiate();
         } else if(str.equals(TestUtils.RA_CMD_killHttpSocket)) {
            testKillHttpSocket();
         }
      }
      
      public void testControlConnectionFailed() {
         System.out.println("[Testing] JWTestControl connection failed, exiting");
         // Throwable is caught so that the exit below is always reached.
         try {
            JWTesting.reportFail("JWTestControl connection failed to SimpleGatewayService", "");
         } catch(Throwable t) {
            t.printStackTrace();
         }
         System.exit(1);
      }
   }
}
