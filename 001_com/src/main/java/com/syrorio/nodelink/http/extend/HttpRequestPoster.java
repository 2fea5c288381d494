/*
 * Declares a pluggable HTTP POST client: one call posts bytes and returns the reply bytes, another
 * posts with a content length and a blocking response stream.
 */
package com.syrorio.nodelink.http.extend;

import com.syrorio.nodelink.utils.BlockingObjectInputStream;

import java.io.InputStream;
import java.net.URL;

public interface HttpRequestPoster {

  public byte[] doPost(URL url, byte[] propBytes) throws Exception;

  public InputStream doPost(URL url, byte[] propBytes, int contentLength, BlockingObjectInputStream response) throws Exception;

  public void close();
  
}
