/*
 * Exposes the file position that PooledRAFile keeps for a File as an InputStream, so StreamUtils
 * reads from wherever that position was last sought; mark saves the position and reset(additional)
 * seeks back to it plus an offset.
 */
package utils.dataservice.gziplist.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import utils.dataservice.gziplist.PooledRAFile;

public class RandomAccessInputStream extends InputStream {
	File raFile ;
	public RandomAccessInputStream(File raFile) {
		this.raFile = raFile;
	}
	long markFp = 0; 
	public long getMark() throws IOException{
		return markFp;
	}
	public void mark() throws IOException{
		markFp = PooledRAFile.getFilePointer(raFile);
	}
	public void reset(long additional) throws IOException{
	
		PooledRAFile.seek(raFile, markFp + additional);
		
	
	}
	
	@Override
	public int read() throws IOException {
		return PooledRAFile.read(raFile);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		return PooledRAFile.read(raFile,b,off,len);
	}
	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
}
