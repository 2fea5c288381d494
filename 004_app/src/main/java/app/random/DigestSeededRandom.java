package app.random;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;

/**
 * BouncyCastle based PRNG.
 */
public class DigestSeededRandom 
extends Random {
    /**
     * Both generators are static, so every instance made for the same algorithm shares one
     * generator and all seed material added to it.
     */
    private static final RandomGenerator
        sha1Generator = new DigestRandomGenerator(new SHA1Digest()),
        sha256Generator = new DigestRandomGenerator(new SHA256Digest());

    private RandomGenerator generator;
    
    public DigestSeededRandom() {
        this(sha1Generator);
        long seed = System.currentTimeMillis();
        setSeed(seed);            
    }

    private DigestSeededRandom(RandomGenerator generator) {
        /* Zero seed is ignored by setSeed, so the generator is not touched yet. */
        super(0L);
        this.generator = generator;
        this.generator.addSeedMaterial(System.currentTimeMillis());
    }

    public static DigestSeededRandom create(String algorithm) {
        if (algorithm.equals("SHA1PRNG"))
            return new DigestSeededRandom(sha1Generator);
        
        if (algorithm.equals("SHA256PRNG"))
            return new DigestSeededRandom(sha256Generator);
        
        // Any other algorithm name falls back to SHA1 seeded with the current time in
        // milliseconds.
        return new DigestSeededRandom();
    }
    
    /**
     * Generates new block of bytes for client.
     */
    public void fillBytes(byte[] buffer) {
        generator.nextBytes(buffer);
    }
    
    /**
     * Adds seed material to the generator; zero is ignored.
     *
     * Note that seting seed doesn't reset already added seed material.
     * All old data continue to be used by generator.
     */ 
    public void setSeed(long seed) {
        if (seed != 0L)
            generator.addSeedMaterial(seed);
    }
    
    /**
     * Generates random int value.
     */
    public int nextInt() {
        byte[] buffer = new byte[4];
        fillBytes(buffer);

        /* Convert array of bytes to integer number: */
        int r = 0;

        for (int i=0; i<4; i++) {
            // Bytes are read big-endian: 0x01, 0x02, 0x03, 0x04 gives 0x01020304.
            r = (r << 8) + (buffer[i] & 0xff);
        }
        
        return r;
    }

    protected final int next(int bits) {
        // Rounds the bit count up to whole bytes, for example 17 bits takes 3 bytes and the mask
        // then keeps the low 17 bits.
        int num = (bits + 7) / 8;
        byte[] buffer = new byte[num];
        fillBytes(buffer);
        
        int n=0;
        
        for (int i=0; i<num; i++) {
            n = (n << 8) + (buffer[i] & 0xFF);
        }

        /* A full 32-bit request needs no mask. */
        return bits < 32 ? n & ((1 << bits) - 1) : n;
    }
}
