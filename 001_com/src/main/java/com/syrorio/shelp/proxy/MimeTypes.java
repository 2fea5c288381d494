package com.syrorio.shelp.proxy;

import java.util.HashMap;

/** The MIME type of a served file, from its extension. */
public class MimeTypes {

	private static final HashMap<String, String> TYPES = new HashMap<String, String>();
	static {
		String[] pairs = {
			"html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
			"txt", "text/plain", "xml", "text/xml", "json", "application/json", "png", "image/png",
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "ico", "image/x-icon",
			"svg", "image/svg+xml", "jar", "application/java-archive", "jnlp", "application/x-java-jnlp-file",
			"zip", "application/zip", "pdf", "application/pdf", "mp4", "video/mp4", "webm", "video/webm",
			"exe", "application/octet-stream", "dmg", "application/x-apple-diskimage",
		};
		for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
	}

	public static String getMimeTypeFor(String filename) {
		String name = filename.toLowerCase();
		int q = name.indexOf('?');
		if (q != -1) name = name.substring(0, q);
		String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
		return type == null ? "application/octet-stream" : type;
	}
}
