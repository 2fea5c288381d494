/*
 * Describes one demo session and converts it to and from a Message by position, so toMessage and
 * fromMessage must keep the same seven-field order.
 */
package com.syrorio.shelp.proxy;

import utils.message.Message;

public class DemoInfo {
	public String name;
  	public String desc;
  	public String pass;
  	public boolean secure;
  	public boolean started;
  	public boolean details;
  	public int attendeeCount=0;
  	
  	public DemoInfo(){
  		// New instances show details by default; fromMessage overwrites this.
  		details = true;
  	}
  	
  	@Override
  	public String toString(){
  		return name;
  	}
  	
  	public Message toMessage(){
  		Message m = new Message();
  		m.append(name);
  		m.append(desc);
  		m.append(pass);
  		m.append(secure);
  		m.append(started);
  		m.append(details);
  		m.append(attendeeCount);
  		return m;
  	}
  	
  	/**
  	 * Compares every field except details, with nullEquals making a null string equal only null.
  	 */
  	@Override
  	public boolean equals(Object o){
  		if (!(o instanceof DemoInfo))
  			return false;
  		DemoInfo dm = (DemoInfo) o;
  		if (!nullEquals(name,dm.name))
  			return false;
  		if (!nullEquals(desc,dm.desc))
  			return false;
  		if (!nullEquals(pass,dm.pass))
  			return false;
  		if (dm.secure!=secure)
  			return false;
  		if (dm.started!=started)
  			return false;
  		if (dm.attendeeCount!=attendeeCount)
  			return false;
  		return true;
  	}
  	
  	private boolean nullEquals(Object o1, Object o2){
  		if (o1==null&&o2==null)
  			return true;
  		if (o1==null||o2==null)
  			return false;
  		return o1.equals(o2);
  	}
  	
  	/**
  	 * Reads indexes 0 to 6 in the order toMessage appends them, e.g. index 3 is secure.
  	 */
  	public void fromMessage(Message m){
  		name = m.getAsString(0);
  		desc = m.getAsString(1);
  		pass = m.getAsString(2);
  		secure = m.getAsBoolean(3);
  		started = m.getAsBoolean(4);
  		details = m.getAsBoolean(5);
  		attendeeCount = m.getAsInt(6);
  	}
  	
  	/**
  	 * Returns the names in the same order as the input array.
  	 */
  	public static String[] toString(DemoInfo infos[]){
  		String[] tmp = new String[infos.length];
  		for (int i=0; i!=tmp.length; ++i){
  			tmp[i] = infos[i].name;
  		}
  		return tmp;
  	}
  }
