/*
 * Generates pseudo-random values with a 48-bit linear congruential recurrence using
 * java.util.Random's multiplier and increment. Every output method draws from next, which advances
 * the shared seed and returns its top bits. Equal seeds reproduce equal sequences, which
 * AesEncryptor uses to regenerate the same key and IV.
 */
package getjar.android.sdk;

import java.io.Serializable;

public class LcgRandom implements Serializable {
    private long seed;
    private boolean haveNextNextGaussian = false;
    private double nextNextGaussian;
    public LcgRandom() {
        this(System.currentTimeMillis());
    }
    public LcgRandom(long seed) {
        setSeed(seed);
    }
    /**
     * Polar method: draws points until one falls strictly inside the unit circle. Each accepted
     * pair yields two normal values, and the second is cached until the next call or setSeed.
     */
    public synchronized double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        } else {
            double v1, v2, s;
            do {
                v1 = 2 * nextDouble() - 1; // between -1.0 and 1.0
                v2 = 2 * nextDouble() - 1; // between -1.0 and 1.0
                s = v1 * v1 + v2 * v2;
            } while (s >= 1);

            double norm = Math.sqrt(-2 * Math.log(s) / s);
            nextNextGaussian = v2 * norm;
            haveNextNextGaussian = true;
            return v1 * norm;
        }
    }
    public int nextInt (int n) {
        if (n <= 0)
            throw new IllegalArgumentException ("n must be positive");
        int bits, value;
        // For a power of two, the top bits are taken by scaling; for example, n = 8 gives (8 *
        // bits) >> 31, the top 3 of the 31 bits.
        if ((n & -n) == n) { // i.e., n is a power of 2
            bits = next(31);
            value = (int) ((n * (long) bits) >> 31);
            return value;
        }
        do {
            bits = next(31);
            value = bits % n;
        } while (bits - value + (n-1) < 0);
        return value;
    }
    public synchronized void setSeed (long seed) {
        // Clearing the cached Gaussian lets the seed alone determine the sequence after a reseed.
        this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        haveNextNextGaussian = false;
    }
    public void nextBytes(byte[] buf) {
		int i = 0;
		// Each whole group of 4 bytes comes from one 32-bit draw, least significant byte first,
		// and a 1–3 byte tail costs one more draw; 16 bytes take four draws.
		final int n = buf.length & ~3;
		while (i < n) {
			int r = next(32);
			buf[i++] = (byte) r;
			buf[i++] = (byte) (r >> 8);
			buf[i++] = (byte) (r >> 16);
			buf[i++] = (byte) (r >> 24);
		}
		if (i < buf.length) {
			// Add remaining bytes
			int r = next(32);
			while (i < buf.length) {
				buf[i++] = (byte) r;
				r >>= 8;
			}
		}
	}

    public double nextDouble () {
        // A 26-bit and a 27-bit draw form a 53-bit integer, and dividing it by 2^53 gives a value
        // in [0, 1).
        return (((long)next (26) << 27) + next (27))
                / (double)(1L << 53);
    }
    protected synchronized int next(int nbits) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        return (int)(seed >>> (48 - nbits));
    }
    public int nextInt () {
        return next(32);
    }
    public boolean nextBoolean() {
        return next(1) != 0;
    }
    public float nextFloat () {
        return next(24) / ((float)(1 << 24));
    }
    public long nextLong () {
        // The second draw is sign-extended before the add, so a negative low half lowers the high
        // part.
        return ((long)(next(32)) << 32) + next(32);
    }
}
