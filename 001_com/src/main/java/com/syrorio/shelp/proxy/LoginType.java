package com.syrorio.shelp.proxy;

/**
 * Filled in by a successful technician authentication with how the technician was let in (1 local
 * technician, 2 and 3 group and LDAP, 4 RADIUS, 5 a session login), and handed on to the
 * technician's transient properties.
 */
public class LoginType {

	public int loginType;
}
