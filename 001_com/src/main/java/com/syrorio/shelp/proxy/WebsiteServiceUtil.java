/*
 * Reports this install's version and license state to the vendor site and returns the site's
 * reply. It can also ask that site whether a local port is reachable from outside and what the
 * public IP is. getLatestVersionFromWebsite builds a "version-machines-license" string, encrypts
 * it with Blowfish and hex-encodes it, then POSTs it as form field v to /latest_version. All three
 * requests use the static SERVER base URL, which main replaces before it calls.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.sdesktop.util.Version;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;

import utils.string.HexData;

public class WebsiteServiceUtil
{
	/**
	 * When set, the license code is forced to "0" and LicenseConfig is not consulted.
	 */
	public static boolean newTrial = false;
	
	private static String SERVER = "http://www.vendor-site.example";
	
	private static final Random r = new Random();

	public static String getLatestVersionFromWebsite() throws IOException
	{		
		String licenseSuffix = "";
		
		if(newTrial)
		{
			licenseSuffix = "0";
		}
		else
		{
			try
			{
				boolean unlicensedTrial = LicenseConfig.get().isUnlicensedTrial();
				boolean licensedTrial = LicenseConfig.get().isLicensedTrial();
				boolean licensed = LicenseConfig.get().isLicensed();
				
				// Flags are checked in priority order: licensed gives 1, licensed trial 2,
				// unlicensed trial 3. The code stays empty when none is set or when the lookup
				// throws, since the catch swallows everything.
				if(licensed)
				{
					licenseSuffix = "1";
				}
				else if(licensedTrial)
				{
					licenseSuffix = "2";
				}
				else if(unlicensedTrial)
				{
					licenseSuffix = "3";
				}
			}
			catch(Throwable t)
			{
				
			}
		}
		
		System.out.println("[WebsiteServiceUtil] Checking for updates...");
		String version = "";
		
		// Against localhost a random version is sent instead, e.g. "4.1-537-2": one of three
		// version numbers, a machine count below 1000 and a license code from 0 to 4.
		if(SERVER.equals("http://localhost"))
		{
			version = "";
			switch(r.nextInt(3))
			{
				case 0: version = "3.12"; break;
				case 1: version = "4.1"; break;
				case 2: version = "4.2"; break;
			}
			version += "-";
			version += r.nextInt(1000);
			version += "-";
			version += r.nextInt(5);
		}
		else
		{
			// Without a running proxy server the machine count is sent as 0.
			if(ProxyServer.INSTANCE != null)
				version = Version.get() + "-" + ProxyServer.INSTANCE.getMachineCount() + "-" + licenseSuffix;
			else
				version = Version.get() + "-" + "0" + "-" + licenseSuffix;
		}
		
		Blowfish bf = new Blowfish();
		bf.init("BLOWFISH_KEY_PLACEHOLDER");
		// ISO-8859-1 yields one byte per char, so version.length() matches the byte count passed
		// as the length.
		byte[] encryptedBytes = bf.encryptSecure(version.getBytes("ISO-8859-1"), 0, version.length(), false);
		String hex = HexData.byteArrayToHexString(encryptedBytes);

		// Construct data
		String data = "";
		data += URLEncoder.encode("v", "UTF-8") + "=" + URLEncoder.encode(hex, "UTF-8");

		// Send data
		{
			URL url = new URL(SERVER + "/latest_version");
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			try
			{
				wr.write(data);
				wr.flush();
			}
			finally
			{
				wr.close();
			}

			// Get the response
			InputStream in = conn.getInputStream();
			try
			{
				// The reply is lowercased and trimmed before it is returned, so callers compare
				// against lowercase text.
				String result = StreamUtils.readAllAsStringISO88951(in).toLowerCase().trim();

				return result;
			}
			finally
			{
				in.close();
			}
		}
	}
	
	/**
	 * for testing only
	 */
	public static void main(String[] args) throws IOException
	{
		SERVER = "http://vendor-site.example";
		System.out.println(getLatestVersionFromWebsite());
	}
	
	public static boolean isPublicallyAccessible(int port) throws IOException
	{
		URL acurl = new URL(SERVER + "/ispublicaccessible?port=" + port);
		URLConnection acurlc = acurl.openConnection();
		acurlc.setUseCaches(false);
		InputStream acin = acurlc.getInputStream();
		String result = StreamUtils.readAllAsStringISO88951(acin).toLowerCase().trim();
		acin.close();
		
		// Any reply that contains "accessed ok" after lowercasing counts as reachable; anything
		// else, including an empty reply, gives false.
		if(result.indexOf("accessed ok") != -1)
			return true;
		
		return false;

	}

	public static String getPublicIP() throws IOException
	{
		URL url = new URL(SERVER + "/whatismyip");
		URLConnection urlc = url.openConnection();
		urlc.setUseCaches(false);
		InputStream in = urlc.getInputStream();

		String s = StreamUtils.readAllAsStringISO88951(in);
		in.close();

		// Surrounding whitespace is trimmed; a null read result is passed back unchanged.
		if (s != null)
			return s.trim();

		return s;
	}

}
