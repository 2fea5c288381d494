/*
 * Produces pseudo-random numbers from one 64-bit state changed by three shift-and-xor steps;
 * nextDouble, nextInt and nextLong(max) all go through nextLong, so every call advances that
 * shared state. The main method counts calls per second against java.util.Random and prints a
 * 100-bucket histogram.
 */
package utils.progtools;

import java.util.Random;

public class XorShiftRandom {
	long x=System.currentTimeMillis();
	public XorShiftRandom(){
		this(System.currentTimeMillis());
	}
	public XorShiftRandom(long seed){
		if (seed==0) x=-123456L;
		else x=seed;
	}
	
	public long nextLong(){
		x ^= x << 21;
		x ^= x >>> 35;
		x ^= x << 4;
		return x;
	}
	public double nextDouble(){
		// Scaling down by 1e17 and dropping the integer part leaves a fraction in (-1,1); taking
		// its absolute value maps it into [0,1).
		double d=nextLong()/1e17;
		d=d-(long)d;
		return Math.abs(d);
	}
	public int nextInt(int max){
		return (int)(nextDouble()*max);
	}
	public long nextLong(long max){
		return (long)(nextDouble()*max);
	}
	public static void main(String [] args) throws Exception {
		// check performance
		int N=0;
		long t=System.currentTimeMillis()+1000;
		
		Random r=new Random(1);
		while (System.currentTimeMillis() < t){ 
			for (int i=0;i<100;i++){
				r.nextInt(100000);
			}
			N+=100;
		}
		System.out.println("java.utils.Random = "+ N);
		
		// check performance
		N=0;
		t=System.currentTimeMillis()+1000;
		XorShiftRandom r2=new XorShiftRandom(0);
		for (int i=0;i<20;i++){
			System.out.println(r2.nextDouble());
		}
		while (System.currentTimeMillis() < t){ 
			for (int i=0;i<100;i++){
				r2.nextInt(100000);
			}
			N+=100;
		}
		
		int [] choices=new int[100];
		for (int i=0;i<100000;i++){
			choices[r2.nextInt(choices.length)]++;
		}
		System.out.println("Distribution test...");
		for (int i=0;i<choices.length;i++){
			System.out.println("Choices["+i+"] = "+choices[i]);
		}
		System.out.println("XORShift          = "+ N);
		
	}
}
