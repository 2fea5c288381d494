/*
 * Holds one group's settings (name, hostname, customer and machine filters, concurrency and
 * file-size limits, two-tier email settings, permissions) and checks logins against them.
 * authenticate tries LDAP, then the group password, then RADIUS, and stops at the first one that
 * succeeds. It writes a code for the method that succeeded into the caller's LoginType.
 * Server-wide LDAP and RADIUS connection settings come from ServerConfig, while the group supplies
 * its own LDAPProperties and password. Groups sort by name through compareTo.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.SHRadiusAuthenticator;

/**
 * Raw Comparable, so compareTo accepts any object and compares against that object's toString.
 */
public class TechGroup implements Comparable{

	public int uniqueID;
	String name;
	String techGroupHostname;
	CustomerFilter[] customerFilters;
	MachineFilter[] machineFilters;
	boolean isPassword = false;
	String password = null;
	boolean isLDAP = false;
	LDAPProperties ldapProperties;
	boolean isTwoTier;
	/**
	 * Default code length of 8, which passes the length check in isValidTwoTierConfiguration.
	 */
	int twoTierCodeLength = 8;
	String twoTierSubject;
	String twoTierBody;
	boolean twoTierRememberMachine = false;
	boolean allowAnonymousLogins = true;
	
	/**
	 * A value of -1 means no limit. The is...ConcurrencyLimited methods read these pairs of
	 * fields.
	 */
	int maxShGroupConcurrency = -1;
	int maxShUserConcurrency = -1;
	int maxSgGroupConcurrency = -1;
	int maxSgUserConcurrency = -1;
	
	/**
	 * A value of -1 means no size limit. Any other value, including 0, makes
	 * isMaxFileTransferSizeLimited return true.
	 */
	long maxFileSize = -1;
	
	TechGroupPermissions permissions;
	
	String groupSpecificHostname = null;
	private String defaultSGServiceName;
	private String defaultVideoPassword;
	private boolean isRadius;


	/**
	 * LDAP properties and permissions are created here, so their getters never return null. The
	 * filter arrays stay null until their setters are called.
	 */
	public TechGroup(int uniqueID, String name){
		this.uniqueID = uniqueID;
		this.name = name;
		this.ldapProperties = new LDAPProperties();
		this.permissions = new TechGroupPermissions();
	}
	
	/**
	 * Limited if either value differs from -1. For example, group -1 and user 3 gives true; both
	 * -1 gives false.
	 */
	public boolean isShConcurrencyLimited(){
		if (maxShGroupConcurrency == -1 && maxShUserConcurrency==-1) return false;
		else return true;
	}
	public boolean isSgConcurrencyLimited(){
		if (maxSgGroupConcurrency==-1 && maxSgUserConcurrency==-1) return false;
		else return true;
	}
	public boolean isMaxFileTransferSizeLimited() {
		if (maxFileSize==-1) return false;
		return true;
	}
	public void setMaxFileTransferSize(long size){
		System.out.println("[TechGroup] The maximum file transfer size has been set for "+getName()+" to "+size);
		maxFileSize=size;
	}
	public long getMaxFileTransferSize(){
		return maxFileSize;
	}
	public void setMaxShGroupConcurrency(int concurrency){
		maxShGroupConcurrency = concurrency;
	}
	public void setMaxShUserConcurrency(int concurrency){
		maxShUserConcurrency = concurrency;
	}
	public int getMaxShGroupConcurrency(){
		return maxShGroupConcurrency;
	}
	public int getMaxShUserConcurrency(){
		return maxShUserConcurrency;
	}
	public void setMaxSgGroupConcurrency(int concurrency){
		maxSgGroupConcurrency = concurrency;
	}
	public void setMaxSgUserConcurrency(int concurrency){
		maxSgUserConcurrency = concurrency;
	}
	public int getMaxSgGroupConcurrency(){
		return maxSgGroupConcurrency;
	}
	public int getMaxSgUserConcurrency(){
		return maxSgUserConcurrency;
	}
	
	public boolean isPassword(){
		return isPassword;
	}
	/**
	 * Overloaded with setPassword(String). This one only turns the password check in authenticate
	 * on or off; the string sets the value it compares against.
	 */
	public void setPassword(boolean isPassword){
		this.isPassword = isPassword;
	}
	public String getPassword(){
		return password;
	}
	public void setPassword(String password){
		this.password = password;
	}
	public boolean isLDAP(){
		return isLDAP;
	}
	public void setLDAP(boolean isLDAP){
		this.isLDAP = isLDAP;
	}
	public LDAPProperties getLDAPProperties(){
		return ldapProperties;
	}
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String toString(){
		return name;
	}
		
	public CustomerFilter[] getCustomerFilters(){
		return customerFilters;
	}
	
	public void setAllowAnonymousLogins(boolean allow){
		this.allowAnonymousLogins = allow;
	}
	public boolean allowAnonymousLogins(){
		return allowAnonymousLogins;
	}
	public boolean authenticate(String username, String password, LoginType type)
	{
		// Passes a null anonymous user, so a successful LDAP login copies no profile fields.
		return authenticate(username, password, type, null);
	}
	public boolean authenticate(String username, String password, LoginType type, TechUser anonymousUser){
		if(isLDAP)
		{			
			ServerConfig config = ServerConfig.get();
			System.out.println("[Authentication] Checking LDAP authentication against group "+getName());
			try
			{				
				// A new authenticator is built on every call from the shared server settings; only
				// the LDAPProperties belong to this group.
				LDAPAuthenticator ldap = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, 
						config.ldapEnableSSL, config.ldapTrustKeyStore, config.ldapUsername, config.ldapPassword);
				LDAPAuthenticator.LDAPUser ldapUser = ldap.authenticate(username, password, this.getLDAPProperties());				
				// A null user means LDAP rejected the credentials. Control then falls through to
				// the password and RADIUS checks.
				if(ldapUser != null)
				{		
					// 3 = LDAP login
					type.loginType = 3;
					
					// Copies only the profile fields LDAP actually returned, leaving the user's
					// other values unchanged, and only for an anonymous user.
					if ( anonymousUser!=null && anonymousUser.isAnonymous() ){
						if ( ldapUser.displayName!=null ){
							anonymousUser.displayName = ldapUser.displayName;
						}
						if ( ldapUser.emailAddress!=null ){
							anonymousUser.emailAddress = ldapUser.emailAddress;
						}
						if ( ldapUser.avatar!=null ){
							anonymousUser.avatarImageBytes = ldapUser.avatar;
						}
					}
					
					
					return true;
				}
			}catch(Exception e)
			{
				// An LDAP error does not end the attempt. It is logged, and the password and
				// RADIUS checks still run.
				System.out.println("[Authentication] Group LDAP Authentication failed.");
				e.printStackTrace();
			}
		}
		if(isPassword)
		{	
			System.out.println("[Authentication] Checking password authentication against group "+getName());
			// Exact, case-sensitive match. A null stored password never matches, even if password
			// checking is enabled.
			if(this.password != null && this.password.equals(password))
			{		
				// 2 = group password login
				type.loginType = 2;
				return true;
			}
		}
		if(isRadius){
			System.out.println("[Authentication] Checking RADIUS authentication against group "+getName());
			ServerConfig config = ServerConfig.get();
			try {
				// RADIUS is tried last, so its result is returned directly. Any Throwable, not
				// just exceptions, is logged and treated as a rejection.
				boolean valid = SHRadiusAuthenticator.authenticate(username, password, 
						config.radiusAuthProtocol,
						config.radiusHostname,
						config.radiusPort,
						config.radiusSecret);
				if(valid) {
					// 4 = RADIUS login
					type.loginType = 4;
					return true;
				} else {
					return false;
				}
			} catch(Throwable t) {
				System.out.println("[Authentication] Unable to authenticate using RADIUS server: ("+t.getClass().getName()+": "+t.getMessage()+")");
				t.printStackTrace();
				return false;
			}
		}
		
		// Reached when no enabled method accepted the credentials, including when none is enabled;
		// LoginType is then left unchanged.
		return false;
	}
	public TechGroupPermissions getPermissions(){
		return permissions;
	}

	public String getHostname() {
		return groupSpecificHostname;
	}
	public void setHostname(String groupHostname){		
		this.groupSpecificHostname = groupHostname;
	}

	public void setRadius(boolean b) {
		isRadius = b;
		
	}
	public boolean isRadius() {
		return isRadius;
	}
	public boolean isTwoTier() {
		return isTwoTier;
	}
	public void setTwoTier(boolean isTwoTier) {
		this.isTwoTier = isTwoTier;
	}
	
	public void setTwoTierCodeLength(int twoTierCodeLength) {
		this.twoTierCodeLength = twoTierCodeLength;
	}

	public void setTwoTierRememberMachine(boolean twoTierRememberMachine) {
		this.twoTierRememberMachine = twoTierRememberMachine;
	}
	public void setTwoTierEmail(String twoTierSubject, String twoTierMessage) {
		this.twoTierSubject = twoTierSubject;
		this.twoTierBody = twoTierMessage;
		
	}
	public String getTwoTierSubject() {
		return twoTierSubject;
	}
	public String getTwoTierBody() {
		return twoTierBody;
	}
	public int getTwoTierCodeLength() {
		return twoTierCodeLength;
	}
	public int compareTo(Object techGroup) {
		// Uses String natural order on names, so uppercase sorts first. For example, "Zeta" comes
		// before "alpha" because 'Z' (90) is less than 'a' (97).
		return this.toString().compareTo(techGroup.toString());
	}
	
	public void setDefaultSGServiceName(String serviceName) {
		this.defaultSGServiceName = serviceName;
		
	}
	public String getDefaultSGServiceName(){
		return this.defaultSGServiceName;
		
	}
	public void setCustomerFilters(CustomerFilter[] filters){
		this.customerFilters = filters;
	}
	public MachineFilter[] getMachineFilters(){		
		return machineFilters;
	}
	public void setMachineFilters(MachineFilter[] filters){
		this.machineFilters = filters;
	}
	public void setDefaultVideoPassword(String videoPassword) {
		this.defaultVideoPassword = videoPassword;
	}
	public String getDefaultVideoPassword(){
		return defaultVideoPassword;
	}
	public   int getGroupID(){
		return uniqueID;
	}
	public boolean isValidTwoTierConfiguration() {
		// Requires a positive code length and a non-empty body; the subject is not checked. For
		// example, length 8 with body "" gives false.
		if(twoTierCodeLength > 0 && twoTierBody != null && twoTierBody.length() > 0)
			return true;
		else 
			return false;
	}
	public boolean getTwoTierRememberMachine() {
		return this.twoTierRememberMachine;
	}

}
