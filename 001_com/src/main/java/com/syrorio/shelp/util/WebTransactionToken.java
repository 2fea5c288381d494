/*
 * Holds a web transaction's reference number and two authentication longs, optionally tied to an
 * opaque tech-user object. New tokens draw all three values from BCUtil's secure random source.
 * checkAuth accepts only when both auth values match, and toMessage writes ref, auth1 and auth2 in
 * that order.
 */
package com.syrorio.shelp.util;

import bcutil.BCUtil;

import utils.message.Message;

public class WebTransactionToken {
	BCUtil bcu;
	long ref;
	long auth1;
	long auth2;
	Object techUser;
	
	public void setTechUser(Object o){this.techUser = o;}
	public Object getTechUser(){return this.techUser;}

	public WebTransactionToken(BCUtil bcu){this.bcu = bcu; ref = BCUtil.getSecureRandom().nextLong(); auth1 = BCUtil.getSecureRandom().nextLong(); auth2 = BCUtil.getSecureRandom().nextLong();}
	public WebTransactionToken(BCUtil bcu, long ref, long auth1, long auth2){this.bcu = bcu; this.ref = ref; this.auth1 = auth1; this.auth2 = auth2;}

	public BCUtil getBCU(){return bcu;}
	
	public boolean checkAuth(long auth1, long auth2){
		if(auth1 == this.auth1 && auth2 == this.auth2)
			return true;
		else
			return false;
	}
	
	public Message toMessage(){
		Message m = new Message(55430013);
		m.append(ref);
		m.append(auth1);
		m.append(auth2);
		return m;
	}
	
}
