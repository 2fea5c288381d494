package com.syrorio.nodelink.http.extend;

/**
 * Makes the HTTP clients an HTTP transport posts its packets with.
 */
public interface HttpClientFactory {

	HttpRequestPoster newClient();
}
