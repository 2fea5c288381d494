package utils.stream;

import java.net.MalformedURLException;
import java.net.URL;

/** Utilities for parsing/decoding URLs
 */
public class URLUtil
{
	/** Reduce a URL to host:port. user@host, etc ignored. Defaults to the protocol's default port. */
	public static String pickServerFromURL(String urlstr, boolean includePort)
	{
		// On failure the original string is returned.
		return pickServerFromURL(urlstr, includePort, urlstr);
	}

	/** Reduce a URL to host:port. user@host, etc ignored. Defaults to the protocol's default port.
	    An unknown protocol is replaced by http; if the URL still can't be parsed, just return def (likely urlstr). */
	public static String pickServerFromURL(String urlstr, boolean includePort, String def)
	{
		try
		{
			URL url;
			try
			{
				url = new URL(urlstr);
			}
			catch (MalformedURLException x) {
				int proto = urlstr.indexOf(':');
				urlstr = ""+"http"+urlstr.substring(proto);
				url = new URL(urlstr);
			}
			String host = url.getHost();
			int port = url.getPort();
			// Without a port, the scheme's default is used, e.g. 80 for a rewritten scheme.
			if (port == -1) port = url.getDefaultPort();

			String key = host;;
			if (includePort) key = key+":"+port;
			return key;
		}
		catch (Exception x)
		{
			// The string printed may be the rewritten one.
			System.out.println("Unable to parse URL: "+urlstr+" - "+x);
			return def;
		}
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(pickServerFromURL("https://host.example:8008", false));
		System.out.println(pickServerFromURL("https://host.example:8008", true));
		System.out.println(pickServerFromURL("udp://host.example:8008", false));
		System.out.println(pickServerFromURL("udp://host.example:8008", true));
		System.out.println(pickServerFromURL("http://host.example:8008", false));
		System.out.println(pickServerFromURL("http://host.example:8008", true));
		System.out.println(pickServerFromURL("rubbish://host.example:8008", false));
		System.out.println(pickServerFromURL("rubbish://host.example:8008", true));
		System.out.println(pickServerFromURL("rubbish://host.example:8008/%^&6s5456dsfagd", false));
		System.out.println(pickServerFromURL("rubbish://host.example:8008/%^&6s5456dsfagd", true));
	}
}
