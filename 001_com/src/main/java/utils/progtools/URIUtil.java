package utils.progtools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URIUtil
{
	/** Encodes one key or value of a URL query: UTF-8, with spaces as %20 rather than '+'. */
	public static String urlEncodeSingleURLQueryKeyValue(String s) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
