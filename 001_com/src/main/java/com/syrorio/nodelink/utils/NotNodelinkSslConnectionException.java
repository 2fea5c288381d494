package com.syrorio.nodelink.utils;

import java.net.Socket;

/**
 * A TLS connection on a NodeLink port that turned out not to carry NodeLink: the bytes read so far and the TLS
 * socket go back to the caller, for another handler (such as a web server).
 */
public class NotNodelinkSslConnectionException extends Exception {

	public final byte[] initialData;
	public final Socket sslSock;

	public NotNodelinkSslConnectionException(byte[] initialData, Socket sslSock) {
		super("Not a NodeLink connection");
		this.initialData = initialData;
		this.sslSock = sslSock;
	}
}
