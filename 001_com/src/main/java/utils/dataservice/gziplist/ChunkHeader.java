package utils.dataservice.gziplist;

import java.io.BufferedOutputStream;
import java.io.IOException;

import utils.dataservice.gziplist.util.ClearableBufferedInputStream;
import utils.stream.StreamUtils;

/**
 * Caller data kept at the start of a ChunkList file, in a block of fixed size so that it can be
 * rewritten in place: reserved size, data length, then the data padded to the reserved size.
 */
public class ChunkHeader {

	/** Room left for later, longer data when the header is made from its first data. */
	private static final int SPARE_BYTES = 1024;

	private int reservedSize;
	private byte[] headerData = new byte[0];

	/** A header to be read from an existing file. */
	public ChunkHeader() {
	}

	public ChunkHeader(int reservedSize) {
		this.reservedSize = reservedSize;
	}

	public ChunkHeader(byte[] data) {
		this(data.length + SPARE_BYTES);
		setHeaderData(data);
	}

	public void setHeaderData(byte[] data) {
		this.headerData = data;
	}

	public long getTotalChunkHeaderSize() {
		return 8 + this.reservedSize;
	}

	public void writeHeader(BufferedOutputStream out) throws IOException {
		if (this.headerData.length > this.reservedSize)
			throw new IOException("Header data of " + this.headerData.length + " bytes exceeds the reserved " + this.reservedSize);
		StreamUtils.writeInt(out, this.reservedSize);
		StreamUtils.writeInt(out, this.headerData.length);
		out.write(this.headerData);
		out.write(new byte[this.reservedSize - this.headerData.length]);
	}

	public void readHeader(ClearableBufferedInputStream in) throws IOException {
		this.reservedSize = StreamUtils.readInt(in);
		int length = StreamUtils.readInt(in);
		if (length < 0 || length > this.reservedSize)
			throw new IOException("Corrupt chunk header");
		this.headerData = new byte[length];
		for (int i = 0; i < length; i++) {
			int b = in.read();
			if (b == -1)
				throw new IOException("End of file in chunk header");
			this.headerData[i] = (byte) b;
		}
	}
}
