package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.SocketRestrictor;

public class TcpEndpoint implements Endpoint {

  String stringval, host, proxyhost;
  int port, proxyport;
  boolean ssl, isServerEndpoint = false;
  SslProxyAuthProvider auth;
  /**
   * Connect timeout in milliseconds (10000 = 10 s). It is copied into each TcpTransport when
   * newTransport runs, so later changes affect only later transports.
   */
  long tcpConnectTimeout = 10000;
  long lastReceivedData = 0;
  String bindIp = null;
  TcpSocketHandler alt;
  boolean aggressiveReconnect = false;

  /**
   * Destination host and port to use
   * 
   * @param host
   * @param port
   */
  public TcpEndpoint(String host, int port) {
    this.host = host;
    this.port = port;
    // stringval is fixed here and returned by toString. The proxy constructors overwrite it to add
    // the proxy address.
    this.stringval = host + ":" + port;
  }

  SocketRestrictor sres = new SocketRestrictor();
  
  /**
   * Destination host and port to use
   * 
   * @param host
   * @param port
   * @param ssl
   */
  public TcpEndpoint(String host, int port, boolean ssl) {
    this(host, port);
    this.ssl = ssl;
  }

  /**
   * Destination host and port to use- optionally connect through SSL proxy
   * 
   * @param host
   * @param port
   * @param proxyhost
   * @param proxyport
   */
  public TcpEndpoint(String host, int port, String proxyhost, int proxyport) {
    this(host, port);
    this.proxyhost = proxyhost;
    this.proxyport = proxyport;
    // Proxy without authentication: auth stays null.
    this.auth = null;
    this.stringval = host + ":" + port + " via " + proxyhost + ":" + proxyport;
  }

  /**
   * Destination host and port to use- optionally connect through SSL proxy with
   * basic auth
   * 
   * @param host
   * @param port
   * @param proxyhost
   * @param proxyport
   * @param auth
   */
  public TcpEndpoint(String host, int port, String proxyhost, int proxyport, SslProxyAuthProvider auth) {
    this(host, port);
    this.proxyhost = proxyhost;
    this.proxyport = proxyport;
    // The caller's provider is wrapped in a caching one. toString shows ?@ before the proxy host
    // instead of any credentials.
    this.auth = new CachingSslProxyAuthProvider(auth);
    this.stringval = host + ":" + port + " via ?@" + proxyhost + ":" + proxyport;
  }
  
  public void setTcpConnectTimeout(long millis) {
	tcpConnectTimeout = millis;  
  }
  
  public void setBindIp(String ip) {
	bindIp = ip;
  }
  
  public String toString() {
    return stringval;
  }

  public Transport newTransport(Node node) {
    return new TcpTransport(node, tcpConnectTimeout);
  }

  public void setIsServerEndpoint(boolean isServer) {
    this.isServerEndpoint = isServer;
  }

  public boolean isServerEndpoint() {
    return isServerEndpoint;
  }

  public void setAlternateSocketHandler(TcpSocketHandler handler) {
    this.alt = handler;
  }

  public TcpSocketHandler getAlternateSocketHandler() {
    return this.alt;
  }
}
