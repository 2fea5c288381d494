/*
 * Declares a handler for incoming HTTP request bodies, as whole byte arrays returning the reply or
 * as input and output streams, told whether HTTPS was used and which listener address received it.
 */
package com.syrorio.nodelink.http.extend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public interface HttpRequestProcessor {

  public byte[] processHttpRequest(byte[] postData, boolean isHttps, InetAddress listenerEndpoint) throws Exception;

  public void processHttpRequest(InputStream is, OutputStream os, boolean isHttps, InetAddress listenerEndpoint) throws Exception;

  public boolean isStreamProcessor();

  public int getStreamContentLength();

  public Object getLockObject() throws Exception;
  
}
