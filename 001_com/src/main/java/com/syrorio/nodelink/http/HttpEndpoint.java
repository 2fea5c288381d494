/*
 * Names an HTTP peer by its URL and carries the server and client factories that transports use to
 * accept requests and to post outgoing ones. The URL text is fixed at construction and returned by
 * toString, so transports can key per-endpoint state on it.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpClientFactory;
import com.syrorio.nodelink.http.extend.HttpServerFactory;

import java.net.URL;

public class HttpEndpoint implements Endpoint {

	static boolean USE_OLD_HTTP = false;
	static boolean USE_FULL_DUPLEX_HTTP = true;

	URL url;
	String stringval;
	HttpServerFactory factory = new DefaultHttpServerFactory();
	HttpClientFactory cfactory = new DefaultHttpClientFactory();

	public HttpEndpoint(URL url) {
		this.url = url;
		stringval = url.toString();
	}

	public HttpEndpoint(URL url, HttpClientFactory cfactory, HttpServerFactory factory) {
		this.url = url;
		this.factory = factory;
		this.cfactory = cfactory;
		stringval = url.toString();
	}

	public void setHttpServerFactory(HttpServerFactory factory) {
		this.factory = factory;
	}

	public void setHttpClientFactory(HttpClientFactory cfactory) {
		this.cfactory = cfactory;
	}

	public String toString() {
		return stringval;
	}

	/**
	 * The old transport wins whenever its flag is set; with the default flags a full-duplex
	 * transport is returned.
	 */
	public Transport newTransport(Node n) {
		if (USE_OLD_HTTP) {
			return new OldHttpTransport(n);
		}
		if (USE_FULL_DUPLEX_HTTP) {
			return new FullDuplexHttpTransport(n);
		}
		return new BasicHttpTransport(n);
	}
}
