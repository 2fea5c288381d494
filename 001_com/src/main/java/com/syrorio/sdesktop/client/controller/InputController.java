/*
 * Reads messages from the server on its own thread and dispatches each one by type to the
 * controller or the user interface. The loop ends at the first read failure or other Throwable,
 * logs or prints it, and sets die. Types not listed in handleMessage are ignored.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sgateway.ServiceConfigureGlassDialog;
import com.syrorio.shelp.common.Language;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;

/**The InputController reads messages that the server may send
 * to the client at any time.
 * <br><br>
 * It interprets messages and notifies the Controller or the user interface
 * of appropriate actions (i.e. notifies that an FTP job is finished, etc.)
 */
public class InputController extends Thread implements GC, MSG
{
Controller controller;
ClientUserInterface gui;
MessageReader min;
boolean die = false;


public void log(String msg, String details)
{
}




public InputController(Controller controller, ClientUserInterface gui, MessageReader min)
{
this.controller = controller;
this.gui = gui;
this.min = min;
}

public void run() 
{ 
Message m = null;
try
{
while(true)
{
m = min.read();
handleMessage(m);
}
}
catch(IOException e) 
{ 
// log has an empty body, so for an I/O failure only the printouts below show anything.
log(Language.DEFLANG.getString("CONNECTION_TERMINATED"), Language.DEFLANG.getString("CONNECTION_TERMINATED_DETAILS")); 
if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL)
{
	System.out.println("(Input Controller) LAST MESSAGE:" + m);
	e.printStackTrace(); 
}
else
{
	System.out.println("[InputController] " + e);
}
}
catch(Throwable e)
{
System.out.println("(Input Controller) LAST MESSAGE:" + m);
e.printStackTrace();
}
// Reached after any failure, because the loop itself never exits normally.
die = true; 
}

public void handleMessage(Message m) throws IOException
{
if(m.getType() == 122333)
	gui.showServerDisabledMessage();
else if(m.getType() == 458792)
	controller.ftpJobFinished(m.getAsInt(0));
else if(m.getType() == 113595)
	gui.disableDesktop();
else if(m.getType() == 109226)
{
	// Fields are read in order with a running index; for example URL, true, host, port, false
	// consumes five values and blanks the proxy credentials.
	int index = 0;
	ServiceConfigureGlassDialog.DEF_SERVER_URL = (String)m.get(index++);
	boolean hasProxy = m.getAsBoolean(index++);
	if(hasProxy)
	{
		ServiceConfigureGlassDialog.DEF_PROXY_HOST = m.getAsString(index++);
		ServiceConfigureGlassDialog.DEF_PROXY_PORT = m.getAsInt(index++);
		boolean hasCredentials = m.getAsBoolean(index++);
		if(hasCredentials)
		{
			ServiceConfigureGlassDialog.DEF_PROXY_USERNAME = m.getAsString(index++);
			ServiceConfigureGlassDialog.DEF_PROXY_PASSWORD = m.getAsString(index++);
		}
		else
		{
			ServiceConfigureGlassDialog.DEF_PROXY_USERNAME = "";
			ServiceConfigureGlassDialog.DEF_PROXY_PASSWORD = "";
		}
	}
	else
	{
		// Without a proxy only host and port are reset, with port falling back to 8080.
		ServiceConfigureGlassDialog.DEF_PROXY_HOST = "";
		ServiceConfigureGlassDialog.DEF_PROXY_PORT = 8080;
	}
}
else if(m.getType() == 104857)
{
	boolean canUninstallSg = (Boolean)m.get(0);
	if(canUninstallSg) System.out.println("[InputController] Can uninstall SG");
	else System.out.println("[InputController] Cannot uninstall SG");
	gui.setCanUninstallSG(canUninstallSg);
}
}


}
