/*
 * Sends client requests to a server as wrapped, authenticated HTTP posts and hands back the
 * server's reply. Each public operation builds a typed Message and passes it through
 * doSecureWebTransaction. That method adds the token's two auth values, wraps the bytes with the
 * token's bcu and posts them together with the token's ref. The inner NLForwardingAPI calls the
 * enclosing instance's doSecureWebTransaction, so forwarding-rule requests use the same token,
 * server and port as the session and property requests.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.properties.AbstractProperties;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import utils.message.Message;
import utils.message.MessageUtils;

public class WebTransactor implements PC, AbstractProperties.PropertiesSaver
{
    /**
     * Supplies ref, auth1, auth2 and the bcu object that wraps every request body; the same bcu
     * object also unwraps the reply.
     */
    WebTransactionToken wtok;
    String server;
    int port;
    
    public WebTransactor(WebTransactionToken wtok, String server, int port)
    {
        this.wtok = wtok;
        this.server = server;
        this.port = port;
    }
    
    /**
     * Wraps the message with the token's credentials, posts it to the server's
     * web transaction endpoint and returns the unwrapped response, or null if
     * the server sent nothing back.
     */
    public Message doSecureWebTransaction(
            Message msg
    ) throws IOException
    {
        // The inner message holds auth1, auth2 and then the caller's message as one nested
        // element, so whatever reads it must take them in that order.
        Message m = new Message(55430014);
        m.append(wtok.auth1);
        m.append(wtok.auth2);
        m.append(msg);
        System.out.println("[Wtok] Doing transaction "+msg.getType());
        // The outer envelope carries ref unwrapped, next to the wrapped bytes of the inner
        // message.
        Message enc = new Message(55430015);
        enc.append(wtok.ref);
        enc.append(wtok.bcu.wrap(MessageUtils.messageToBytes(m)));
        // Math.random() gives each request a different query string; together with
        // setUseCaches(false), an earlier reply is not served again from a cache.
        URL url = new URL("http://"+server+":"+port+"/wtranstok?rand="+Math.random());
        System.out.println("[Wtok] URL is "+url);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        // The timeout is 120000 ms, so the server has up to two minutes to answer before reading
        // fails.
        conn.setReadTimeout(120000);
        conn.setUseCaches(false);
        conn.connect();
        System.out.println("[Wtok] Connected");
        // The body is fully written and closed before getInputStream is called, because that call
        // sends the request and waits for the reply.
        OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        DataUtils.writeBytes(out, MessageUtils.messageToBytes(enc));
        out.flush();
        out.close();
        
        InputStream in = conn.getInputStream();
        byte[] dat = DataUtils.readAll(in);
        // An empty reply body is returned as null and not parsed; callers that need a result must
        // check for null, as createForwardingRule does.
        if(dat.length > 0)
        {
            Message res = MessageUtils.bytesToMessage(wtok.bcu.unwrap(dat));
            System.out.println("[Wtok] Response "+res.getType());
            return res;
        }
        else return null;
    }
    
    public void deregister() throws Exception
    {
        System.out.println("[Wtok] Deregistering WebTransactor...");
        Message m = new Message(PC.WTOK_DEREGISTER);
        // The reply is discarded; only a thrown exception tells the caller that deregistering
        // failed.
        doSecureWebTransaction(m);
        System.out.println("[Wtok] Deregistering complete");
    }
    
    public void sendSessionPerformance(SessionPerformance performance) throws Exception
    {
        Message m = new Message(PC.SESSION_PERFORMANCE);
        m.append(performance.toMessage());
        doSecureWebTransaction(m);
    }
    
    public void sendSessionSummary(SessionDescription sessionDescription, SessionPerformance performance) throws Exception
    {
        // The summary body is the session description followed by a nested SESSION_PERFORMANCE
        // message, built the same way as the body that sendSessionPerformance sends.
        Message m = new Message(PC.SESSION_SUMMARY);
        m.append(sessionDescription.toMessage());
        Message mm = new Message(PC.SESSION_PERFORMANCE);
        mm.append(performance.toMessage());
        m.append(mm);
        doSecureWebTransaction(m);
    }
    
    public void setTechProperties(String prefix, byte[] data) throws Exception
    {
        Message m = new Message(PC.SET_TECH_PROPERTIES);
        m.append(prefix);
        m.append(data);
        doSecureWebTransaction(m);
    }
    
    public SHelpUdpNlNatHPFwdInterface getNLForwardingAPI(Node assocNode)
    {
        return new NLForwardingAPI(assocNode);
    }
    
    /**
     * This is a non-static inner class, so each instance uses its outer transactor's token, server
     * and port, and is bound to one node for rule creation.
     */
    class NLForwardingAPI implements SHelpUdpNlNatHPFwdInterface
    {
        Node assocNode;
        public NLForwardingAPI(Node assocNode)
        {
            this.assocNode = assocNode;
        }
        
        @Override
        public void cancelForwardingRule(int FID) throws Exception
        {
            // Only the rule id is sent; the associated node's UID is not included when cancelling.
            Message m = new Message(PC.FWD_RULE_CANCEL);
            m.append(FID);
            WebTransactor.this.doSecureWebTransaction(m);
        }
        
        @Override
        public int createForwardingRule() throws Exception
        {
            Message m = new Message(PC.FWD_RULE_CREATE);
            m.append(assocNode.getUID());
            
            Message ret = WebTransactor.this.doSecureWebTransaction(m);
            // A null reply, or any type other than PC.OK, falls through: the reply is printed
            // ("null" when empty) and an exception is thrown, so a rule id is returned only on
            // success.
            if(ret != null && ret.getType() == PC.OK) return ret.getNextInt();
            System.out.println(ret);
            throw new Exception("Unable to create forward rule on server");
        }
    }
}
