package com.syrorio.shelp.common.login;

import com.syrorio.shelp.customer.ParameterHandler;
import com.syrorio.shelp.proxy.ServerConfig;

import javax.swing.RootPaneContainer;

public class TechLoginHandler
{
	/**
	 * This function lauches the tech UI login dialog, and returns
	 * a TechCredentials object... including groupname.
	 * 
	 * @param rpc RootPaneContainer we are using as a parent
	 * @param defaultCredentials Credentials shown initially in the dialog
	 * @param baseurl Base URL of the server
	 * @param first Whether this is the first login attempt
	 * @param previousPasswordIncorrect Whether the previous password was rejected
	 * @return TechCredentials object with data, or null if no username was given
	 * @throws Exception Thrown if the server parameters cannot be retrieved
	 */
	public static TechCredentials requestLoginCredentials(RootPaneContainer rpc,TechCredentials defaultCredentials, String baseurl,boolean first,boolean previousPasswordIncorrect) throws Exception
	{
		// baseurl must not be null. A trailing slash is added so ParameterHandler always receives
		// a base ending in "/".
		System.out.println("Launching TechUiLoginDialog");
		//Groups offered in the dialog, if any
		String groupsList[]=null;

		//Append a forward slash if necessary
		if(!baseurl.endsWith("/")) baseurl=baseurl+"/";

		//Construct the parameter handler
		ParameterHandler ph=new ParameterHandler(rpc,baseurl);

		//Retrieve parameters
		try
		{
			ph.retrieveParametersFromServer();
		}
		catch(Exception x)
		{
			// The original cause is dropped, so every retrieval failure reaches the caller as
			// "Unable to contact server".
			throw new Exception("Unable to contact server");
		}

		String groupsString=ph.getParameter("tech_groups");
		// Without a tech_groups parameter, groupsList stays null and the dialog is given no
		// groups.
		if(groupsString!=null)
		{
			groupsList=ServerConfig.parseGroupList(groupsString);
		}

		//Credentials
		TechCredentials creds=new TechCredentials();
		
		//Run the login glass dialog
		System.out.println("Launching Login dialog");
		TechUiLoginGlassDialog login=new TechUiLoginGlassDialog(rpc,defaultCredentials,groupsList,first,previousPasswordIncorrect);
			
		//Print details
		System.out.println("Login Name: "+login.getUName());
		System.out.println("Login Group: "+login.getGroup());
		// Only whether a password exists is logged, never its value.
		System.out.println("Login Pass: "+((login.getPass()==null)?"(NO PASSWORD)":"(PASSWORD SPECIFIED)"));
		
		//Good?
		if(login.getUName()==null)
			return null;
		
		//Now set the credentials
		creds.password=login.getPass();
		// A missing password becomes "" so callers get a non-null string. Such credentials still
		// fail isValid().
		if(creds.password==null) creds.password="";
		creds.username=login.getUName();
		// sessionID is left at 0 here.
		creds.group=login.getGroup();
		
		//Done
		return creds;		
	}
	
}
