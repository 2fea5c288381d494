/*
 * Builds JWS-style signed JSON messages. A small recursive writer serializes maps, string arrays,
 * strings, booleans and nulls into one shared StringBuilder, and each helper appends to it and
 * returns it. signWith base64url-encodes the protected and payload JSON and signs them with
 * SHA256withRSA.
 */
package utils.ssl.letsencrypt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;

import utils.string.Base64URLEncoder;

/** Utilities for Letsencrypt.org requests.
 * The JSON messages are written by 'hand'.
 */
public class LEUtils
{
	/** Base64url encoding with the trailing '=' characters stripped. */
	public static String base64UrlEncode(byte[] v) {
		// Padding only appears at the end, so the anchored regex strips all of it; for example,
		// two bytes encode to four characters ending in one '=', leaving three.
		return Base64URLEncoder.byteArrayToBase64(v).replaceAll("=*$", "");		
	}

	/** Return an RS256 signed base64Url encoded JSON message. */
	public static String signWith(String algorithm, PrivateKey privateKey, Map<String, Object> headerMap, Map<String, Object> protectedMap, Map<String, Object> payloadMap)
		throws SignatureException, InvalidKeyException, NoSuchAlgorithmException
	{
		if ("RS256".equals(algorithm)) {
			String sigAlg = "SHA256withRSA";
			// The caller's headerMap is changed in place and keeps the alg entry after the call.
			headerMap.put("alg", algorithm);
			String header = mapToJsonString(new StringBuilder(), headerMap).toString();
			System.out.println("\tHeader: "+header);
			System.out.println("\tProtected: "+mapToJsonString(new StringBuilder(), protectedMap));
			System.out.println("\tPayload: "+mapToJsonString(new StringBuilder(), payloadMap));

			// The protected and payload JSON are serialized again rather than reusing the printed
			// text; getBytes() uses the platform default charset.
			String prot = base64UrlEncode(mapToJsonString(new StringBuilder(), protectedMap).toString().getBytes());
			String payload = base64UrlEncode(mapToJsonString(new StringBuilder(), payloadMap).toString().getBytes());

			Signature sig = Signature.getInstance(sigAlg);
			sig.initSign(privateKey);
			// The signing input is the encoded protected part, a '.', then the encoded payload, as
			// in the JWS signing input.
			sig.update(prot.getBytes());
			sig.update(".".getBytes());
			sig.update(payload.getBytes());
			String signature = base64UrlEncode(sig.sign());
			// The header stays as raw JSON, while protected, payload and signature are quoted
			// base64url strings.
			String ret = "{\"header\": "+header+", \"protected\": \""+prot+"\", \"payload\": \""+payload+"\", \"signature\": \""+signature+"\"}";
			System.out.println(ret);
			return ret;
		} else throw new IllegalArgumentException("Unknown: "+algorithm);
	}

	private static StringBuilder strToJsonString(StringBuilder out, String v) {
		return out.append('"').append(v).append('"');
	}

	private static StringBuilder mapToJsonString(StringBuilder out, Map<String, Object> m) {
		out.append("{");
		boolean first = true;
		for(Map.Entry<String, Object> e: m.entrySet()) {
			if (first) { first = false; } else { out.append(", "); }
			// Entries follow the map's iteration order, which fixes the field order inside the
			// signed bytes.
			out.append('"').append(e.getKey()).append("\": ");
			toJsonString(out, e.getValue());
		}
		return out.append("}");
	}

	private static StringBuilder arrToJsonString(StringBuilder out, String[] m) {
		out.append("[");
		boolean first = true;
		for(String e: m) {
			if (first) { first = false; } else { out.append(", "); }
			toJsonString(out, e);
		}
		return out.append("]");
	}

	/** Only need to handle simple types.*/
	private static StringBuilder toJsonString(StringBuilder out, Object v) {
		if (v == null) return out.append("null");

		if (v instanceof String) return strToJsonString(out, (String) v);
		if (v instanceof String[]) return arrToJsonString(out, (String[]) v);
		if (v instanceof Map) return mapToJsonString(out, (Map<String, Object>) v);
		// Numbers are not among the handled types and reach the exception below.
		if (v instanceof Boolean) return out.append(((Boolean) v).toString());

		throw new IllegalArgumentException("Typ: "+v.getClass().getCanonicalName());
	}

}
