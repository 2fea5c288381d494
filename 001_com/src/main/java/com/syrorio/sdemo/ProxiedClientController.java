/*
 * Forwards a small set of ClientController calls over a TechClient and carries them out on the
 * receiving side against a real controller. One class serves both ends. An instance built with a
 * TechClient and demo name is the sending side: screen requests, colour, filtering, update-delay
 * and visual-effect settings, and session stats are packed into typed Messages and sent through
 * doProxiedClientControllerTransaction. An instance built with a ClientController is the receiving
 * side: handleProxiedControllerMessage reads the type, unpacks the fields in the same order, calls
 * the real controller and replies with OK plus any result, or with NOT_RECOGNISED. All other
 * interface methods are stubs that do nothing or return a fixed default.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.MachinePrefs;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sdesktop.util.SendKey;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.PasswordSpecification;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import utils.files.RemoteFile;
import utils.keymapping.KeyMapping;
import utils.message.Message;
import utils.swing.components.path.elements.FTPVolume;

/**
 *
 * Forwards a subset of client controller calls as messages through a TechClient,
 * and handles those messages on the receiving side against a real ClientController.
 *
 */

public class ProxiedClientController implements ClientController
{
   /**
    * Message type codes shared by both ends. The sender builds messages with them and
    * handleProxiedControllerMessage dispatches on them, so a code must not change on one side only
    * or be reused. Requests use 88000 to 88015.
    */
   private static int REQ_SCR_PNGS=88000;
   private static int CONT_REQ_SCR=88001;
   private static int REQ_SCR_RESEND=88002;

   private static int GET_FILTERING=88003;
   private static int IS_COLOUR=88004;
   private static int GET_COLOUR_DEPTH=88005;
   private static int GET_UPDATE_DELAY=88006;
   private static int SET_AERO_STATE=88007;
   private static int SET_BG_IMAGE_STATE=88008;
   private static int SET_USE_HW_ACCEL=88009;
   private static int SET_COLOUR=88010;
   private static int SET_FILTERING=88011;
   private static int SET_COLOUR_DEPTH=88012;
   private static int SET_UPDATE_DELAY=88013;
   private static int GET_LOCAL_CONNECTION_STATS=88014;
   private static int REQ_SCR_RESEND_PNGS=88015;

   /**
    * Reply types, kept outside the request range 88000 to 88015 so a reply can never be mistaken
    * for a request.
    */
   private static int OK=88888;
   private static int NOT_RECOGNISED=89999;

   /**
    * Set only on the receiving side, when a CONT_REQ_SCR message arrives, so it holds the last
    * continuous-update state the other end asked for.
    */
   private boolean screenUpdatesOn=false;

   /**
    * Never assigned in this class, so setFiltering and setColour always return before sending
    * anything.
    */
   private static boolean isSdemo=true;

   /**
    * Sending-side fields, set only by the first constructor; con is set only by the second, so
    * each instance works as just one end.
    */
   TechClient client;
   String demoName;
   ClientController con;

   /**
    * Sending side: calls are sent through client to the server identified by demoName.
    */
   public ProxiedClientController(TechClient client,String demoName)
   {
      this.client=client;
      this.demoName=demoName;
   }

   /**
    * Receiving side: incoming messages are applied to con; client stays null, so forwarding calls
    * must not be made on this instance.
    */
   public ProxiedClientController(ClientController con)
   {
      this.con=con;
   }

   /**
    * Sends m and waits for the reply. A NOT_RECOGNISED reply is turned into an exception, and any
    * exception is printed and turned into a null return, so null means the call failed or the
    * other end did not know the type.
    */
   private Message doProxiedClientControllerTransaction(Message m)
   {
      try
      {
          Message r=client.doProxiedClientControllerTransaction(demoName,m);
          if (r.getType()==NOT_RECOGNISED)
              throw new Exception("Proxied client controller message not recognised at server "+m.getType());
          return r;
      }catch(Exception x)
      {
          x.printStackTrace();
          return null;
      }
   }

   /**
    * Reports the state stored by the last CONT_REQ_SCR message handled on this instance; on the
    * sending side it stays false.
    */
   public boolean screenUpdatesAreOn()
   {
      return screenUpdatesOn;
   }


   /**
    * Dispatches on the message type and unpacks fields in the order the matching sender appended
    * them, so both sides must change together. Setters and screen requests reply with an empty OK,
    * getters reply with OK plus one value, and any other type gets NOT_RECOGNISED.
    */
   public Message handleProxiedControllerMessage(Message m)
   {
      int type=m.getType();
      Message ret;

      if (type==REQ_SCR_PNGS )
      {
         // A request area travels as four ints (x, y, width, height) and an empty message means
         // null. For example Rectangle(10,20,300,200) is sent as [10,20,300,200] and rebuilt here
         // as the same rectangle.
         if (m.length()>0)
         {
            int x=m.getAsInt(0);
            int y=m.getAsInt(1);
            int w=m.getAsInt(2);
            int h=m.getAsInt(3);

            con.requestScreenAsPngs(new Rectangle(x,y,w,h));
         }
         else
            con.requestScreenAsPngs(null);

         ret=new Message(OK);
      }
      else
      if (type==CONT_REQ_SCR )
      {
            // The cast relies on setContinuousRequestScreen having appended a boolean as field 0.
            boolean b=(Boolean)m.get(0);
         // Stored before calling con, so screenUpdatesAreOn reflects the request even while the
         // controller is acting on it.
         screenUpdatesOn=b;
         con.setContinuousRequestScreen(b);
         ret=new Message(OK);
      }
      else
      if (type==REQ_SCR_RESEND )
      {
         con.requestScreenResend();
         ret=new Message(OK);
      }
      else
      if (type==REQ_SCR_RESEND_PNGS )
      {
         // Fields as for REQ_SCR_PNGS; an empty message means a null area.
         if (m.length()>0)
            con.requestScreenResendAsPngs(new Rectangle(m.getAsInt(0),m.getAsInt(1),m.getAsInt(2),m.getAsInt(3)));
         else
            con.requestScreenResendAsPngs(null);
         ret=new Message(OK);
      }
      else
      if (type==GET_FILTERING )
      {
         ret=new Message(OK);
         ret.append(con.getFiltering());
      }
      else
      if (type==IS_COLOUR  )
      {
         ret=new Message(OK);
         ret.append(con.isColour());
      }
      else
      if (type==GET_COLOUR_DEPTH )
      {
         ret=new Message(OK);
         ret.append(con.getColourDepth());
      }
      else
      if (type==GET_UPDATE_DELAY )
      {
         ret=new Message(OK);
         ret.append(con.getUpdateDelay());
      }
      else
      if (type==SET_AERO_STATE  )
      {
         con.setAeroEffectsState(((Boolean)m.get(0)).booleanValue());
         ret=new Message(OK);
      }
      else
      if (type==SET_BG_IMAGE_STATE  )
      {
         // The block flag is not carried in the message, so the real controller is always called
         // with block set to false.
         con.setBackgroundImageState((Boolean)m.get(0),false);
         ret=new Message(OK);
      }
      else
      if (type==SET_USE_HW_ACCEL  )
      {
         con.setUseHardwareAcceleration((Boolean)m.get(0));
		 ret=new Message(OK);
      }
      else
      if (type==SET_COLOUR )
      {
         con.setColour((Boolean)m.get(0));
         ret=new Message(OK);
      }
      else
      if (type==SET_FILTERING )
      {
         // Field 0 is the int appended by setFiltering; the same holds for SET_COLOUR_DEPTH below.
         con.setFiltering((Integer)m.get(0));
         ret=new Message(OK);
      }
      else
      if (type==SET_COLOUR_DEPTH )
      {
         con.setColourDepth((Integer)m.get(0));
         ret=new Message(OK);
      }
      else
      if (type==SET_UPDATE_DELAY )
      {
         // Read as Long because setUpdateDelay appends a long delay in milliseconds.
         con.setUpdateDelay((Long)m.get(0));
         ret=new Message(OK);
      }
       else
       if (type==GET_LOCAL_CONNECTION_STATS)
       {
           // Stats of this side's own session, sent back serialised with toBytes so the requester
           // can rebuild them.
           NodeLinkStats stats=con.getLocalSessionStats();
           ret=new Message(OK);
           ret.append(stats.toBytes());
       }
       else
           ret=new Message(NOT_RECOGNISED);

      return ret;
   }

   /**
    * @inheritDoc
    */
   public void requestScreenResend()
   {
      // Carries no fields; the receiving side only needs the type.
      Message m=new Message(REQ_SCR_RESEND);
      doProxiedClientControllerTransaction(m);
   }

   /**
    * @inheritDoc
    */
   public void requestScreenResendAsPngs(Rectangle requestArea)
   {
      // Same encoding as requestScreenAsPngs: four ints for an area, nothing for null.
      Message m=new Message(REQ_SCR_RESEND_PNGS);
      if (requestArea!=null)
      {
         m.append(requestArea.x);
         m.append(requestArea.y);
         m.append(requestArea.width);
         m.append(requestArea.height);
      }

      doProxiedClientControllerTransaction(m);
   }

   public void requestScreenAsPngs(Rectangle requestArea)
   {
      Message m=new Message(REQ_SCR_PNGS);
      if (requestArea!=null)
      {
         m.append(requestArea.x);
         m.append(requestArea.y);
         m.append(requestArea.width);
         m.append(requestArea.height);
      }

      doProxiedClientControllerTransaction(m);
   }


   /**
    * @inheritDoc
    */
   public void setContinuousRequestScreen(boolean b)
   {
      Message m=new Message(CONT_REQ_SCR);
      m.append(b);
      doProxiedClientControllerTransaction(m);
   }

   /**
    * @inheritDoc
    */
   public int getFiltering()
   {
      Message m=new Message(GET_FILTERING);
      m=doProxiedClientControllerTransaction(m);
      // Field 0 of the reply is the value the receiving side appended from con.getFiltering(); the
      // other getters below follow the same pattern.
      return (Integer)m.get(0);
   }

   /**
    * @inheritDoc
    */
   public boolean isColour()
   {
      Message m=new Message(IS_COLOUR);
      m=doProxiedClientControllerTransaction(m);
      return (Boolean)m.get(0);
   }

   /**
    * @inheritDoc
    */
   public int getColourDepth()
   {
      Message m=new Message(GET_COLOUR_DEPTH);
      m=doProxiedClientControllerTransaction(m);
      return (Integer)m.get(0);
   }

   /**
    * @inheritDoc
    */
   public int getUpdateDelay()
   {
      Message m=new Message(GET_UPDATE_DELAY);
      m=doProxiedClientControllerTransaction(m);
      // The receiving side appends the int returned by con.getUpdateDelay(), so the reply holds an
      // Integer.
      return (Integer)m.get(0);
   }

   /**
    * @inheritDoc
    */
   public void setAeroEffectsState(boolean enabled)
   {
      Message m=new Message(SET_AERO_STATE);
      m.append(enabled);
      // The reply is assigned but not read; an OK reply carries no fields.
      m=doProxiedClientControllerTransaction(m);
   }


   /**
    * @inheritDoc
    */
    public boolean setBackgroundImageState(boolean enabled,boolean block)
    {
        // Only enabled is sent. The method returns true whatever the reply, including a null one
        // from a failed call.
        Message m=new Message(SET_BG_IMAGE_STATE);
        m.append(enabled);
        m=doProxiedClientControllerTransaction(m);
        return true;
    }

   /**
    * @inheritDoc
    */
   public void setUseHardwareAcceleration(boolean enabled)
   {
      Message m=new Message(SET_USE_HW_ACCEL);
      m.append(enabled);
      m=doProxiedClientControllerTransaction(m);
   }

   public void setFiltering(int enc)
   {
      // With isSdemo fixed at true, nothing is sent and the remote filtering is left unchanged.
      if (isSdemo) return;
      Message m=new Message(SET_FILTERING);
      m.append(enc);
      m=doProxiedClientControllerTransaction(m);
   }

   public void setColour(boolean col)
   {
      // Returns at once for the same reason as setFiltering.
      if (isSdemo) return;
      Message m=new Message(SET_COLOUR);
      m.append(col);
      m=doProxiedClientControllerTransaction(m);
   }

   public void setColourDepth(int depth)
   {
      Message m=new Message(SET_COLOUR_DEPTH);
      m.append(depth);
      m=doProxiedClientControllerTransaction(m);
   }

   public void setUpdateDelay(long delayMS)
   {
      Message m=new Message(SET_UPDATE_DELAY);
      m.append(delayMS);
      m=doProxiedClientControllerTransaction(m);
   }

   /**
    * @inheritDoc
    */
   public NodeLinkStats getLocalSessionStats()
   {
       // This end keeps no session of its own here; stats come from the other end through
       // getRemoteSessionStats.
       return null;
   }

   /**
    * @inheritDoc
    */
   public void getRemoteSessionStats(CommandResponseListener listener)
   {
       // Asks the other end for its own local stats. The reply message is handed to the listener
       // as received, with the serialised stats as field 0, or as null if the call failed.
       Message m=new Message(GET_LOCAL_CONNECTION_STATS);
       m=doProxiedClientControllerTransaction(m);
       listener.response(m);
   }

   /**
    * From here to the end of the class no method sends anything. Each one is empty or returns a
    * fixed 0, false or null, so these features do nothing through this controller.
    */
   public void sendTypedCharacters(String chars)
   {

   }


   public int addGetRequest(int ID,String localdir,String remotedir,String remotefile)
   {
      return 0;
   }

   public void addPortRedirection(long UID,int clientport,String remotehost,int remoteport)
   {
   }

   public int addPutRequest(int ID,String localdir,String remotedir,String localfile)
   {
      return 0;
   }

   public void addRemotePortRedirection(long UID,int clientport,String remotehost,int remoteport)
   {
   }

   public void cancelGet(int jobID)
   {

   }

   public void cancelPut(int jobID)
   {

   }

   public void closeConnection()
   {

   }

   /**
    * Does nothing, because the connection used by this class is the TechClient given to the
    * constructor.
    */
   public void connectToProxy(SHelpNodelinkPatcher patcher,SHelpNodelinkPatcher patcher2,String host,int port,NodeLink sock,InputStream in,
           OutputStream out,String techname,PasswordSpecification reconnectPassword,NLOptimisationFeed feed,BCUtil bcu,int mode,TransientTechUser techUser)
           throws Exception
   {

   }

   public boolean switchTransports(int transportL,int transport)
   {
      return false;
   }

   public boolean deleteLocalFile(String dir,String file)
   {
      return false;
   }

   public boolean deleteRemoteFile(String dir,String file)
   {
       return false;
   }

   public void deregisterListener(String converation)
   {

   }

   public void doAsyncRemoteCommand(CommandResponseListener listener,Message m)
   {

   }

   public void doElevatedAsyncRemoteCommand(CommandResponseListener listener,Message m,String performingElevatedActionMessage)
   {

   }

   public void fetchClipboard(boolean textOnly)
   {

   }

   public FileEntry[] getRemoteDir(RemoteFile path)
   {
       return null;
   }

   public String getRemoteSeparator()
   {
       return null;
   }

   public String getRemoteTempDir()
   {
       return null;
   }

   public String getRemoteHomeDir()
   {
      return null;
   }

   public FTPVolume[] getRemoteVolumes()
   {
      return null;
   }

   public void ignoreCurrentClipboard()
   {

   }

   public void listenForSingleIncoming(int port)
   {

   }

   public String getConnectedServerIp()
   {
      return null;
   }

   public int getConnectedServerPort()
   {
      return 0;
   }

   public void newConnection(String ip,int port,String username,String password)
   {

   }

   public void newConnection(String ip,int port,String httpProxy,int httpPort,String username,String password)
   {

   }

   public void newLocalFolder(String ldir,String folder)
   {

   }

   public void newRemoteFolder(String rdir,String folder)
   {

   }

   public void notifyGrabRectangleHasChanged()
   {

   }

   public void optimizeConnection()
   {

   }

   public void registerOngoingListener(CommandResponseListener listener,String conversation)
   {

   }

   public void removePortRedirection(long UID)
   {

   }

   public void renameLocalFile(String ldir,String oldname,String newname)
   {

   }

   public void renameRemoteFile(String rdir,String oldname,String newname)
   {

   }

   public void requestDuplicateBackConnection()
   {

   }

   public void requestScreen()
   {

   }
    public void requestSimpleGatewayInstallation(SimpleGatewayConfig config, boolean installShortcuts)
    {

    }
    public void requestSimpleGatewayUninstallation()
    {

    }
   public void runProgram(String program,String workingDir,boolean elevate)
   {

   }

   public void saveRemoteClipboard(File dir)
   {

   }

   public void sendAllowWiggle(boolean allowed)
   {

   }

   public void sendAsyncRemoteCommand(Message m,String conversation)
   {

   }

   public boolean sendClipboard()
   {
       return false;
   }

   public boolean sendClipboardAndPaste()
   {
       return false;
   }

   public void sendControlAltDelete()
   {

   }

   public void sendElevateMouseMove(String username,String password)
   {

   }

   public void sendElevateMouseMove()
   {

   }

   public void sendFilesAndPaste(List files)
   {

   }

   public void sendKeyCharacter(char character,int mod,int id)
   {

   }

   public void sendKeyDown(int code,int mod,int id)
   {

   }


   public void sendKeyUp(int code,int mod,int id)
   {

   }

   public void sendLockingKey(int code,boolean on)
   {

   }

   public void sendMessage(String message)
   {

   }

   public void sendMouseDown(int x,int y,int buttons,int nativebutton)
   {

   }

   public void sendMouseMove(int x,int y)
   {

   }

   public void sendMouseUp(int x,int y,int buttons,int nativebutton)
   {

   }

   public void sendMouseWheel(int clicksRotation)
   {

   }

   public void sendRemoteReboot(boolean safeModeIfPossible,boolean forceIfPossible)
   {

   }

   public void sendWhiteboard()
   {

   }

   public void setCompression(int enc)
   {

   }

   public void setControlEnabled(boolean b)
   {

   }

   public void setCurrentMouseLocation(int x,int y)
   {

   }

   public void setEncoding(int enc)
   {

   }

   public void setGUI(ClientUserInterface gui)
   {

   }

   public void setGraphicsDriverDisabled(boolean disabled)
   {

   }
   public void setScaling(int enc)
   {

   }

   public void doImmediateFileGet(String remotedir,String remotefile,ImmediateFileTransferListener listener) throws IOException {

   }

    public String getRemoteKeyMappingName() {
        return null;
    }

    public String getLocalKeyMappingName() {
        return null;
    }

    public void sendKeyCombination(SendKey sk) {
    }

    public void flushAllBufferedKeys() {
    }

    public void fetchClipboardAfterInputSent() {
    }

    public void terminate() {
    }

    public boolean setCaptureSpecialKeysState(boolean enabled,boolean block) {
        return false;
    }

    public boolean setBlankScreenState(boolean enabled, boolean block, String title, String message) {
        return false;
    }

    public boolean setBlockControlState(boolean enabled, boolean block) {
        return false;
    }

    public void setSelectedScreen(int selectedScreen) {
    }

    public void sendPermissionsRequest(String title, String message, CommandResponseListener listener) {
    }

    public KeyMapping getRemoteKeyMap() {
        return null;
    }

    public void setDefaultKeymap(String keymap) {
    }

    public void launchRemoteDebugger() {
    }

    public void setProcessHighPriority(boolean high) {
    }

    public boolean reestablishNonUdpTransport() {
        return false;
    }

    public boolean reestablishUdpTransport(boolean direct, boolean allowPortScan) {
        return false;
    }

    public MachinePrefs getConnectedMachinePrefs() {
        return null;
    }

    public void setAlterNumLock(boolean allowed) {
    }

    public boolean getCaptureSpecialKeysState() {
        return false;
    }

    /**
     * Unlike the one-argument form above, this overload is not forwarded.
     */
    public void setAeroEffectsState(boolean turningOn, boolean block)
    {
    }

    public void sendAlertRemoteUser() {
    }

    public void installCallingCard(String cardName, boolean createDesktopShortcut, boolean createMenuShortcut, boolean autoLogin) {
    }

    public boolean setMonitorOffState(boolean turningOn, boolean block) {
        return false;
    }

    /**
     * Reports false on both ends, since the same class serves both.
     */
    public boolean isTechnicianSide() {
        return false;
    }

    public void notifyTechnicianTyping(String displayName) {
    }

    /**
     * Like the other file operations here, this returns without fetching anything or calling the
     * listener.
     */
    public void doImmediateFileGet(int ID, String remotedir, String remotefile, ImmediateFileTransferListener listener) throws IOException {
    }

    public ToolBoxResult runToolBoxItem(ToolBoxItem item) {
        return null;    
    }

    public void sendFailoverRequest(String url) {
    }

    public void sendTerminalControl(char toWrite) {
    }

    public void sendTerminalControl(byte[] data, int offset, int len) {
    }

    public boolean isDirectSocketUDP() {
        return false;
    }

    public void setFlexibleUdpBandwidth()
    {
    }

    public void setFixedUdpBandwidth(double kbps)
    {
    }

	/**
	 * Empty, so no performance data is sent in either mode.
	 */
	public void sendSessionPerformanceSlice(boolean async) {}

    public boolean isSwitchingTransport() {
        return false;
    }

    /**
     * Has no effect, because no terminal is forwarded through this controller.
     */
    public void setWinSize(int columns, int rows) {
        
        
    }
}
