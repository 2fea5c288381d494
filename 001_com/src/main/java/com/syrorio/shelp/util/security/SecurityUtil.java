/*
 * Holds process-wide cryptographic state and helpers: one random generator seeded from an entropy
 * source, an RSA key pair for this process made on first need, random symmetric keys, and Blowfish
 * message encryption. The generator and the key fields are mostly used under LOCK. Methods that
 * draw random data call init first, so the generator is seeded before use. startup makes the key
 * pair only while myDecryptor is null. getMyPublicKeySync starts that work on a background thread,
 * so a later getMyPublicKey or getMyRSADecryptor either finds the key ready or waits on LOCK for
 * it.
 */
package com.syrorio.shelp.util.security;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.SecureRandomWrap;
import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.rsa.RSAEncryptor;
import com.syrorio.utils.rsa.RSAKeyGen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import utils.message.Message;
import utils.message.MessageUtils;

public class SecurityUtil
{
	/**
	 * The number of entropy bytes that init feeds to the generator as its seed.
	 */
	public static final int seedbytes = 128;
	
		// Default sizes
		public static int sym_keysize = 676;
		/**
		 * rsa_keysize is the key size in bits that startup passes to RSAKeyGen. The sym_keysize
		 * default of 676 bits becomes 676/8 = 84 bytes in generateSymmetricKey(), because integer
		 * division drops the remainder.
		 */
		public static int rsa_keysize = 1536;
			
		static GenericRandom rnd = new SecureRandomWrap();
		static EntropyGatherer ent = new TimedEntropyWrap();
	
		/**
		 * Holds the two public-key numbers as decimal strings; startup fills it together with
		 * myDecryptor.
		 */
		static String[] myPublicKey = null;
		static RSADecryptor myDecryptor = null;

		/**
		 * Guarded by LOCK and set once the generator has been seeded, so later init calls do
		 * nothing.
		 */
		static boolean inited = false;
		static Object LOCK = new Object();
		
		public static long nextSecureID()
		{
			init();
			synchronized(LOCK){
				// The draw is made under LOCK, so calls from different threads do not interleave
				// inside the shared generator.
				return rnd.nextLong();
			}
		}
		
		public static void init()
		{
			synchronized(LOCK)
		    {
		        if(!inited)
		        {
		            rnd.init(ent.getBytes(seedbytes));
		            inited = true;
		        }
		    }
			
		}
		
		/**
		 * Benchmark: ten rounds, each timing JDK RSA key generation against RSAKeyGen at the same
		 * size and printing both keys. The last line prints total elapsed time divided by ten. A
		 * JDK failure is printed and the round still runs the RSAKeyGen half.
		 */
		public static void testPubkeyGenSpeed(int keysize){
			long t = System.currentTimeMillis();
			for(int i=0;i<10;i++){
				long tt = System.currentTimeMillis();
				try{
	
					KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
					keyGen.initialize(keysize);
					PublicKey pkey = keyGen.genKeyPair().getPublic();
					KeyFactory fact = KeyFactory.getInstance("RSA");
		            RSAPublicKeySpec pub = fact.getKeySpec(pkey, RSAPublicKeySpec.class);
					System.out.println( pub.getModulus() );
					System.out.println( pub.getPublicExponent() );
				}
				catch(Throwable x){
					x.printStackTrace();
				}
				tt = System.currentTimeMillis()-tt;
				System.out.println("...(Java)"+i+" = "+tt+"ms");
	
				tt = System.currentTimeMillis();
				RSAKeyGen rsa_keygen = new RSAKeyGen(keysize, rnd, ent, true);
				BigInteger[] pub_key  = rsa_keygen.getPublicKey();
				System.out.println( pub_key[0] );
				System.out.println( pub_key[1] );
				tt = System.currentTimeMillis()-tt;
				System.out.println("...(SH)"+i+" = "+tt+"ms");
	
			}
			t = System.currentTimeMillis()-t;
			System.out.println(keysize+" bits = "+(t/10)+"ms");
		}
		
		public static void startup(){
			init();
			synchronized(LOCK)
		    {
				// The null check runs inside the lock, so concurrent callers, including
				// GetKeyThread, produce one key pair; the others block until it exists and then
				// skip generation.
				if(myDecryptor == null){
					RSAKeyGen rsa_keygen = new RSAKeyGen(rsa_keysize, rnd, ent, true);
					BigInteger[] pub_key  = rsa_keygen.getPublicKey();
					myPublicKey = new String[2];
					// toString gives base-10 strings, which getRSAEncryptor parses back with new
					// BigInteger(String).
					myPublicKey[0] = pub_key[0].toString();
					myPublicKey[1] = pub_key[1].toString();
					myDecryptor = new RSADecryptor(rsa_keygen.getPrivateKeyCRT());
				}
		    }
		}
		
		public static Object getLOCK(){ return LOCK; }
		
		public static RSADecryptor getMyRSADecryptor()
		{
			init();
			startup();
			return myDecryptor;
		}

		public static String[] getMyPublicKey()
		{
			init();
			startup();
			return myPublicKey;
		}
		
		// this takes a while for a large key...
		public static void getMyPublicKeySync()
		{
			init();
			synchronized(LOCK)
            {
        		// Returns at once while generation runs on GetKeyThread. Two calls made before it
        		// finishes can start two threads, but the null check in startup under LOCK still
        		// produces one key pair.
        		if(myDecryptor == null)
        		{
        			(new GetKeyThread()).start();
        		}
            }
		}
		
		/**
		 * Restores the default sizes, with rsa_keysize set to 1024, creates a fresh generator,
		 * entropy source and LOCK, and clears the key pair. The next init then reseeds and the
		 * next startup makes a new key.
		 */
		public static void WARNING_resetAll(){
			sym_keysize = 676;
			rsa_keysize = 1024;
			rnd = new SecureRandomWrap();
			ent = new TimedEntropyWrap();
			myPublicKey = null;
			myDecryptor = null;
			inited = false;
			LOCK = new Object();
		}
	
  
	// PACKED SYMMETRIC KEY FORMAT
	// byte range   | usage
	// 0			| algorithm id
	// 1+			| key
		
		public static RSAEncryptor getRSAEncryptor(String[] pubkey){
			init(); // make sure components are in place
			// pubkey must hold at least two base-10 strings, in the order getMyPublicKey produces
			// them; a non-numeric string makes the BigInteger constructor throw
			// NumberFormatException.
			BigInteger cpub_key[] = new BigInteger[2];
			cpub_key[0] = new BigInteger( pubkey[0] );
			cpub_key[1] = new BigInteger( pubkey[1] );
			RSAEncryptor rsa_enc = new RSAEncryptor( cpub_key );
			return rsa_enc;
		}
		
		public static byte[] generateSymmetricKey(){
			return generateSymmetricKey(sym_keysize/8, true);
		}
		/**
		 * length is in bytes. When setFirstByteTo1 is true, byte 0 is overwritten with algorithm
		 * id 1, as the packed format above describes, which leaves length-1 random key bytes.
		 */
		public static byte[] generateSymmetricKey(int length, boolean setFirstByteTo1){
			init();
	
			synchronized(LOCK)
		    {
		        byte[] keyb = new byte[length];
		        rnd.nextBytes(keyb);
		        if(setFirstByteTo1) keyb[0] = (byte)1; // algo id
		        return keyb;
		    }
		}
		

		
		///////////////////////////////////////
		// 	  Blowfish Stream FUNCTIONS
		///////////////////////////////////////
		
        public static Message readMessage(InputStream bin, Blowfish bfish) throws IOException{
            // The decrypted bytes are parsed as one Message, so the stream must carry what
            // writeMessage writes with the same Blowfish key.
            byte[] dat = StreamUtils.readNBytes(bin, 512000000);
            dat = bfish.decryptSecure(dat, 0, true);	
            return MessageUtils.bytesToMessage( dat );
        }
        public static void writeMessage(OutputStream bout, Message m, Blowfish bfish) throws IOException{
            byte[] dat = MessageUtils.messageToBytes( m );
            dat = bfish.encryptSecure(dat, 0, dat.length, true);	
            StreamUtils.writeBytes(bout, dat);
            bout.flush();
        }
        
        /**
         * The result carries the ciphertext as its only element, at index 0, which is where
         * decryptMessage looks; a message of any other shape fails the byte[] cast there.
         */
        public static Message encryptMessage(Message m, Blowfish bfish){
            byte[] dat = MessageUtils.messageToBytes( m );
            dat = bfish.encryptSecure(dat, 0, dat.length, true);
            Message t = new Message();
            t.append(dat);
            return t;
        }
        public static Message decryptMessage(Message m, Blowfish bfish){
            byte[] dat = (byte[])m.get(0);
            dat = bfish.decryptSecure(dat, 0, true);
            return MessageUtils.bytesToMessage( dat );
        }
            
        static class GetKeyThread extends Thread
		{
			public GetKeyThread() {
				super("GetKeyThread");
			}
			public void run(){
				SecurityUtil.init();
				SecurityUtil.startup();
			}
		}
        
        /**
         * Generates a random code of upper-case letters and digits that avoids easily confused characters.
         */
        public static String generateNonAmbiguousCode(int codeLength){
        	// Draws twice as many random bytes as characters, because rejected characters use up
        	// bytes too; when the bytes run out, a fresh batch is drawn.
        	byte[] generateSymmetricKey = generateSymmetricKey(codeLength*2, false);
        	StringBuffer buffer = new StringBuffer();
        	String ambiguousChars = "0O1QIL";
        	int keyIndex = 0;
        	for(int i=0;i<codeLength;i++){
        		char newChar = '0';
        		boolean okChar = false;
        		while(!okChar){
        			if(keyIndex == generateSymmetricKey.length){ generateSymmetricKey = generateSymmetricKey(codeLength*2, false); keyIndex = 0; }
        			int nextByte = generateSymmetricKey[keyIndex++];
        			// Java bytes are signed; adding 256 maps -128..-1 to 128..255, so the modulo
        			// below never sees a negative value.
        			if(nextByte < 0) nextByte+=256;
        			// Each byte maps to 0..33: 0-25 give A-Z and 26-33 give the digits 0-7, so 8
        			// and 9 never occur. Example: byte -56 becomes 200, and 200 % 34 = 30, which
        			// gives '4'. Byte 14 gives 'O', which is rejected, and the next byte is tried.
        			int c = nextByte % 34;
        			if(c < 26) newChar = (char) ('A'+c);
        			else newChar = (char) ('0'+(c-26));
        			if(ambiguousChars.indexOf(newChar) != -1){
        				// bad char
        			}else{
        				okChar = true;
        			}
        		}
        		buffer.append(newChar);
        	}
        	return buffer.toString();
        }
	
}
