/*
 * Reads and writes big-endian longs, ints, shorts and unsigned bytes at a given offset in a byte
 * array, and fills an array with ascending byte values. Callers must leave room for the full width
 * at the offset, otherwise array indexing throws.
 */
package com.syrorio.nodelink.utils;

public class ByteArrayUtils {
	/**
	 * Fills in place and returns the same array; values wrap through the byte cast, so index 200
	 * holds -56.
	 */
	public static byte[] fillAscending(byte[] dat){
		for(int k=0;k<dat.length;k++){
			dat[k] = (byte)k;
		}
		return dat;
	}
	
	/**
	 * Most significant byte first, e.g. 0x0102030405060708L gives bytes 01..08 in order.
	 */
	public static void writeLong(byte[] dat, int offset, long N){
	   dat[offset] = (byte)(N >>> 56); 
	   dat[offset+1] = (byte)(N >>> 48);   
	   dat[offset+2] = (byte)(N >>> 40);
	   dat[offset+3] = (byte)(N >>> 32);
	   dat[offset+4] = (byte)(N >>> 24);
	   dat[offset+5] = (byte)(N >>> 16);
	   dat[offset+6] = (byte)(N >>> 8);
	   dat[offset+7] = (byte)N;
	}

	public static long readLong(byte[] dat, int offset){
		long n = 0L;
		for(int k=0;k<8;k++){
			// The mask undoes the sign extension of the byte cast, so 0xFF adds 255 rather than
			// -1.
			n = (n << 8) | (0x00000000000000FFL & (long)dat[offset + k]);
		}
		return n;
		
	}

	public static void writeInt(byte[] dat, int offset, int N){
		dat[offset] = (byte)(N >>> 24);   
		dat[offset+1] = (byte)(N >>> 16);
		dat[offset+2] = (byte)(N >>> 8);
		dat[offset+3] = (byte)N;
	}
	
	public static int readInt(byte[] dat, int offset){
		int n = 0;
		for(int k=0;k<4;k++){
			// Same masking as readLong; 0xFF,0xFF,0xFF,0xFE reads back as -2.
			n = (n << 8) | (0x00000000000000FF & (int)dat[offset + k]);
		}
		return n;
	}
	
	public static void writeShort(byte[] dat, int offset, short N){
		dat[offset] = (byte)(N >>> 8);
		dat[offset+1] = (byte)N;
	}
	
	public static short readShort(byte[] dat, int offset){
		short n = 0;
		for(int k=0;k<2;k++){
			// The final cast to short keeps the result signed, e.g. 0xFF,0xFE gives -2.
			n = (short)((n << 8) | (0x00000000000000FF & (short)dat[offset + k]));
		}
		return n;
	}

	public static int readUnsignedByte(byte[] dat, int offset){
		// Masking gives 0..255, e.g. a stored -1 reads as 255.
		return (0xFF & dat[offset]);
	}
	
	/**
	 * Only the low 8 bits are kept, so 255 is stored as -1 and 256 as 0.
	 */
	public static void writeUnsignedByte(byte[] dat, int offset, int value0to255){
		dat[offset] = (byte)value0to255;
	}
	
	public static void main(String args[]) throws Exception{
		byte[] b = new byte[8];
		
		ByteArrayUtils.writeUnsignedByte(b, 0, 255);
		System.out.println(ByteArrayUtils.readUnsignedByte(b, 0));
		
		// Round-trip check of a negative long through writeLong and readLong.
		long longVal = -261456134204876L;
		ByteArrayUtils.writeLong(b,0,longVal);
		if(longVal != ByteArrayUtils.readLong(b, 0)){
			System.out.println("FAILED");
		}else{
			System.out.println("SUCCEEDED!");
		}

	}
}
