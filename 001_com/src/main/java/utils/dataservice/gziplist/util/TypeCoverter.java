package utils.dataservice.gziplist.util;

/**
 * Standard Java type converter utilities.
 */
public class TypeCoverter {

   
	/**
	 * Converts a double to byte array 
	 *  
	 * @param d Double to be converted
	 * @param recvbuf Byte array which contains the converted double
	 * @param pos Position in recvbuf from where double to be added
	 */
	public static void doubleToByte (double d, byte[] recvbuf, int pos){
		// doubleToLongBits maps every NaN to one canonical bit pattern, so NaN payloads do not
		// survive a round trip.
		longToBytes (Double.doubleToLongBits(d), recvbuf, pos);
	}
	
	
	/**
	 * Converts a double to byte array 
	 *  
	 * @param d Double to be converted
	 * @param recvbuf Byte array which contains the converted double
	 */
	public static void doubleToByte (double d, byte[] recvbuf){
		longToBytes (Double.doubleToLongBits(d), recvbuf);
	}

	
	/**
	 * Prints the content of a byte array as comma separated integers.
	 * 
	 * @param b byte array to be printed
	 */
	public static void printBytes (byte[] b){
		// Values print signed, so 200 appears as -56; an empty array prints nothing, not even a
		// newline.
		for (int i=0; i<b.length; i++){
			if (i != b.length-1){
				System.out.print(b[i] + ",");
			}else{
				System.out.println(b[i]);
			}
		}
	}
	
	/**
	 * Converts a long to byte array of size 8.
	 * Similar to <code>TypeCoverter.longToBytes(v, recvbuf, 0);</code>
	 *  
	 * @param v long to be converted
	 * @param recvbuf Byte array which contains the converted long
	 */
	public static void longToBytes (long v, byte[] recvbuf){
		longToBytes (v, recvbuf, 0);
	}
	
	/**
	 * Converts a long to byte array of size 8.
	 * 
	 * @param v long to be converted
	 * @param recvbuf Byte array which contains the converted long
	 * @param offset Position in recvbuf from where long to be added
	 */
	public static void longToBytes (long v, byte[] recvbuf, int offset){
		// Big-endian: the most significant byte lands at offset. For 0x0102030405060708L the bytes
		// become 1,2,3,4,5,6,7,8. Indexes offset to offset+7 must exist in recvbuf.
		recvbuf[7+offset] = (byte) v;
		v >>>= 8;
		recvbuf[6+offset] = (byte) v;
		v >>>= 8;
		recvbuf[5+offset] = (byte) v;
		v >>>= 8;
		recvbuf[4+offset] = (byte) v;
		v >>>= 8;
		recvbuf[3+offset] = (byte) v;
		v >>>= 8;
		recvbuf[2+offset] = (byte) v;
		v >>>= 8;
		recvbuf[1+offset] = (byte) v;
		v >>>= 8;
		recvbuf[0+offset] = (byte) v;
	}

	/**
	 * Returns double representation of 8 byte starting from offset 0 to 7 in byte array
	 * 
	 * @param b byte array to be cast to double 
	 * @return double representation of 8 byte
	 */
	public static double byteToDouble(byte[] b){
		return byteToDouble (b, 0);
	}
	
	/**
	 * Returns double representation of 8 byte starting from offset in byte array
	 * 
	 * @param b byte array to be cast to double
	 * @param offset offset in byte array to be start reading the 8 bytes
	 * @return double representation of 8 byte
	 */
	public static double byteToDouble(byte[] b, int offset){
		return Double.longBitsToDouble(byteToLong(b, offset));
	}
	
	/**
	 * Returns long representation of 8 byte starting from offset 0 to 7 in byte array
	 * 
	 * @param b byte array to be cast to long 
	 * @return long representation of 8 byte
	 */
	public static long byteToLong(byte[] b) {
		return byteToLong(b, 0);
	}
	
	/**
	 * Returns long representation of 8 byte starting from offset in byte array
	 * 
	 * @param b byte array to be cast to long
	 * @param offset offset in byte array to be start reading the 8 bytes
	 * @return long representation of 8 byte
	 */
	public static long byteToLong(byte[] b, int offset) {
	    // Masking with 0xff stops sign extension, so byte -1 adds 0xff instead of setting every
	    // higher bit. This reads the layout longToBytes writes.
	    return ((((long)b[0+offset] & 0xff) << 56) | 
	        (((long)b[1+offset] & 0xff) << 48) | 
	        (((long)b[2+offset] & 0xff) << 40) | 
	        (((long)b[3+offset] & 0xff) << 32) | 
	        (((long)b[4+offset] & 0xff) << 24) | 
	        (((long)b[5+offset] & 0xff) << 16) | 
	        (((long)b[6+offset] & 0xff) << 8) | 
	        (((long)b[7+offset] & 0xff) << 0));
	}
	
   
}
