package com.syrorio.utils.authentication;

/** Where a group's technicians are found in the directory. */
public class LDAPProperties {
	/** The search base, e.g. ou=people,dc=example,dc=com. */
	public String baseDN;
	/** An LDAP filter that entries must also match, e.g. (objectClass=person); may be empty. */
	public String filter;
}
