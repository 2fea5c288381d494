/*
 * Volume record (name, path, root-drive flag) that is written to a Message in a fixed field order
 * so it can be sent alongside GFile records.
 */
package com.syrorio.shelp.mdupload.fs;

import utils.message.Message;
import utils.swing.components.path.elements.FTPVolume;

public class GVolume extends FTPVolume {
	public GVolume(String name,String path,boolean isOSXBaseDir) {
		super(name,path,isOSXBaseDir);
	}
	
	public Message toMessage()
	{
		Message m=new Message(783731299);
		m.append(name);
		m.append(path);
		m.append(isOSXRoot);
		return m;
	}
  
  /**
   * Reads the fields in the same order toMessage appends them.
   */
  public static GVolume fromMessage(Message m)
  {
    String name=m.getNextString();
    String path=m.getNextString();
    boolean root=m.getNextBoolean();
    return new GVolume(name,path,root);
  }		
}
