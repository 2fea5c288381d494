package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
implements MachineChangeListener,NodeLinkFactoryHandler,PC,AccessManager,UDPListener,UnrecognisedPacketHandler,LossyMessageHandler,SecureMessengerListener,SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor,ClockChangeListener {
    public static CollectionsIntrospector STATEMONITOR=new CollectionsIntrospector();
    
    private CustomerRegistry customerRegistry=new CustomerRegistry();
    private DemoQueryHandler dhandler=new DemoQueryHandler();

    AsymmetricCipherKeyPair rsakeys;
    
    Object live_LOCK=new Object();
    LinkedList<ShConcurrencyPiper> sh_live_list=new LinkedList<ShConcurrencyPiper>();
    LinkedList<SgConcurrencyPiper> sg_live_list=new LinkedList<SgConcurrencyPiper>();

    interface ConcurrencyPiper{

        void killConnections();

        boolean claimOneSession();
        void releaseOneSession();

        boolean setClaimedSessionCount(int count); 

        boolean associateFwdID(String associateNode,ForwardCheck fcheck);
        boolean linkFwdID(String associateNode,ForwardCheck fcheck);
        /**
         * @return true if the UDP forward id was linked 
         */
        boolean linkUdpFwdID(String assocNode,int udpfwdNodeID);



    }

    /**
     * 
     * @param technicianIPAddress
     * @param username username or null if ServerAdmin
     * @param pass
     * @param group
     * @param type
     * @return the logged in user, or null if the login failed (no reason is given)
     */
    public TechUser doTechnicianLogin(String technicianIPAddress,String username,String pass,String group,LoginType type){
        boolean loginOK=false;
        TechUser loggedInUser=null;
        if(username!=null && pass!=null&& pass.length()>0){
            TechUser techusers[]=ServerConfig.get().technicians;
            for(int i=0;i<techusers.length;++i){
                TechUser techuser=techusers[i];
                if(techuser.authenticate(username, pass, ServerConfig.get().getGroupByName(group), type)){
                    loginOK=true;
                    loggedInUser=techuser;
                    break;
                }
            }
            if(!loginOK&&group!=null){
                TechGroup g=ServerConfig.get().getGroupByName(group);
                if(g!=null){
                    //try anonymous login
                    TechUser techUser=new TechUser(TechUser.ANONYMOUS_ID,username,username,pass,null,true,false,true);
                    techUser.setGroups(new TechGroup[]{g});
                    if(g.allowAnonymousLogins&& g.authenticate(username, pass,type,techUser)){
                        loginOK=true;
                        loggedInUser=techUser;
                    }
                }
            }
        }else{
            //not a technician at all, check ServerAdmin now
            if(pass.equals(ServerConfig.get().serverPassword)){
                type.loginType=1;
                loggedInUser=ServerConfig.get().serverAdmin;
                loginOK=true;
            }
        }

        //check the ip address
        if(!technicianIPAddress.equals("localhost")&&!technicianIPAddress.equals("127.0.0.1")&&!technicianIPAddress.equals("local")){
            //not a local login
            if(!ServerConfig.get().isTechAllowed(technicianIPAddress)){
                if(username==null)
                    System.out.println("[Proxy Server] Tech restrictions dictate that ServerAdmin's IP address of "+technicianIPAddress+" is forbidden.");
                else
                    System.out.println("[Proxy Server] Tech restrictions dictate that "+username+"'s IP address of "+technicianIPAddress+" is forbidden.");
                    
                loginOK=false;
            }
        }

        if(loginOK){
            return loggedInUser;
        }else{
            //log a failed technician login
            if(username==null||username.equals(OemBranding.OEM_ADMIN_USERNAME)||username.length()==0)
                group=null;
            if(ServerConfig.get().getRelevantGroupCount()==1)
                group=null;
            FailedTechLoginEvent event=FailedTechLoginEvent.createEvent(username,group,technicianIPAddress);
            LoggingFramework.INSTANCE.logEvent(event);
            return null;
        }

    }

    /**
     * carry out the initial handshake where the BCUtil instance is negotiated between the client and server
     * 
     * @param sock
     * @param serverEcho
     * @return
     * @throws IOException
     */
    public BCUtil echoAndHandshake(NodeLink sock,long serverEcho) throws IOException{

        //send the server echo
        StreamUtils.writeLong(sock.getOutputStream(), serverEcho);
        sock.getOutputStream().flush();

        BCUtil bcu=new BCUtil();
        bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
        bcu.handshake(sock.getInputStream(), sock.getOutputStream(), false,null);

        return bcu;
    }

    public Blowfish echoAndExchangeKeys(NodeLink sock,long serverEcho) throws IOException{

        //send the server echo
        StreamUtils.writeLong(sock.getOutputStream(), serverEcho);
        sock.getOutputStream().flush();

        //send our public key
        OutputStream fout=sock.getOutputStream();
        String[] mypub=SecurityUtil.getMyPublicKey();

        StreamUtils.writeStringUTF8(fout, mypub[0]);
        StreamUtils.writeStringUTF8(fout, mypub[1]);
        fout.flush();

        //customer then sends us a new symmetric key to use for comms
        byte bkey[]=StreamUtils.readNBytes(sock.getInputStream() , 50000);
        bkey=SecurityUtil.getMyRSADecryptor().decrypt(bkey);

        Blowfish bfish=new Blowfish();
        bfish.init(bkey);
        //send our own new random symmetric key
        byte newkey[]=SecurityUtil.generateSymmetricKey();
        byte enckey[]=bfish.encryptSecure(newkey, 0, newkey.length, true);
        StreamUtils.writeBytes(fout, enckey);

        bfish=new Blowfish();
        bfish.init(newkey);
        return bfish;
    }
    private boolean checkQueuePassword(String customerSuppliedPassword) {
        if (ServerConfig.get().enabledQueuePassword) {
            if (customerSuppliedPassword==null){
                //no password
                return false;
            }
            if (customerSuppliedPassword.equals(ServerConfig.get().queuePassword)){
                return true;
            } else {
                return false;
            }
        } else {
            //no password required
            return true;
        }
    }
    /**
     * Inside an {@link AccessHandler} there is a check for a remote user requesting access. 
     * 
     * This thread watches that request. If the remote user cancels the request, then the connection is stopped.
     *
     */
    class RequestConnectionShutdowner extends Thread{
        private boolean die=false;
        private String customerID;
        private NodeLink sock;
        public RequestConnectionShutdowner(NodeLink sock,String customerID){
            super("RequestConnectionShutdowner");
            this.customerID=customerID;
            this.sock=sock;
        }
        public void run(){
            while(true){

                if(die){
                    break;
                }else{
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized(this){
                    if(!die){
                        if(AccessHandler.INSTANCE.hasRequestBeenCancelled(customerID)){
                            System.out.println("[ProxyServer] Request for connection to "+customerID+" has been cancelled.");
                            die=true;
                            try{sock.stop();}catch(Throwable x){}
                        }
                    }else{
                        break;
                    }
                }
            }
        }
        public void die(){
            synchronized(this){
                die=true;
            }
        }
    }


    /**
     * Case of a customer, service guide, or demonstrator connecting
     * 
     * @param sock
     * @throws IOException 
     */
    public void customerConnected(NodeLink sock) throws IOException{

        BCUtil bcu=echoAndHandshake(sock,BuildDateUtil.getCustMagicBuildDate());
        Debugger.info("[NewConnection] Valid customer/sg/sd connection attempt");

        Message info=BCUtilMessenger.readMsg(bcu,sock.getInputStream());

        String invitationID=null;
        Invitation invitation=null;

        int index=0;
        if(info.getType()==61000){
            invitationID=info.getNextString();
        }

        Customer customer=new Customer(info.getNextMessage());


        sock.setFriendlyName("CustSession "+customer.getUsefulHumanReadableName());

        //determine the IP of this customer
        try {
            customer.setWanIP(sock.getHumanReadableTransportSpecificRemoteIdentifier());
        } catch (Exception e1) {
            customer.setWanIP("-");
            e1.printStackTrace();
        }



        //skip fields that are not used here
        info.getNextString();
        info.getNextInt();
        info.getNextString();

        String password=null;
        if(info.length()>index)
            password = info.getNextString();
        String technicianFilter=null;
        if(info.length()>index)
            technicianFilter=info.getNextString();
        String techGroupFilter=null;
        if(info.length()>index)
            techGroupFilter=info.getNextString();
        boolean mustRequestPermissions=info.getNextBoolean();

        boolean techPresenceDialog=false;

        if(customer.isDemo()){
            TrialLogger.logTrialAction("Presentation session started");
            sock.setFriendlyName("DemoCust "+customer.getUsefulHumanReadableName());
            try{
                String presentationName=customer.getValue("SDemoName",true);
                sock.setFriendlyName("DemoCust "+presentationName);
            }catch(Throwable x){
                //no presentation name
            }
            techPresenceDialog=false;
        }else if (customer.isSH()){
            TrialLogger.logTrialAction("Remote support client connected");

            if(invitationID!=null){
                //try to find an invitation for this customer
                try {
                    invitation = InvitationHandler.INSTANCE.getInvitation(invitationID,true);
                    invitation.applyDetailsTo(customer);
                    if (invitation.hasTechnicianFilter()){
                        technicianFilter = invitation.getTechnicianFilter();
                    }
                    if (invitation.hasTechnicianGroupFilter()){
                        techGroupFilter = invitation.getTechnicianGroupFilter();
                    }
                } catch (NoSuchInvitationException e) {
                    Message badPasswordMessage = new Message(62000);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                } catch (InvitationHandler.ExpiredInvitationException e) {
                    Message badPasswordMessage = new Message(63000);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                }
            }



            if(!checkQueuePassword(password)&&invitation==null){
                //send bad password
                Message badPasswordMessage = new Message(64000);
                BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                return;
            }


            techPresenceDialog=ServerConfig.get().remoteCustomersTechPresence;
        }else{
            TrialLogger.logTrialAction("Remote Access session started");
            //customer wants to connect to a computer
            techPresenceDialog=ServerConfig.get().remoteMachinesTechPresence;
            String technicianWhoIsRequestingAccess=AccessHandler.INSTANCE.didATechnicianRequestAccess(customer.getCustomerID());
            if(technicianWhoIsRequestingAccess!=null){
                System.out.println("[ProxyServer] Technician "+technicianWhoIsRequestingAccess+" has requested access.");
            }else{
                if(mustRequestPermissions){
                    technicianWhoIsRequestingAccess=AccessHandler.INSTANCE.didATechnicianRequestConnection(customer.getCustomerID());
                    System.out.println("[ProxyServer] Service dictates that "+technicianWhoIsRequestingAccess+" must request access.");
                }
            }

            if(technicianWhoIsRequestingAccess!=null){
                //ask client if it's ok
                RequestConnectionShutdowner requestManager=new RequestConnectionShutdowner(sock,customer.getCustomerID());
                requestManager.start();
                try{
                    Message requestConnection=new Message(64100);
                    requestConnection.append(technicianWhoIsRequestingAccess);
                    System.out.println("[ProxyServer] Sending connection request");
                    BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),(requestConnection));

                    Message response=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
                    System.out.println("[ProxyServer] Received connection response ("+response.getType()+")");
                    if(response.getType()==64100){
                        //ok!

                    }else{
                        //fail
                        AccessHandler.INSTANCE.denyAccessForMachine(customer.getCustomerID());
                        System.out.println("[ProxyServer] Access to "+customer+" denied by remote user.");
                        return;
                    }
                }finally{
                    requestManager.die();
                }
            }

        }

        //we need to inform the customer if there is a tech presence (interactive or SH) dialog
        Message serv_info=new Message(info.getType());
        serv_info.append(techPresenceDialog);
        if (invitation!=null){
            serv_info.append(invitation.toMessage());
        }
        //append the ESO settings to the return message
        appendEndOfSessionOption(serv_info);
        BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),(serv_info));

        Debugger.info("[NewConnection] Customer/sg/sd connection: "+customer);
        customerRegistry.customerWaiting(customer,technicianFilter,techGroupFilter,sock,bcu);
        if(customer.isDemo()){
            dhandler.incomingSDemoConnection(customer);
        }
        if(Switches.SH_internalProxyServerStateTracking)
            STATEMONITOR.buildCollectionsList(customer,"Proxy-Customer");

        notifyCustomerListChanged();
    }


    private void appendEndOfSessionOption(Message endofsessionMsg) {

        String endOfSessionOption=ServerConfig.get().endOfSessionOption;
        endofsessionMsg.append(endOfSessionOption);

        if (endOfSessionOption!=null&&endOfSessionOption.equals("URL")){
            endofsessionMsg.append(ServerConfig.get().endOfSessionURL);
            endofsessionMsg.append(ServerConfig.get().endOfSessionURLSupport);
            endofsessionMsg.append(ServerConfig.get().endOfSessionURLAccess);
        }

    }

    class Patch{
        Long id;
        int fwd;
        int conv;
        NodeLink sock;
        long created=System.currentTimeMillis();
        String nodeAssoc;
        Patch(Long id,int fwd,int conv,NodeLink sock,String nodeAssoc){
            this.id=id;
            this.fwd=fwd;
            this.conv=conv;
            this.sock=sock;
            this.nodeAssoc=nodeAssoc;
        }
        boolean valid(){
            if(System.currentTimeMillis()-created<60000)
                return true;
            return false;
        }
    }

    public int associateConcurrencyWithFwd(String associateNode,ForwardCheck fcheck){
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.associateFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.associateFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        return count;
    }
    public int associateSessionWithFwd(String associateNode,ForwardCheck fcheck){
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        return count;
    }
    /**
     * Add an association between the given associatenode and a UDP patch forward id
     * @param associateNode
     * @param udpfwdNodeID
     * @return how many sessions are linked by this operation
     */
    public int associateSessionWithUdpFwd(String associateNode,int udpfwdNodeID){
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkUdpFwdID(associateNode,udpfwdNodeID))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkUdpFwdID(associateNode,udpfwdNodeID))
                    ++count;
            }
        }
        return count;
    }
    long patchesLastCleared=System.currentTimeMillis();
    Object patches_LOCK=new Object();
    HashMap<Long,Patch> patches=new HashMap<Long,Patch>();//unsynchronized

    public void patchConnected(NodeLink sock) throws IOException{
        sock.setFriendlyName("NonUdpPatch");
        StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getPatchMagicBuildDate());
        sock.getOutputStream().flush();

        InputStream in=sock.getInputStream();
        Long patchID=new Long(StreamUtils.readLong(in));
        int fwdID=StreamUtils.readInt(in);
        int convID=StreamUtils.readInt(in);
        String associateNode=StreamUtils.readStringUTF8(in);
        boolean isBasePatch=StreamUtils.readBoolean(in);


        Patch patch;
        synchronized(patches_LOCK){
            patch=patches.get(patchID);
            if(patch==null){
                System.out.println("[ProxyServer] Patch request "+patchID+" (="+associateNode+")");
                //first end of request
                patch=new Patch(patchID,fwdID,convID,sock,associateNode);
                patches.put(patchID,patch);
                //check all patch requests are still valid
                if(System.currentTimeMillis()-patchesLastCleared>30000){
                    patchesLastCleared=System.currentTimeMillis();
                    Patch vals[]=patches.values().toArray(new Patch[0]);
                    for(int i=0;i<vals.length;++i){
                        Patch p=vals[i];
                        if(!p.valid()){
                            patches.remove(p.id);
                            try{p.sock.stop();}catch(Exception x){}
                        }
                    }
                }
                return;
            }else{
                //removing patch keeps hashtable from only getting bigger
                patches.remove(patchID);
            }
        }
        //patch source and destination
        System.out.println("[ProxyServer] "+patchID+" Patching (="+associateNode+")");
        NodeLink target=patch.sock;

        Node sockNode=sock.getMyNode();
        Node targetNode=target.getMyNode();


        ForwardCheck fcheck=new ForwardCheck();

        //associate the forward with the sessions of the given nodes
        int tot=0;
        if(patch.nodeAssoc.length()>0){
            if(isBasePatch){
                tot+=associateConcurrencyWithFwd(patch.nodeAssoc,fcheck);
            }else{
                tot+=associateSessionWithFwd(patch.nodeAssoc,fcheck);
            }
        }
        if(associateNode.length()>0){
            if(isBasePatch){
                tot+=associateConcurrencyWithFwd(associateNode,fcheck);
            }else{
                tot+=associateSessionWithFwd(associateNode,fcheck);
            }
        }
        boolean showAssoc=false;
        if(patch.nodeAssoc.length()>0||associateNode.length()>0){
            System.out.println("[ProxyServer] "+patchID+" Patch associated with "+(isBasePatch?"conc":"sess")+" of "+tot+" sessions");
            showAssoc=true;
        }else{
            System.out.println("[ProxyServer] "+patchID+" Patch provided no association");
        }

        try{
            NodeLink.patchTransportsAndCloseNL(sock,convID , fwdID, target, patch.conv, patch.fwd, fcheck);
        }catch(Exception x){
            x.printStackTrace();
        }

        if(showAssoc)
            System.out.println("[ProxyServer] "+patchID+" Patch and "+tot+" sessions associated with forwards "+fcheck);

        //notify the source and target nodes that the fwds we have requested are now ready to handle messages
        try{
            System.out.println("[ProxyServer] "+patchID+" Notifying all parties that forward "+patchID+" (fwd "+fwdID+") is ready");
            sockNode.sendToSpecific(new byte[123], sock.getTargetNode(), new NodeLinkConversation(fwdID), 30000);
            targetNode.sendToSpecific(new byte[123], target.getTargetNode(), new NodeLinkConversation(patch.fwd), 30000);
            System.out.println("[ProxyServer] "+patchID+" Notified all parties that forward "+patchID+" (fwd "+patch.fwd+") is ready");
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    public void bigPipeConnected(NodeLink sock) throws IOException{
        BCUtil bcu=echoAndHandshake(sock,BuildDateUtil.getBigPipeMagicBuildDate());
        System.out.println("[BigPipeHandler] Valid BigPipe connection attempt "+sock);
        Message login=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
        OutputStream out=sock.getOutputStream();
        if(login.getNextString().equals(ServerConfig.get().serverPassword)){
            System.out.println("[BigPipeHandler] connection attempt accepted "+sock);
            StreamUtils.writeInt(out,1);//OK
            out.flush();
        }else{
            StreamUtils.writeInt(out,-1);//NO!!!
            out.flush();
            try{
                //don't spam
                Thread.sleep(3500);
            }catch(Exception x){}
            sock.stop();
            return;
        }
        new BigPipeHandler(sock,bcu);
    }
}
