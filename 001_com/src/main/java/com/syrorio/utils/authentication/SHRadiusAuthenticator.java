package com.syrorio.utils.authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * RADIUS login check (RFC 2865): one Access-Request with PAP (User-Password hidden with the
 * shared secret) or CHAP, sent over UDP; Access-Accept is true, Access-Reject false. A server
 * that does not answer, or answers with a bad authenticator, throws.
 */
public class SHRadiusAuthenticator {

	private static final int ACCESS_REQUEST = 1, ACCESS_ACCEPT = 2, ACCESS_REJECT = 3;
	private static final int USER_NAME = 1, USER_PASSWORD = 2, CHAP_PASSWORD = 3, NAS_IDENTIFIER = 32, CHAP_CHALLENGE = 60;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean authenticate(String username, String password, String protocol, String host, int port, String secret) throws Exception {
		byte[] sec = secret.getBytes(StandardCharsets.UTF_8);
		byte[] auth = new byte[16];
		RANDOM.nextBytes(auth);
		int id = RANDOM.nextInt(256);
		byte[] pass = password.getBytes(StandardCharsets.UTF_8);

		ByteArrayOutputStream attrs = new ByteArrayOutputStream();
		attribute(attrs, USER_NAME, username.getBytes(StandardCharsets.UTF_8));
		if (protocol != null && protocol.trim().equalsIgnoreCase("CHAP")) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update((byte) id);
			md5.update(pass);
			md5.update(auth);
			byte[] chap = new byte[17];
			chap[0] = (byte) id;
			System.arraycopy(md5.digest(), 0, chap, 1, 16);
			attribute(attrs, CHAP_PASSWORD, chap);
			attribute(attrs, CHAP_CHALLENGE, auth);
		} else {
			attribute(attrs, USER_PASSWORD, hidePassword(pass, sec, auth));
		}
		attribute(attrs, NAS_IDENTIFIER, "remote-support".getBytes(StandardCharsets.UTF_8));

		byte[] a = attrs.toByteArray();
		byte[] packet = new byte[20 + a.length];
		packet[0] = ACCESS_REQUEST;
		packet[1] = (byte) id;
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		System.arraycopy(auth, 0, packet, 4, 16);
		System.arraycopy(a, 0, packet, 20, a.length);

		DatagramSocket sock = new DatagramSocket();
		try {
			sock.setSoTimeout(3000);
			InetAddress addr = InetAddress.getByName(host);
			byte[] buf = new byte[4096];
			for (int attempt = 0; attempt < 3; attempt++) {
				sock.send(new DatagramPacket(packet, packet.length, addr, port));
				try {
					while (true) {
						DatagramPacket resp = new DatagramPacket(buf, buf.length);
						sock.receive(resp);
						if (resp.getLength() < 20 || (buf[1] & 0xFF) != id) continue;
						int len = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
						if (len < 20 || len > resp.getLength()) continue;
						MessageDigest md5 = MessageDigest.getInstance("MD5");
						md5.update(buf, 0, 4);
						md5.update(auth);
						md5.update(buf, 20, len - 20);
						md5.update(sec);
						byte[] expected = md5.digest();
						byte[] got = new byte[16];
						System.arraycopy(buf, 4, got, 0, 16);
						if (!MessageDigest.isEqual(expected, got)) throw new IOException("RADIUS response authenticator is wrong (shared secret mismatch?)");
						int code = buf[0] & 0xFF;
						if (code == ACCESS_ACCEPT) return true;
						if (code == ACCESS_REJECT) return false;
						throw new IOException("Unexpected RADIUS response code " + code);
					}
				} catch (SocketTimeoutException x) {
					// retry
				}
			}
			throw new IOException("No response from RADIUS server " + host + ":" + port);
		} finally {
			sock.close();
		}
	}

	private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type);
		out.write(value.length + 2);
		out.write(value, 0, value.length);
	}

	/** RFC 2865 5.2: password padded to 16-byte blocks, each XORed with MD5(secret + previous). */
	private static byte[] hidePassword(byte[] pass, byte[] secret, byte[] auth) throws Exception {
		int n = Math.max(16, ((pass.length + 15) / 16) * 16);
		byte[] out = new byte[n];
		System.arraycopy(pass, 0, out, 0, pass.length);
		byte[] prev = auth;
		for (int i = 0; i < n; i += 16) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(secret);
			md5.update(prev);
			byte[] b = md5.digest();
			for (int j = 0; j < 16; j++) out[i + j] ^= b[j];
			prev = new byte[16];
			System.arraycopy(out, i, prev, 0, 16);
		}
		return out;
	}
}
