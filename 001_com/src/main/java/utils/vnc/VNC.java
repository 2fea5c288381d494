package utils.vnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain RFB (VNC) client connection to a VNC server, through which the screen can be captured
 * instead of locally. login does the RFB handshake (version 3.3 to 3.8; security None or VNC
 * password) and reads the server's screen size and pixel format.
 */
public class VNC
{
	/** The server's pixel format and screen size, from its ServerInit. */
	public static class PixelFormat
	{
		public int bitsPerPixel, depth, redMax, greenMax, blueMax, redShift, greenShift, blueShift;
		public boolean bigEndian, trueColour;
		int screenWidth, screenHeight;

		public int getScreenWidth() { return screenWidth; }

		public int getScreenHeight() { return screenHeight; }
	}

	private final String host;
	private final int port;
	private Socket sock;
	private PixelFormat format;
	private String desktopName;

	public VNC(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** credentials: the last element is the VNC password (unused if the server asks none). */
	public synchronized void login(String[] credentials) throws IOException
	{
		close();
		sock = new Socket(host, port);
		DataInputStream in = new DataInputStream(sock.getInputStream());
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());

		byte[] version = new byte[12];
		in.readFully(version);
		String v = new String(version, "US-ASCII");
		if (!v.startsWith("RFB ")) throw new IOException("Not a VNC server: " + v.trim());
		int minor = Math.min(8, Integer.parseInt(v.substring(8, 11)));
		if (minor != 7 && minor != 8) minor = 3;
		out.write(("RFB 003.00" + minor + "\n").getBytes("US-ASCII"));

		int security;
		if (minor == 3) {
			security = in.readInt();
			if (security == 0) throw new IOException("VNC server refused: " + readString(in));
		} else {
			int n = in.readUnsignedByte();
			if (n == 0) throw new IOException("VNC server refused: " + readString(in));
			byte[] types = new byte[n];
			in.readFully(types);
			security = 0;
			for (int i = 0; i < n; i++)
				if (types[i] == 1 || (types[i] == 2 && security != 1)) security = types[i];
			if (security == 0) throw new IOException("No supported VNC security type offered");
			out.write(security);
		}

		if (security == 2) {
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			String password = credentials == null || credentials.length == 0 ? "" : credentials[credentials.length - 1];
			out.write(encryptChallenge(password, challenge));
		} else if (security != 1) {
			throw new IOException("Unsupported VNC security type " + security);
		}
		if (security == 2 || minor == 8) {
			if (in.readInt() != 0)
				throw new IOException("VNC authentication failed" + (minor == 8 ? ": " + readString(in) : ""));
		}

		out.write(1); // shared session: other viewers stay connected
		out.flush();

		PixelFormat pf = new PixelFormat();
		pf.screenWidth = in.readUnsignedShort();
		pf.screenHeight = in.readUnsignedShort();
		pf.bitsPerPixel = in.readUnsignedByte();
		pf.depth = in.readUnsignedByte();
		pf.bigEndian = in.readUnsignedByte() != 0;
		pf.trueColour = in.readUnsignedByte() != 0;
		pf.redMax = in.readUnsignedShort();
		pf.greenMax = in.readUnsignedShort();
		pf.blueMax = in.readUnsignedShort();
		pf.redShift = in.readUnsignedByte();
		pf.greenShift = in.readUnsignedByte();
		pf.blueShift = in.readUnsignedByte();
		in.readFully(new byte[3]);
		desktopName = readString(in);
		format = pf;
		System.out.println("[VNC] Logged in to " + host + ":" + port + " (" + desktopName + ", " + pf.screenWidth + "x" + pf.screenHeight + ")");
	}

	/** The format from the last login, or null before one. */
	public PixelFormat getCurrentPixelFormat()
	{
		return format;
	}

	public synchronized void close()
	{
		try { if (sock != null) sock.close(); } catch (IOException x) {}
		sock = null;
	}

	private static String readString(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if (len < 0 || len > 65536) throw new IOException("Bad VNC string length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	/** VNC authentication: DES of the challenge keyed by the password's first 8 bytes, each bit-reversed. */
	static byte[] encryptChallenge(String password, byte[] challenge) throws IOException
	{
		byte[] key = new byte[8];
		byte[] pw = password.getBytes("ISO-8859-1");
		for (int i = 0; i < 8 && i < pw.length; i++)
			key[i] = (byte) (Integer.reverse(pw[i] & 0xFF) >>> 24);
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception x) {
			throw new IOException("DES unavailable for VNC authentication: " + x);
		}
	}
}
