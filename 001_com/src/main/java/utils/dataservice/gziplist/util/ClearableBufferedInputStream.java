/*
 * Reads single bytes through a fixed-size buffer filled from the wrapped stream; clearBuffer drops
 * whatever is still buffered, so the next read refills.
 */
package utils.dataservice.gziplist.util;

import java.io.IOException;
import java.io.InputStream;

public class ClearableBufferedInputStream extends InputStream {

	int n = 0;
	int pos = 0;
	byte[] buf;
	InputStream in;
	
	public ClearableBufferedInputStream(InputStream in, int size){
		this.in = in;
		buf = new byte[size];
	}
	
	
	public void clearBuffer() {
		pos = 0;
		n = 0;
	}
	
	

	@Override
	public int read() throws IOException {
		// Loops because a read can return 0 bytes; at end of stream n becomes -1, which stops the
		// loop with pos 0.
		while (pos == n){
			n = in.read(buf);
			pos = 0;
		}
		
		if (n == -1){
			return -1;
		}
		
		return buf[pos++] & 0xFF;
		
	}

}
