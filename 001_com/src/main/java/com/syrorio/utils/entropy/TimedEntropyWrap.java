/*
 * Wraps one shared SecureRandom that every instance draws from through getBytes. Loading the class
 * starts a SeedThread: its constructor, which runs during class initialization, creates the
 * generator and seeds it with the clock and free memory. Its run method then mixes in 56 bytes
 * from generateSeed, reseeding after each 8. The gatherer settings are accepted but have no
 * effect.
 */
package com.syrorio.utils.entropy;

import java.security.SecureRandom;

public class TimedEntropyWrap implements EntropyGatherer {

    private static SecureRandom sr;
    private static Object LOCK = new Object();
    private static byte[] seed;
    /**
     * Next free slot in seed. The first 16 bytes hold the clock and memory values, so the thread
     * fills slots 16 to 71.
     */
    private static int ptr = 16;

    static {
        new SeedThread().start();
    }

    static class SeedThread extends Thread {

        public SeedThread() {
            super("SeedThread");
            long startTime = System.currentTimeMillis();
            Runtime r = Runtime.getRuntime();
            long freeMemory = r.freeMemory();
            // Assigned in the constructor rather than in run, so the generator exists once class
            // initialization ends, before any getBytes call.
            sr = new SecureRandom();
            seed = new byte[72];
            // Both longs are stored low byte first, eight bytes each, in slots 0 to 15.
            seed[0] = (byte) (startTime >>> 0);
            seed[1] = (byte) (startTime >>> 8);
            seed[2] = (byte) (startTime >>> 16);
            seed[3] = (byte) (startTime >>> 24);
            seed[4] = (byte) (startTime >>> 32);
            seed[5] = (byte) (startTime >>> 40);
            seed[6] = (byte) (startTime >>> 48);
            seed[7] = (byte) (startTime >>> 56);
            seed[8] = (byte) (freeMemory >>> 0);
            seed[9] = (byte) (freeMemory >>> 8);
            seed[10] = (byte) (freeMemory >>> 16);
            seed[11] = (byte) (freeMemory >>> 24);
            seed[12] = (byte) (freeMemory >>> 32);
            seed[13] = (byte) (freeMemory >>> 40);
            seed[14] = (byte) (freeMemory >>> 48);
            seed[15] = (byte) (freeMemory >>> 56);
            sr.setSeed(seed);
        }

        public void run() {
            for (int i = 1; i <= 7 * 8; i++) {
                byte[] ndat = sr.generateSeed(1);
                // A fetched byte equal to the slot's current value is stored plus one, so each
                // slot always changes; for example, a fetched 0 in an untouched slot is stored as
                // 1.
                if (seed[ptr] == ndat[0]) {
                    seed[ptr++] = ++ndat[0];
                } else {
                    seed[ptr++] = ndat[0];
                }
                if (i % 8 == 0) {
                    sr.setSeed(seed);
                }
            }
        }
    }

    public static void startup() {
    }

    public void setGatherInBackground(boolean b) {
    }

    public int getCpuUsage() {
        return 100;
    }

    public void setCpuUsage(int percent) {
    }

    public byte[] getBytes(int n, int percent) {
        return getBytes(n);
    }

    public byte[] getBytes(int n) {
        byte[] tmp = new byte[n];
        synchronized (LOCK) {
            sr.nextBytes(tmp);
        }
        return tmp;
    }

    public int getAvailable() {
        return 0;
    }

    public static void main(String[] args) {
        System.out.println("Yo");
        TimedEntropyWrap wrap = new TimedEntropyWrap();
        wrap.getBytes(1000);
        System.out.println("Got it");
    }
}
