package com.syrorio.shelp.proxy;

import java.util.HashMap;

import utils.xml.XML14Util;

/** Small server pages written in code. */
public class HtmlProvider {

	/**
	 * The page that asks for a recording's password; it posts the "password" field back to the
	 * recording's address.
	 */
	public static String getHTMLForRecordingPasswordDialog(HashMap paramsMap, String requestURL, boolean wrongPassword) {
		String password = ServerLanguageCollection.getString(paramsMap, "PASSWORD");
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\"><title>")
		  .append(XML14Util.escape(ServerBranding.get().getApplicationName(true))).append("</title></head><body>\n");
		if (wrongPassword) sb.append("<p><b>").append(XML14Util.escape(ServerLanguageCollection.getString(paramsMap, "RECORDING_WRONG_PASSWORD"))).append("</b></p>\n");
		sb.append("<form method=\"post\" action=\"").append(XML14Util.escape(requestURL)).append("\">\n");
		sb.append(XML14Util.escape(password)).append(": <input type=\"password\" name=\"password\">\n");
		sb.append("<input type=\"submit\" value=\"OK\">\n</form>\n</body></html>\n");
		return sb.toString();
	}
}
