/*
 * Generates an RSA key pair. The constructor seeds a generator from an entropy source, unless told
 * it is already seeded. It then draws two primes of PQ_BITS bits on parallel threads, each with
 * its own generator seeded from that one, and derives the modulus, exponents and CRT values from
 * them. The getters return the stored arrays. main builds several keys and checks that encrypting
 * and then decrypting random data with the last key restores the data.
 */
package com.syrorio.utils.rsa;

import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;

import java.math.BigInteger;
import java.util.Random;

public class RSAKeyGen implements RSAConstants {

	private GenericRandom secure_rand; 
	/**
	 * Static, so a constructor that takes a size changes it for every later instance, including
	 * those made with the no-argument constructor. It is the bit length of each prime, so 1024
	 * gives an n of 2047 or 2048 bits.
	 */
	private static int PQ_BITS = 1400;
	public static final int SEEDBITS = 2048;
	public static final int SEEDBYTES = 256;
	
	BigInteger one = BigInteger.ONE;
	BigInteger zero = BigInteger.ZERO;
	
	private BigInteger[] privkey; 
	private BigInteger[] privkeycrt;
	private BigInteger[] pubkey;
	
	public RSAKeyGen(int min_n_size, GenericRandom grand, EntropyGatherer ent, boolean preSeeded){
		PQ_BITS = min_n_size;
		init(grand, ent, preSeeded);
	}
	
	public RSAKeyGen(int min_n_size){
		PQ_BITS = min_n_size;
		init(new ISAAC(), new TimedEntropyWrap(), false);
	}
	
	public RSAKeyGen(){
		init(new ISAAC(), new TimedEntropyWrap(), false);
	}
	
	// generates one prime of PQ_BITS bits on its own thread
	class PrimeThread extends Thread {
		BigInteger PRIME;
		/**
		 * Each thread owns a separate generator, which init seeds before start, so the two threads
		 * draw from different generators.
		 */
		ISAAC rand = new ISAAC();
		
		@Override
		public void run(){
			int size = PQ_BITS;
			PRIME = BigInteger.probablePrime(size, rand);
		}
	};
	
	private void init(GenericRandom srand, EntropyGatherer ent, boolean preSeeded){
		secure_rand = srand;
		long t = System.currentTimeMillis();		
		if(preSeeded == false){
			secure_rand.init(ent.getBytes(SEEDBITS)); // initial seeds 
			for(int i=0; i<100; i++) secure_rand.nextInt(); // stir the random number generator
		}
		t = System.currentTimeMillis()-t;
		
		t = System.currentTimeMillis();

		
		PrimeThread p1 = new PrimeThread();
		PrimeThread p2 = new PrimeThread();
		// Each thread gets 1024 bytes from the seeded generator, and this has to happen before
		// start because run uses rand at once.
		p1.rand.init(secure_rand.nextBytes(1024));
		p2.rand.init(secure_rand.nextBytes(1024));
		p1.start();
		p2.start();
		try{p1.join();}
		catch(Exception e){}
		try{p2.join();}
		catch(Exception e){}
		BigInteger P = p1.PRIME;
		BigInteger Q = p2.PRIME;

		t = System.currentTimeMillis()-t;
		
		t = System.currentTimeMillis();
		
		t = System.currentTimeMillis()-t;

		BigInteger n = P.multiply(Q);

		// For odd P and Q both factors are even, so m is even. Neither 20 nor 22 can qualify, and
		// the loop stops at 21 unless 3 or 7 divides m, in which case it goes on to 23 and beyond.
		BigInteger m = P.subtract(one).multiply(Q.subtract(one));

		// smallest e from 20 upward that is coprime to m
		BigInteger e;
		e = new BigInteger("20");
		while (!(e.gcd(m)).equals(one)) {
			e = e.add(one);
		}

		// d satisfies e*d ≡ 1 mod m. dp, dq and c2 are d reduced mod P-1 and mod Q-1, and the
		// inverse of P mod Q, which are the values CRT decryption uses.
		BigInteger d = e.modInverse(m);
		BigInteger dp= d.remainder(P.subtract(one));
		BigInteger dq= d.remainder(Q.subtract(one));
		BigInteger c2= P.modInverse(Q);
		
		// Consumers read these arrays by position, as main reads privkeycrt[0] and [1] as P and Q,
		// so the order has to stay fixed.
		privkeycrt = new  BigInteger[]{P,Q,dp,dq,c2,n}; 
		privkey    = new  BigInteger[]{n,d};
		pubkey     = new  BigInteger[]{n,e};
	}
	
	public BigInteger[] getPublicKey(){
		return pubkey;
	}
	
	public BigInteger[] getPrivateKey(){
		return privkey;
	}
	
	public BigInteger[] getPrivateKeyCRT(){
		return privkeycrt;
	}
	
	public static void main(String[] args){
		int KEYS = 10;
		RSAKeyGen kgen = null;
		// Only the key from the last pass is kept for the round-trip test.
		for(int Z=0; Z<KEYS; Z++){
			System.out.println("Creating key...");
			long T = System.currentTimeMillis();
			if(args.length>0){
				try{
					kgen = new RSAKeyGen(Integer.parseInt(args[0]));
				}catch(Exception e){
					System.out.println("If you specify an argument, it must be a valid key size");
					System.exit(1);
				}
			}else{
				kgen = new RSAKeyGen(1024);
			}

			System.out.println("PRIME P (" + kgen.privkeycrt[0].bitLength() + ") = " + kgen.privkeycrt[0]);
			System.out.println("PRIME Q (" + kgen.privkeycrt[1].bitLength() + ") = " + kgen.privkeycrt[1]);
			System.out.println("Created key in " + (System.currentTimeMillis()-T) + "ms, encrypting...");
		}
		
		RSAEncryptor enc = new RSAEncryptor(kgen.getPublicKey());
		RSADecryptor dec = new RSADecryptor(kgen.getPrivateKeyCRT());
		Random craprand = new Random(System.currentTimeMillis());
		byte[] dat = new byte[1024];
		craprand.nextBytes(dat);
		long t = System.currentTimeMillis();
		byte[] cipher = enc.encrypt(dat);
		t=System.currentTimeMillis()-t;
		System.out.println("Encryption took = " + t + " ms");
		
		t = System.currentTimeMillis();
		byte[] plain = dec.decrypt(cipher);
		t=System.currentTimeMillis()-t;
		System.out.println("Decryption took = " + t + " ms");

		System.out.println("Plain message size = " + dat.length + " bytes");
		System.out.println("Encrypted message size = " + cipher.length + " bytes");
		
		if(dat.length != plain.length){
			System.out.println("encrypted and decrypted length do not match ("+dat.length+") Vs ("+plain.length+")");
		}
		int failure = 0;
		// Reporting stops at 50 differing bytes, and any mismatch ends with exit status 1.
		for(int i=0; i<dat.length; i++){
			if(dat[i] != plain[i]){
				System.out.println("data at " + i + " differ");
				System.out.println("in  = " + dat[i]);
				System.out.println("out = " + plain[i]);
				if(++failure == 50) System.exit(1);
			}
		}
		if(failure > 0){
			System.out.println("Data encryption and decryption test failed");
			System.exit(1);
		}
		System.out.println("Data encryption and decryption test successful");
	}
	
}
