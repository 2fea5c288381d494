/*
 * Formats arrays for debugging: joins objects with commas, summarises bytes as length plus MD5
 * digest, and prints byte arrays or element differences as tab-separated rows.
 */
package utils.progtools.arrays;

import java.security.MessageDigest;
import java.util.Formatter;

public class ArrayPrinter {
	
		// Print array as a list
		public static String print(Object [] array){
			StringBuffer sb=new StringBuffer();
			for (int N=0;N<array.length;N++){
				sb.append(""+array[N]);
				// Commas go only between elements, so an empty array gives an empty string.
				if (N<array.length-1) sb.append(",");
			}
			return sb.toString();
		}
	
		// Create an identifying hash in case you want to know if something changed.
		public static String createIdentifyingHash(byte [] dat){
			try {
				MessageDigest digest=MessageDigest.getInstance("MD5");
				byte [] digested=digest.digest(dat);
				StringBuilder sb=new StringBuilder();
				for (int i=0;i<digested.length;i++){
					byte b=digested[i];
					sb.append(String.format("%02X ",b));
				}
				// MD5 gives 16 bytes, so 16 uppercase hex pairs follow, each with a trailing
				// space; any failure returns a fixed marker.
				return "{Array "+dat.length+" "+sb.toString()+"}";
				
			} catch (Exception x){
				return "ERR-NO-HASH";
			}
		}
		private static String bytesToHexString(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);

	    Formatter formatter = new Formatter(sb);
	    for (byte b : bytes) {
	        formatter.format("%02x", b);
	    }
	    return sb.toString();
		}
		
		// Print array as a table with #cols
		public static void print(byte [] array,int cols){
			for (int N=0;N<array.length;N++){
				System.out.print("\t"+array[N]);
				if ((N+1)%cols==0) System.out.println();
			}
		}
		public static void printDiff(byte [] array,byte [] array2,int cols){
			for (int N=0;N<array.length;N++){
				// array2 must be at least as long as array; bytes widen to int, so differences
				// span -255 to 255.
				System.out.print("\t"+(array[N]-array2[N]));
				if ((N+1)%cols==0) System.out.println();
			}
		}
}
