/*
 * Sends a Message to a web page as one encrypted GET request and turns the reply back into a
 * Message. The message is serialised, encrypted with a fresh random salt and a fixed secret,
 * Base64-encoded and sent with the salt as URL query parameters. The reply body is scanned for
 * "salt:" and "data:" lines, and that data is decoded and decrypted with the returned salt.
 */
package utils.site.transact;

import bcutil.BCUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.string.Base64;

/**
 * 
 * This class implements a secure message transaction with the website,
 * encrypting the payload with a random salt and a shared secret.
 * 
 */
public class SiteTransact
	{

	public static Message doTransaction(String pageurl, Message m) throws IOException
		{
		byte data[] = MessageUtils.messageToBytes(m);

		String salt = BCUtil.generateBase64Salt(32);

		data = BCUtil.encryptWithSecret(data, salt, "<transaction-secret>", 1);

		String datstr = Base64.byteArrayToBase64(data);

		URL url = new URL(pageurl + "?" + "salt=" + URLEncoder.encode(salt) + "&data=" + URLEncoder.encode(datstr));

		String ret = StreamUtils.readAllAsStringUTF8(url.openStream());

		String strings[] = ret.split("\n");

		String salt2 = null;
		String datastr = null;

		System.out.println("Response: "+ret);
		
		for ( String s : strings )
			{
			s = s.trim();
			if (s.startsWith("salt:"))
				salt2 = s.substring(5).trim();
			else if (s.startsWith("data:"))
				datastr = s.substring(5).trim();

			}

		// Without a data: line, the raw reply text is carried in the exception message.
		if ( datastr == null )
			throw new IOException("Transaction failed: "+ret);
		
		
		data = Base64.base64ToByteArray(datastr);

		data = BCUtil.decryptWithSecret(data, salt2, "<transaction-secret>", 1);

		Message mret = MessageUtils.bytesToMessage(data);

		return mret;
		}

	}
