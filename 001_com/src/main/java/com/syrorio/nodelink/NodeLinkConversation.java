/*
 * Holds an integer conversation key with its 4-byte encoding and its decimal string form. When
 * precomputeBytes is false, data stays null while length is still 4.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ByteArrayUtils;

public class NodeLinkConversation {

  int key;
  byte[] data;
  int length;
  String OBJKEY;
  
  public NodeLinkConversation(int key) {
    this(key,true);
  }
  public NodeLinkConversation(int key,boolean precomputeBytes) {
    this.key = key;
    if (precomputeBytes) {
      data = new byte[4];
      ByteArrayUtils.writeInt(data, 0,key);
    }
    length =4;
    OBJKEY = Integer.toString(key);
  }
  
  public String toString() {
    return Integer.toString(key);
  }
  
}
