/*
 * Holds one technician account and answers the server's questions about it: whether a login and
 * password match, which groups and permissions apply, and which customers, machines and shared
 * toolboxes it may see. Group membership is an array of TechGroup that most checks scan. For the
 * permission checks, a technician with no groups is unrestricted, while a technician with groups
 * needs at least one group that grants the permission. Visibility combines the technician's own
 * filters with those of the group chosen at login. Permissions for a machine are merged from every
 * group whose filters show it. The avatar is stored in a per-login folder under
 * configuration/technicians and cached in memory after the first read.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.Filter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import utils.stream.StreamUtils;
import utils.xml.XML14Util;

public class TechUser implements Comparable<TechUser>
{
	/**
	 * Reserved uniqueID values; 0 is the value isServerAdmin tests for, so any account with
	 * uniqueID 0 is treated as the server administrator.
	 */
	public static int ANONYMOUS_ID = -2;
	public static int UNKNOWN_ID = -1;
	public static int SIMPLEHELP_ADMIN_ID = 0;

	/**
	 * Identity used by equals, getUserID and the toolbox owner check; two TechUser objects with
	 * the same ID are equal whatever their other fields hold.
	 */
	public int uniqueID;
	public String displayName;
	public String login;
	public String techPassword;
    public String emailAddress;

    /**
     * These start as empty arrays; canLoggedInTechUserSee treats an empty list and a null list
     * alike, as no filtering from that side.
     */
    private CustomerFilter[] customerFilters = new CustomerFilter[]{};
    private MachineFilter[] machineFilters = new MachineFilter[]{};

	/**
	 * addGroup and removeGroup replace this array rather than editing it in place; authenticate,
	 * resolveChosenGroupToNamedGroup and the visibility and permission methods read its length
	 * without a null check.
	 */
	public TechGroup[] groups = new TechGroup[]{};

	/**
	 * Cache filled by getAvatar and setAvatar; being transient, it is left out of Java
	 * serialization, so a deserialized copy rereads the file on first use.
	 */
	public transient byte[] avatarImageBytes = null;
	private boolean isAnonymous;
	/**
	 * When false, authenticate skips the stored password and relies on group-level authentication
	 * alone.
	 */
	private boolean allowLocallyAuthenticatedLogins = true;

	private boolean accountEnabled = true;


	/**
	 * The display name may be null; getDefaultName then falls back to the login.
	 */
	public TechUser(int uniqueIdArg, String defaultName, String login, String pwd, String emailAddressArg,
					boolean isAnonymous, boolean allowLocallyAuthenicatedLogins, boolean enabled)
	{
		this.uniqueID = uniqueIdArg;
		this.displayName = defaultName;
		this.login = login;
		this.techPassword = pwd;
		this.accountEnabled = enabled;
        this.emailAddress = emailAddressArg;
		this.isAnonymous = isAnonymous;
        this.allowLocallyAuthenticatedLogins = allowLocallyAuthenicatedLogins;
	}

	/**
	 * Equality looks only at uniqueID, while compareTo orders by the toString text instead.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof TechUser)
		{
			if (((TechUser)obj).uniqueID == this.uniqueID)
				return true;
		}
		return false;
	}

	public int getUserID() { return uniqueID; }

	public boolean isServerAdmin()
	{
		if (uniqueID == 0)
			return true;
		return false;
	}

	public boolean isAnonymous() { return isAnonymous; }
	public boolean allowLocallyAuthenticatedLogins() { return allowLocallyAuthenticatedLogins; }

    public CustomerFilter[] getCustomerFilters() { return customerFilters; }
    public MachineFilter[] getMachineFilters() { return machineFilters; }

	public String getDefaultName()
	{
		if (displayName == null)
			return login;
		return displayName;
	}
        
    /**
     * True when the technician has no groups; otherwise true only if at least one group grants
     * remote support. canUseSG and canInstallSGServices follow the same pattern for their own
     * permissions.
     */
    public boolean canUseSH()
    {
        boolean canDo = true;
        if (groups != null && groups.length > 0)
        {
            canDo = false;
            for (int i = 0; i < groups.length; i++)
            {
                TechGroup tg = groups[i];
                if (tg.getPermissions().canRemoteSupport())
                    return true;
            }
        }
        return canDo;
    }

    public boolean canUseSG()
    {
        boolean canDo = true;
        if (groups != null && groups.length > 0)
        {
            canDo = false;
            for (int i = 0; i < groups.length; i++)
            {
                TechGroup tg = groups[i];
                if (tg.getPermissions().canRemoteAccess())
                    return true;
            }
        }
        return canDo;
    }
	public void setDefaultName(String defaultName) { this.displayName = defaultName; }

	public String getLogin() {	return login; }
	public void setLogin(String login) { this.login = login; }

	public String getPassword()	{ return techPassword; }
	
	public void setGroups(TechGroup[] groupSet) { this.groups = groupSet; }

	public TechGroup[] getGroups() { return this.groups; }
    
	/** Choose the group this tech user will log into. For tech users belonging to exactly
	 * one group we will always choose their group - tech users belonging to more groups
	 * will have their group chosen based on the selector (loggedInContext). */
	public TechGroup resolveChosenGroupToNamedGroup(TechGroup loggedInContext)
	{
		// A context the technician does not belong to is ignored rather than rejected, and the
		// method falls through to the single-group rule below.
		if (loggedInContext != null)
		{
			//we're logged in and the tech selected a specific group as context, did they select correctly?
			if (isInGroup(loggedInContext))
				return loggedInContext;
		}

		// With several groups and no valid context, no group can be chosen, so null is returned.
		if (groups.length == 1)
			return groups[0];
		return null;
	}

	public void setPassword(String password) { this.techPassword = password; }
	
	/**
	 * Builds "displayName - login  [ g1, g2 ]"; for example, Ann with login ann in Sales and Ops
	 * gives "Ann - ann  [ Sales, Ops ]". A null display name appears as the text null.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(displayName);

		if (login != null)
			buffer.append(" - " + login);

		if (groups == null || groups.length==0)
			return buffer.toString();

		buffer.append("  [ ");
		for (int i = 0; i < groups.length; i++)
		{
			if (i > 0)
				buffer.append(", ");
			buffer.append( groups[i].name);
		}
		buffer.append(" ]");
		return buffer.toString();
	}
	public int compareTo(TechUser other)
	{
		// Ordering uses the whole toString text, so users sort by display name first, then by
		// login, then by group list.
		return this.toString().compareTo(other.toString());
	}
			
	public String getEmail() { return emailAddress; }

    public String getFullEmailAddress()
    {
        if (emailAddress != null)
        {
            // An address that already contains '<' is taken as fully formatted; otherwise it is
            // wrapped with the display name, so display name Ann and address A give "Ann" <A>.
            if (emailAddress.indexOf('<') == -1)
                return "\"" + displayName + "\" <" + this.getEmail() + ">";

            return emailAddress;
        } else
        {
            // Without its own address, the server's configured SMTP sender name and address are
            // used.
            return "\"" + ServerConfig.get().smtpFromName + "\" <" + ServerConfig.get().smtpFromEmail + ">";
        }
    }

    public void addGroup(TechGroup techGroup)
	{
		// A null array is first replaced by an empty one so the copy below can run.
		if (groups == null)
			groups = new TechGroup[] {};
		// Duplicates are ignored; membership is decided by TechGroup.equals.
		if (!isInGroup(techGroup))
		{
			TechGroup[] newGroups = new TechGroup[groups.length + 1];
			System.arraycopy(groups, 0, newGroups, 0, groups.length);
			newGroups[groups.length] = techGroup;
			groups =newGroups;
		}
	}
	public void removeGroup(TechGroup techGroup)
	{
		if (groups == null)
			return;
		if (isInGroup(techGroup))
		{
			// The new array is exactly one shorter, which relies on the group appearing only once;
			// addGroup keeps it that way.
			TechGroup[] newGroups = new TechGroup[groups.length - 1];
			int count = 0;
			for (int i = 0; i < groups.length; i++)
			{
				if (!techGroup.equals(groups[i]))
					newGroups[count++] = groups[i];
			}
			groups = newGroups;
		}
	}
	/**
	 * Matches on group ID, whereas the overload below relies on TechGroup.equals.
	 */
	public boolean isInGroup(int groupID)
	{
		if (groups == null)
			return false;
		for (int i = 0; i < groups.length; i++)
		{
			if (groups[i].getGroupID() == groupID)
				return true;
		}
		return false;
	}
	public boolean isInGroup(TechGroup techGroup)
	{
		if (groups == null)
			return false;
		for (int i = 0; i < groups.length; i++)
		{
			if (techGroup.equals(groups[i]))
				return true;
		}
		return false;
	}
	
	public boolean authenticate(String tusername, String pass, TechGroup groupArg, LoginType loginType)
	{
		// A disabled account fails before any other check, even with correct credentials.
		if (!accountEnabled)
			return false;
		String username = tusername;
		// The login must match exactly, case included.
		if (!username.equals(this.getLogin()))
        {
			return false;
        }

		Debugger.info("[Authentication] Technician '"+username+"' found.");

		// The requested group is checked only for technicians in more than one group; with a
		// single group or a null groupArg, this step is skipped.
		if (groups.length > 1 && groupArg != null)
		{
			Debugger.info("[Authentication] "+username+" is a member of more than 1 group.");
			Debugger.info("[Authentication] Checking membership of group '"+groupArg+"'");
			boolean foundGroup = false;
			for (int i = 0; i < groups.length; i++)
			{
				if (groupArg.equals(groups[i]))
				{
					foundGroup = true;
					break;
				}
			}
			if (!foundGroup)
			{
				Debugger.info("[Authentication] Technician not a member of "+groupArg.name+".");
				Debugger.info("[Authentication] Denying access since provided group does not match user's group.");
				return false;
			}
		}

        if (allowLocallyAuthenticatedLogins())
        {
            if (this.getPassword() != null)
            {
                // A local password match records login type 1 in the caller's LoginType and ends
                // the check.
                if (pass.equals(this.getPassword()))
                {
                    loginType.loginType = 1;
                    return true;
                }
            }
            Debugger.info("[Authentication] Password mismatch - checking group level authentication.");
        }
        else
        {
            System.out.println("[Authentication] Tech user " + username + " is not allowed to log in with SimpleHelp credentials - checking group level authentication.");
        }

        // Reached when there is no local match or local logins are disallowed; groups are tried in
        // array order, and the first that accepts the credentials wins.
        TechGroup[] techgroups = this.getGroups();
        for (int techIndex = 0; techIndex < techgroups.length; techIndex++)
        {
            if (techgroups[techIndex].authenticate(username, pass, loginType))
                return true;
        }
        return false;
	}

    // check for the customer/machine listing functionality - True if the customer may be shown.
	public boolean canTechUserSeeCustomerFromAnyGroup(Customer customer)
	{
        // Visible if any one group's filters allow it. The last call applies the technician's own
        // filters alone and only covers technicians with no groups.
        for (int i = 0; i < this.groups.length; i++)
	        if (this.canLoggedInTechUserSeeCustomer(customer, this.groups[i]))
	            return true;

        return this.groups.length == 0 && this.canLoggedInTechUserSeeCustomer(customer, null);
	}

    // check for the customer/machine listing functionality - True if the customer may be shown.
    public boolean canLoggedInTechUserSeeCustomer(Customer customer, TechGroup loggedInContext)
    {
        if (loggedInContext != null)
            return canLoggedInTechUserSee(customer, this.customerFilters, loggedInContext.getCustomerFilters());
        else
            return canLoggedInTechUserSee(customer, this.customerFilters, null);
    }
    /**
     * Tech filters are scanned first, then group filters, and the first filter whose include
     * matches decides between show and hide. When none match, the object is visible only if both
     * lists are empty or every filter in both lists is a hide filter. Example: tech filters [hide
     * A] and a machine B that matches none gives visible; with [show A] instead, B is hidden.
     */
    private static boolean canLoggedInTechUserSee(AbstractMachine am, Filter[] techFilters, Filter[] groupFilters)
    {
        boolean areAllHide = true;
        boolean groupAreAllHide = true;
        int filterCount = 0;
        int groupFilterCount = 0;
        if (techFilters != null)
        {
            filterCount = techFilters.length;
            for (Filter filter : techFilters)
            {
                if (filter.include(am))
                    return filter.isShow();

                if (filter.isShow())
                    areAllHide = false;
            }
        }

        if (groupFilters != null)
        {
            groupFilterCount = groupFilters.length;
            for (Filter filter : groupFilters)
            {
                if (filter.include(am))
                    return filter.isShow();

                if (filter.isShow())
                    groupAreAllHide = false;
            }
        }

        if (filterCount == 0 && groupFilterCount == 0)
            return true;
        else
        {
            boolean canSee = areAllHide;
            boolean groupCanSee = groupAreAllHide;
            return canSee && groupCanSee;
        }
    }

    public boolean canLoggedInTechUserSeeMachine(Machine machine, TechGroup loggedInContext)
    {
        if (loggedInContext != null)
            return canLoggedInTechUserSee(machine, this.machineFilters, loggedInContext.getMachineFilters());
        else
            return canLoggedInTechUserSee(machine, this.machineFilters, null);
    }


    /**
     * canUseSH must pass first, so a technician whose groups grant persistent-connection install
     * but not remote support is refused.
     */
    public boolean canInstallSGServices()
    {
        if (!this.canUseSH())
            return false;

        boolean canDo = true;
        if (this.groups != null && this.groups.length > 0)
        {
            canDo = false;
            for (int i = 0; i < this.groups.length; i++)
            {
                TechGroup tg = this.groups[i];
                if (tg.getPermissions().canInstallPersistentConnection())
                    return true;
            }
        }
        return canDo;
    }

	/**
	 * Group names are joined by commas without spaces, for example "Sales,Ops"; the result is the
	 * empty string, never null, when there are no groups.
	 */
	public String getGroupsAsString()
	{
		if (groups == null || groups.length == 0)
			return "";

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < groups.length; i++)
		{
			TechGroup group = groups[i];
			if (i>0)
				buffer.append(",");
			buffer.append(group.name);
		}
		return buffer.toString();
	}

	/**
	 * Collects the permissions of each group that has no machine filters, or whose first matching
	 * machine filter is a show filter. A group whose filters match nothing is left out.
	 */
	public TechGroupPermissions getMixedPermissionsFor(TechGroup loggedInGroup, Machine machine)
	{
		ArrayList<TechGroupPermissions> allPerms = new ArrayList<TechGroupPermissions>();
		for (int i=0; i<groups.length; i++) {
			if (groups[i] == null)
				continue;
			
			boolean nofiltering = false;
			boolean specificallyShown = false;
			MachineFilter[] machineFilters = groups[i].getMachineFilters();
			 if (machineFilters == null || machineFilters.length == 0) {
				nofiltering = true;
			 } else {
				for (int j = 0; j < machineFilters.length; j++) {
					if (machineFilters[j].include(machine)) {
						specificallyShown = machineFilters[j].isShow();
						break;
					}
				}
			 }				
				if (nofiltering || specificallyShown)
					allPerms.add(groups[i].permissions);
		}
		
		// When no group applies, the logged-in group's permissions are used, or a new default
		// TechGroupPermissions when there is no logged-in group.
		if (allPerms.size()==0)
			if (loggedInGroup == null)
				return new TechGroupPermissions();
			else
				return loggedInGroup.permissions;
		
		// With one match, that group's permissions object is returned as is; with more, each
		// further entry is folded in with mergeWithAndCopy in group order.
		TechGroupPermissions tg = allPerms.get(0);
		for (int i=1; i<allPerms.size(); i++)
		{
			TechGroupPermissions merge = allPerms.get(i);
			tg = tg.mergeWithAndCopy(merge);
		}
		return tg;
	}
	
	/**
	 * Group name, permissions, default SG service name and file size limit come only from the
	 * logged-in group, and they stay unset when it is null.
	 */
	public TransientTechUser getTransientProperties(TechGroup loggedInGroup, LoginType loginType)
	{
		TransientTechUser techUser = new TransientTechUser();
		techUser.username = this.getLogin();
		techUser.uniqueID = this.uniqueID;
		if (loggedInGroup != null)
		{
			techUser.groupName = loggedInGroup.name;
			techUser.permissions = loggedInGroup.permissions;
			techUser.defaultSGMachineName = loggedInGroup.getDefaultSGServiceName();
			techUser.maxFileTransferSize = loggedInGroup.maxFileSize;
		}
		if (this.getEmail()!=null)
			techUser.emailAddress = this.getEmail();
		if (this.getGroupsAsString()!=null)
			techUser.groupList = this.getGroupsAsString();
		if (this.getDefaultName()!=null)
			techUser.displayName = this.getDefaultName();
        techUser.isAnonymousLogin = this.isAnonymous;
		techUser.loginType = loginType.loginType;
        return techUser;
	}

	/**
	 * One tab per indent level, then "login (displayName)(groups)" and a newline; for example,
	 * indent 1 gives a tab followed by "ann (Ann)(Sales,Ops)" and a newline.
	 */
	public String getLogString(int indentTabCount)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<indentTabCount; i++)
			buffer.append("\t");

		buffer.append(login).append(" (").append(this.displayName).append(")").append("(").append(this.getGroupsAsString()).append(")");
		buffer.append("\n");
		return buffer.toString();
	}

	public void setAvatar(byte[] imageBytes) throws IOException
	{
		// The path is relative to the working directory and keyed by the current login.
		File dir = new File("configuration/technicians/"+login);
		dir.mkdirs();
		
		File avatar = new File(dir, "avatar");
		// A null image removes the stored file, and the cache is cleared below.
		if (imageBytes == null)
			avatar.delete();
		else
		{
			FileOutputStream fout = new FileOutputStream(avatar);
			try
			{
				fout.write(imageBytes);
			}
			finally
			{
				fout.close();
			}
		}
		// The cache is updated only after the write completes; a failed write throws before this
		// line and leaves the previous cached value.
		avatarImageBytes = imageBytes;
	}
	
	public byte[] getAvatar() throws IOException 
	{
		if (avatarImageBytes != null)
			return avatarImageBytes;
					
		// Returns null when the folder or the file is absent; a successful read is cached, so
		// later calls skip the disk.
		File dir = new File("configuration/technicians/"+login);
		if (!dir.exists())
			return null;

		File avatar = new File(dir, "avatar");
		if (!avatar.exists())
			return null;
		
		avatarImageBytes = StreamUtils.readAll(new FileInputStream(avatar));
		return avatarImageBytes;
	}
	
	public void cleanupUsedResources()
	{
		File dir = new File("configuration/technicians/"+login);
		// Removes the whole per-login folder, avatar included; the in-memory avatar cache is left
		// as it is.
		FileUtils.deleteDirectoryAndContents(dir);
	}
	public void setAllowLocallyAuthenicatedLogins(boolean allowLocallyAuthenticatedLogins)
	{
		this.allowLocallyAuthenticatedLogins = allowLocallyAuthenticatedLogins;
	}

	public void setAccountEnabled(boolean enable)
	{
		this.accountEnabled = enable;
	}
	public boolean isAccountEnabled() { return accountEnabled; }

    public void setCustomerFilters(CustomerFilter[] filters) { this.customerFilters = filters; }
    public void setMachineFilters(MachineFilter[] filters) { this.machineFilters = filters; }

	public void appendToXML(StringBuffer ret, int indentTabCount)
	{
		// Writes a single techUser text node holding the toString text.
		XML14Util.appendTextNode(ret, indentTabCount, "techUser", this.toString());
	}

    public boolean canUseSharedToolbox(ToolBoxGroup tb)
    {
        if (tb == null)
            return false;

        if (CentralDebugging.PX_TOOLBOX)
            System.out.println("[TechUser] canUseSharedToolbox("+tb+") - sharedOwnerID:"+tb.getSharedOwnerID()+" userID:"+getUserID()+" sharingMode:"+tb.getSharingMode());

        // The owner never gets a toolbox through sharing; only other technicians do.
        if (tb.getSharedOwnerID() == getUserID())
            return false;

        // sharing mode 0: shared with nobody
        if (tb.getSharingMode() == 0)
            return false;

        // sharing mode 2: shared with everyone
        if (tb.getSharingMode() == 2)
            return true;

        // sharing mode 1: shared with technicians in the owner's groups
        if (tb.getSharingMode() == 1)
        {
            // The owner is looked up by ID, and an unknown owner denies access; otherwise at least
            // one group shared by this technician and the owner is needed.
            TechUser toolBoxOwner = ServerConfig.get().getTechUserByID(tb.getSharedOwnerID());
            if (toolBoxOwner == null)
                return false;
            for (TechGroup group : this.groups)
                if (toolBoxOwner.isInGroup(group))
                    return true;

            return false;
        }

        // by default deny toolboxes
        return false; 
    }
}
