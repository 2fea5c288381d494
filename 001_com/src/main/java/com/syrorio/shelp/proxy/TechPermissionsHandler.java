/*
 * Tracks whether screen viewing and control still await approval, with both seeded from the group
 * permissions. The approval methods clear these flags, and the can methods derive access from
 * them.
 */
package com.syrorio.shelp.proxy;

public class TechPermissionsHandler
{
	private boolean needToRequestScreen;
	private boolean needToRequestControl;
	private TechGroupPermissions permissions;
	
	public TechPermissionsHandler( TechGroupPermissions permissions, boolean technicianWishsToRequestControl )
	{
		this.permissions = permissions;
		// Control must be requested if the group requires it or the technician asks to.
		needToRequestControl = permissions.mustRequestControl() || technicianWishsToRequestControl;
		needToRequestScreen = permissions.mustRequestScreen();
	}
	
	public boolean needToRequestControl()
	{
		return needToRequestControl;
	}

	public boolean needToRequestScreen()
	{
		return needToRequestScreen;
	}

	public boolean canControl()
	{
		if ( canView() && permissions.canControlSessions() && !needToRequestControl )
			return true;
		else
			return false;
	}

	/**
	 * Ignores a pending control request. With mustRequestControl set and the screen visible this
	 * is true, while canControl stays false until requestControlApproved.
	 */
	public boolean canControlOrRequestControl()
	{
		if ( canView() && permissions.canControlSessions() )
			return true;
		else
			return false;
	}

	public boolean canView()
	{
		return !needToRequestScreen;
	}

	public void requestControlApproved()
	{
		needToRequestControl = false;
	}
	
	public void requestScreenApproved()
	{
		needToRequestScreen = false;
	}

	public TechGroupPermissions getPermissions()
	{
		return permissions;
	}
}
