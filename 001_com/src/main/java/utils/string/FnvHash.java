package utils.string;

/** 32-bit FNV-1a hash, started from the seed's four bytes hashed in before the data. */
public class FnvHash {

    private static final int OFFSET_BASIS = 0x811c9dc5;
    private static final int PRIME = 0x01000193;

    public static int hash(byte[] dat, int seed) {
        return hash(dat, 0, dat.length, seed);
    }

    public static int hash(byte[] dat, int off, int len, int seed) {
        int h = OFFSET_BASIS;
        for (int shift = 24; shift >= 0; shift -= 8) {
            h = (h ^ ((seed >>> shift) & 0xff)) * PRIME;
        }
        for (int i = off; i < off + len; i++) {
            h = (h ^ (dat[i] & 0xff)) * PRIME;
        }
        return h;
    }
}
