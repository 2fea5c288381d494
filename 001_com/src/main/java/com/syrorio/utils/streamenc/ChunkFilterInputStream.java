/*
 * Decodes a stream chunk by chunk. The filter reads each chunk from the underlying stream, and
 * reads are served from that chunk until it is used up. Empty chunks are skipped, and a null chunk
 * or an EOFException ends the stream.
 */
package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ChunkFilterInputStream extends InputStream {

	InputStream in;
	ChunkFilter filter;
	byte[] chunk;
	int cptr = 0;
	int clen = 0;
	
	public ChunkFilterInputStream(InputStream in, ChunkFilter filter){
		chunk = new byte[0];
		this.in = in;
		this.filter = filter;
	}
	
	public ChunkFilterInputStream(InputStream in, ChunkFilter[] filters){
		chunk = new byte[0];
		this.in = in;
		// chain the filters so that filters[0] is applied last
		for(int i=filters.length-1; i>0; i--){ 
			this.in = new ChunkFilterInputStream(this.in, filters[i]);
		}
		this.filter = filters[0];
	}
	
	@Override
	public int read() throws IOException {
		if(readNextChunk() == -1) return -1;
		// Masked to 0..255 so that a byte of value -1 is not taken for end of stream.
		return (0xFF&chunk[cptr++]);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(readNextChunk() == -1) return -1;
		int rem_clen = clen-cptr;
		// A read never spans two chunks: with 10 bytes left and len 50, it returns 10.
		int minlen = Math.min(len, rem_clen);
		System.arraycopy(chunk, cptr, b, off, minlen);
		cptr += minlen;
		return minlen;
	}
	
	// returns 0 if the current chunk still has data, the new chunk length, or -1 at end of stream
	public int readNextChunk() throws IOException {
		if(cptr < clen){
			return 0;
		}else{
			try{
				byte[] tmp = readChunk();
				if(tmp == null) return -1;
				do{
					if(tmp.length != 0){
						chunk = tmp;
						clen = tmp.length;
						cptr = 0;
						return tmp.length;
					}else{
						tmp = readChunk();
						if(tmp == null) return -1;
					}
				}while(true);
			} catch(EOFException e){
				return -1;
			}
		}
	}
	
	public byte[] readChunk() throws IOException {
		return filter.readChunk(in);
	}
	
	@Override
	public void close() throws IOException {
		in.close();
	}
	
}
