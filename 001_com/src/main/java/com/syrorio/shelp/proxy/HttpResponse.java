package com.syrorio.shelp.proxy;

import java.nio.charset.StandardCharsets;

/**
 * A reply of a query handler that WebDownloadServer sends: a body (data, or a printer that writes
 * it), its MIME type, and optionally a cookie to set, a redirect, a basic-auth realm or a
 * Content-Disposition.
 */
public class HttpResponse {

	public byte[] data;
	public String mime;
	public String cookie;
	public String redirect;
	public String authorizeRealm;
	public String contentDisposition;
	public HttpResponsePrinter printer;

	public HttpResponse(String text, String mime) {
		this(text, mime, false);
	}

	/** With utf8 the text is sent as UTF-8 and the type says so; else as ISO-8859-1. */
	public HttpResponse(String text, String mime, boolean utf8) {
		this.data = text.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		this.mime = utf8 ? mime + "; charset=UTF-8" : mime;
	}

	public HttpResponse(byte[] data, String mime) {
		this.data = data;
		this.mime = mime;
	}

	public HttpResponse(HttpResponsePrinter printer, String mime) {
		this.data = new byte[0];
		this.printer = printer;
		this.mime = mime;
	}
}
