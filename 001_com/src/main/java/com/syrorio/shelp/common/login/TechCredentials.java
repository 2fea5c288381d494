package com.syrorio.shelp.common.login;

/**
 * Plain mutable holder with public fields. A null or empty string counts as unset.
 */
public class TechCredentials
{
	public String username=null;		//Username used to logon with
	public String password=null;		//Password used to logon with
	public String group=null;			//Group to be queued to
	/**
	 * Stays 0 when the empty constructor is used.
	 */
	public long sessionID = 0L;			//Session ID we are using
	
	/**
	 * Empty constructor
	 */
	public TechCredentials() { }
	
	/**
	 * Full constructor
	 * @param _username Username of the technician
	 * @param _password Password used to logon with
	 * @param _group Group to be queued to
	 * @param _id Session ID we are using
	 */
	public TechCredentials(String _username,String _password, String _group, long _id)
	{
		username=_username;
		password=_password;
		group=_group;
		sessionID = _id;
	}
	
	/**
	 * Checks whether a non-empty username is set.
	 * @return true if the username is set
	 */
	public boolean hasUsername()
	{
		if(username!=null && username.length()>0)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks whether a non-empty password is set.
	 * @return true if the password is set
	 */
	public boolean hasPassword()
	{
		if(password!=null && password.length()>0)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks whether a non-empty group is set.
	 * @return true if the group is set
	 */
	public boolean hasGroup()
	{
		if(group!=null && group.length()>0)
			return true;
		else
			return false;
	}

	/**
	 * Only credentials we really need are username and password.
	 * @return true if both are non-empty
	 */
	public boolean isValid()
	{
		// Group and sessionID are not required. An empty password fails this check, even when it
		// was set to "" rather than left null.
		if(username!=null && password!=null && username.length()>0 && password.length()>0)
			return true;
		else
			return false;
	}

}
