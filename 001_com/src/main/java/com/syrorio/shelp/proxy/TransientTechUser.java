/*
 * Holds a snapshot of a technician's account, group and permission data that can be sent as a
 * Message. toMessage writes twelve entries in a fixed order, with permissions as a nested message,
 * and fromMessage reads them by index in the same order, so the two methods must change together.
 * avatarBytes is not part of the message. The other methods derive the display name,
 * password-change rights, a default machine name and session-termination rights from these fields.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.types.AbstractSession;

import java.io.IOException;

import utils.message.Message;

public class TransientTechUser
{
    /**
     * The ID 0 marks the server admin; see isServerAdmin.
     */
    public int uniqueID = -1;
    public int loggedInGroupID = -1;
    public String displayName = "";
    public String username = "";
    public String groupName = "";
    public String emailAddress = "";
    public String groupList = "";
    public boolean isAnonymousLogin = false;
    public transient byte[] avatarBytes = null;
    
    public TechGroupPermissions permissions = new TechGroupPermissions();
    public int loginType;
    public String defaultSGMachineName;
	/**
	 * The value -1 means no limit.
	 */
	public long maxFileTransferSize = -1;
    
    @Override
    public String toString()
    {
        // Falls back to username when displayName is null or empty. Unlike getDisplayName, it
        // never uses the admin name.
        if (displayName == null || displayName.length() == 0)
        {
            return username;
        }
        else
        {
            return displayName;
        }
    }
    
    public static TransientTechUser fromMessage (Message m) throws IOException
    {
        TransientTechUser user = new TransientTechUser();
        int i = 0;
        user.uniqueID = m.getAsInt(i++);
        user.loggedInGroupID = m.getAsInt(i++);
        user.displayName = m.getAsString(i++);
        user.username = m.getAsString(i++);
        user.emailAddress = m.getAsString(i++);
        user.groupList = m.getAsString(i++);
        user.isAnonymousLogin = m.getAsBoolean(i++);
        user.loginType = m.getAsInt(i++);
        // The permissions sit at index 8 as a nested Message, matching what permissions.toMessage
        // wrote.
        user.permissions = TechGroupPermissions.fromMessage((Message) m.get(i++));
        user.defaultSGMachineName = m.getAsString(i++);
        user.groupName = m.getAsString(i++);
        user.maxFileTransferSize = m.getAsLong(i++);
        
        return user;
    }
    
    public Message toMessage ()
    {
        Message m = new Message();
        m.append(uniqueID);
        m.append(loggedInGroupID);
        m.append(displayName);
        m.append(username);
        m.append(emailAddress);
        m.append(groupList);
        m.append(isAnonymousLogin);
        m.append(loginType);
        m.append(permissions.toMessage());
        m.append(defaultSGMachineName);
        m.append(groupName);
        m.append(maxFileTransferSize);
        
        return m;
    }
    
	public boolean isMaxFileTransferSizeLimited() {
		// Any value other than -1 counts as a limit, including 0.
		if (maxFileTransferSize != -1)
			return true;
		else
			return false;
	}
	
    public boolean techUserCanChangePassword ()
    {
        // All three checks must pass: not the admin, not an anonymous login, and login type 1.
        if (isServerAdmin()) {
            return false;
        }
        if (isAnonymousLogin) {
        	return false;
        }
        // Only login type 1 allows password changes
        if (loginType != 1) {
        	return false;
        }
        return true;
    }
    
    public boolean isServerAdmin () {
        return uniqueID == 0;
    }
    
    public String getDisplayName() {
        if (displayName != null && displayName.length() > 0)
        {
            return displayName;
        } else {
            if (this.isServerAdmin()) {
            	return OemBranding.OEM_ADMIN_USERNAME;
            } else {
                return username;
            }
        }
    }
    
    public TechGroupPermissions getPermissions () {
        return permissions;
    }
    
    public String getUsername () {
        return username;
    }
    
    public String setSubstitutedSGName()
    {
        // For example, "${TechnicianName}-PC" with displayName "Ann" becomes "Ann-PC". The result
        // is trimmed after each replacement, and a null template gives null.
        String temp = defaultSGMachineName;
        if (temp == null)
        {
            return null;
        }
        
        temp = temp.replace("${TechnicianName}", displayName).trim();
        temp = temp.replace("${TechnicianGroup}", groupName).trim();
        
        return temp;
    }
    
    public boolean canTerminateSession (AbstractSession session)
    {
        TechGroupPermissions permissions = getPermissions();
        // A null permissions object or the right to terminate other users' sessions allows
        // termination. Otherwise termination is allowed only when the usernames match, and any
        // exception gives false.
        if (permissions == null)
        {
            return true;
        }
        
        if (permissions.canTerminateOtherUsersSessions())
        {
            return true;
        }
        
        try
        {
            if (getUsername().equals(session.getTechnicianUsername()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        return false;
    }
}
