package com.syrorio.shelp.proxy;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.DefaultHttpClientFactory;
import com.syrorio.nodelink.http.FullDuplexHttpTransport;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.http.extend.HttpServerFactory;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpSocketHandler;
import com.syrorio.nodelink.tcp.TcpTransport;

import java.net.Socket;
import java.net.URL;

/**
 * The server's TCP listener on one port (all addresses, or one). The server's Node accepts on it:
 * NodeLink connections, plain or in TLS, go to the Node (and from there to the NodeLinkFactoryServer
 * and the server's NodeLink handler); every other connection (web pages, downloads, service pings,
 * and the NodeLink HTTP tunnel that clients post to /data) goes to a WebDownloadServer, which hands
 * the tunnel's requests to the Node's HTTP transport registered here.
 */
public class PortServer implements TcpSocketHandler, HttpServerFactory {

	private final String ip;
	private final int port;
	private final AccessManager access;
	private final TcpEndpoint tcpEndpoint;
	private final Transport tcpTransport;
	private final HttpEndpoint httpEndpoint;
	private final Transport httpTransport;
	private volatile HttpRequestProcessor tunnel;

	public PortServer(Node me, int port, NodeLinkFactoryHandler links, AccessManager access) throws Exception {
		this(me, null, port, links, access);
	}

	/**
	 * links is the handler that the Node's new NodeLinks reach, through the server's
	 * NodeLinkFactoryServer on the same Node.
	 */
	public PortServer(Node me, String ip, int port, NodeLinkFactoryHandler links, AccessManager access) throws Exception {
		this.ip = ip;
		this.port = port;
		this.access = access;
		String host = ip == null ? "127.0.0.1" : ip;
		tcpEndpoint = new TcpEndpoint(host, port);
		if (ip != null) tcpEndpoint.setBindIp(ip);
		tcpEndpoint.setAlternateSocketHandler(this);
		tcpTransport = me.acceptIncomingOn(tcpEndpoint);
		httpEndpoint = new HttpEndpoint(new URL("http://" + host + ":" + port + "/data"), new DefaultHttpClientFactory(), this);
		httpTransport = me.acceptIncomingOn(httpEndpoint);
	}

	/** The Node's HTTP transport asks for the tunnel's requests: WebDownloadServer hands them over. */
	public void redirectUrlRequests(URL url, HttpRequestProcessor processor) {
		tunnel = processor;
	}

	/**
	 * A connection that is not NodeLink. TLS (a handshake record) is refused here so that the
	 * transport unwraps it and hands back what is inside; the rest is served as HTTP.
	 */
	public boolean incomingSocket(byte[] initialData, Socket socket) throws Exception {
		if (initialData.length > 0 && initialData[0] == 0x16) return false;
		new WebDownloadServer(initialData, socket, tunnel, access); // starts itself once set up
		return true;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	/** Drops the HTTP tunnel buffers that nobody has read for too long. */
	public void clearTimedOut() {
		if (httpTransport instanceof FullDuplexHttpTransport) ((FullDuplexHttpTransport) httpTransport).clearOldBuffers();
	}

	/** Test use: closes every TCP connection on this port. */
	public void testKillAllTcp() {
		try {
			tcpTransport.cleanupAllConnections();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void shutdown() {
		try {
			((TcpTransport) tcpTransport).stopAcceptingOn(tcpEndpoint);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
