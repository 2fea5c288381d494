package com.syrorio.nodelink.http.extend;

import java.net.URL;

/**
 * Serves HTTP requests for a URL (its port and path) and hands them to an HTTP transport.
 */
public interface HttpServerFactory {

	void redirectUrlRequests(URL url, HttpRequestProcessor processor) throws Exception;
}
