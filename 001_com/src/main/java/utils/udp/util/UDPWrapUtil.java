/*
 * Frames payloads for UDP: wrap puts a two-byte marker and a four-byte length in front of the
 * payload, and unwrap checks both before returning the payload bytes. A framed packet is six bytes
 * longer than its payload, so a 10-byte payload becomes a 16-byte datagram.
 */
package utils.udp.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;

import utils.stream.OpenByteArrayOutputStream;
import utils.stream.StreamUtils;

public class UDPWrapUtil {
			
	private static final short UDP_MAGIC_SHORT = -8191;

	public DatagramPacket wrap(byte[] b) throws IOException {
		return wrap(b, 0, b.length);
	}
	
	public DatagramPacket wrap(byte[] b, int off, int len) throws IOException {
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		bout.reset();
		StreamUtils.writeShort(bout, UDP_MAGIC_SHORT);
		StreamUtils.writeInt(bout, len);
		bout.write(b, off, len);
		return new DatagramPacket(bout.getByteArray(), 0, bout.size());
	}

	public byte[] unwrap(DatagramPacket packet) throws IOException {
		// Parses from the start of the packet's backing array, so the header must be at offset
		// zero.
		ByteArrayInputStream bin = new ByteArrayInputStream(packet.getData());
		short MAGIC = StreamUtils.readShort(bin);
		if (MAGIC != UDP_MAGIC_SHORT) throw new IOException("Not a valid packet");
		int LEN = StreamUtils.readInt(bin);
		// Lengths outside 0..100000 are rejected before any payload bytes are read.
		if (LEN < 0 || LEN > 100000) throw new IOException("Invalid packet length");
		return StreamUtils.readBytes(bin, LEN);
	}
	
}
