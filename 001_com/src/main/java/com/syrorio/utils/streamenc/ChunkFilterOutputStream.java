/*
 * Buffers written bytes and hands the whole buffer to the filter as one chunk once it holds more
 * than 1024 bytes, or on flush or close. Single-byte writes therefore give 1025-byte chunks, while
 * one 5000-byte write gives a single 5000-byte chunk.
 */
package com.syrorio.utils.streamenc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkFilterOutputStream extends OutputStream {

	ChunkFilter filter;
	OutputStream out;
	
	public ChunkFilterOutputStream(OutputStream out, ChunkFilter filter){
		this.out = out;
		this.filter = filter;
	}
	
	public ChunkFilterOutputStream(OutputStream out, ChunkFilter[] filters){
		this.out = out;
		// chain the filters so that filters[0] is applied first
		for(int i=filters.length-1; i>0; i--){ 
			this.out = new ChunkFilterOutputStream(this.out, filters[i]);
		}
		this.filter = filters[0];
	}

	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	
	@Override
	public final void flush() throws IOException {
		if(bout.size() > 0){
			writeChunk();
		}
		out.flush();
	}
	
	@Override
	public void close() throws IOException {
		try {
			// Flushing first pushes out the last partial chunk, and out is closed even if that
			// flush fails.
			flush();
		} finally {
			out.close();
		}
	}
	
	@Override
	public final void write(byte[] b) throws IOException {
		bout.write(b);
		if(bout.size() > 1024){
			writeChunk();
		}
	}
	
	@Override
	public final void write(byte[] b, int offset, int len) throws IOException {
		bout.write(b, offset, len);
		if(bout.size() > 1024){
			writeChunk();
		}
	}
	
	@Override
	public final void write(int b) throws IOException {
		bout.write(b);
		if(bout.size() > 1024){
			writeChunk();
		}
	}
	
	private void writeChunk() throws IOException {
		filter.writeChunk(bout.toByteArray(), out);
		bout.reset();
	}
	
}
