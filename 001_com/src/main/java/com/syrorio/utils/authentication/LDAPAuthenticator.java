package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks technician logins against an LDAP directory (JDK JNDI): binds with the configured
 * account, finds the user's entry under the group's base DN, then binds as that entry with the
 * given password. With SSL the JVM's trust store decides which server certificates are trusted.
 */
public class LDAPAuthenticator {

	private static final String[] USER_ATTRIBUTES = { "uid", "sAMAccountName", "cn", "userPrincipalName", "mail" };
	private static final String[] RETURNED = { "displayName", "cn", "mail", "jpegPhoto", "thumbnailPhoto" };

	String host;
	int port;
	String authentication;
	boolean ssl;
	String trustKeyStore;
	String username;
	String password;

	public static class LDAPUser {
		public String nameInNameSpace;
		public String displayName;
		public String emailAddress;
		public byte[] avatar;
	}

	public LDAPAuthenticator(String host, int port, String authentication, boolean ssl, String trustKeyStore, String username, String password) {
		this.host = host;
		this.port = port;
		this.authentication = authentication;
		this.ssl = ssl;
		this.trustKeyStore = trustKeyStore;
		this.username = username;
		this.password = password;
	}

	private DirContext connect(String principal, String credentials) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "20000");
		if (principal != null && principal.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, authentication == null || authentication.length() == 0 ? "simple" : authentication);
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return new InitialDirContext(env);
	}

	/** Binds with the configured account; throws with the server's reason on failure. */
	public boolean testConnectToServer() throws NamingException {
		connect(username, password).close();
		return true;
	}

	/** All entries under the base DN that match the filter. */
	public ArrayList<LDAPUser> getAllMatchingLDAPUsernames(LDAPProperties props) throws NamingException {
		return search(props, filterOf(props), 1000);
	}

	/** The user's entry when the password binds as it, else null. */
	public LDAPUser authenticate(String user, String pass, LDAPProperties props) throws NamingException {
		if (user == null || user.length() == 0 || pass == null || pass.length() == 0) return null; // no anonymous binds
		StringBuilder f = new StringBuilder("(&").append(filterOf(props)).append("(|");
		for (String a : USER_ATTRIBUTES) f.append('(').append(a).append('=').append(escape(user)).append(')');
		f.append("))");
		ArrayList<LDAPUser> found = search(props, f.toString(), 2);
		if (found.size() != 1) return null;
		LDAPUser u = found.get(0);
		try {
			connect(u.nameInNameSpace, pass).close();
		} catch (javax.naming.AuthenticationException x) {
			return null;
		}
		return u;
	}

	private ArrayList<LDAPUser> search(LDAPProperties props, String filter, int limit) throws NamingException {
		DirContext ctx = connect(username, password);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(RETURNED);
			sc.setCountLimit(limit);
			ArrayList<LDAPUser> result = new ArrayList<LDAPUser>();
			NamingEnumeration<SearchResult> en = ctx.search(props.baseDN == null ? "" : props.baseDN, filter, sc);
			try {
				while (en.hasMore()) {
					SearchResult r = en.next();
					Attributes at = r.getAttributes();
					LDAPUser u = new LDAPUser();
					u.nameInNameSpace = r.getNameInNamespace();
					u.displayName = (String) value(at, "displayName");
					if (u.displayName == null) u.displayName = (String) value(at, "cn");
					u.emailAddress = (String) value(at, "mail");
					Object photo = value(at, "thumbnailPhoto");
					if (photo == null) photo = value(at, "jpegPhoto");
					if (photo instanceof byte[]) u.avatar = (byte[]) photo;
					result.add(u);
				}
			} catch (javax.naming.SizeLimitExceededException x) {
				// keep what was found
			}
			return result;
		} finally {
			ctx.close();
		}
	}

	private static Object value(Attributes at, String name) throws NamingException {
		Attribute a = at.get(name);
		return a == null ? null : a.get();
	}

	private static String filterOf(LDAPProperties props) {
		String f = props.filter == null ? "" : props.filter.trim();
		if (f.length() == 0) return "(objectClass=*)";
		return f.startsWith("(") ? f : "(" + f + ")";
	}

	/** Escapes a value for use in a filter (RFC 4515). */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')' || c == 0) sb.append(String.format("\\%02x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	/** A message for the technician from a failed LDAP call. */
	public static String getErrorFromException(Throwable t) {
		if (t instanceof NamingException) {
			NamingException n = (NamingException) t;
			String expl = n.getExplanation();
			if (n.getRootCause() != null) return (expl == null ? "" : expl + ": ") + n.getRootCause().getMessage();
			if (expl != null) return expl;
		}
		return t.getMessage() == null ? t.toString() : t.getMessage();
	}
}
