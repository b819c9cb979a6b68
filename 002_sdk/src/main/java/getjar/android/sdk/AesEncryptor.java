/*
 * Encrypts a string with AES in CBC mode and derives both the 16-byte key and the 16-byte IV from
 * the static table. readLong pulls a seed from a fixed range of the table, LcgRandom expands it
 * into 16 bytes, and each of those bytes is mapped back through the table. The plaintext is padded
 * with spaces to a multiple of 16 bytes because the cipher runs without padding, and ByteEncoder
 * turns the ciphertext into a string.
 */
package getjar.android.sdk;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
	// Key material table (placeholder)
	private static final byte[] table = new byte[1600];

    /**
     * Collects every second byte from start, so end - start must be at least 4. Only the first
     * four collected bytes are used, assembled little-endian into the low 32 bits; with start 140
     * and end 156 it reads indices 140, 142, …, 170.
     */
    public static long readLong(byte[] buffer, int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException();
        }
        if (buffer.length < start || start < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        byte[] temp = new byte[end - start];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = buffer[start + 2 * i];
        }
        return (long) (temp[3] & 0xFF) << 24 | (long) (temp[2] & 0xFF) << 16 | (long) (temp[1] & 0xFF) << 8 | temp[0] & 0xFF;
    }

    public static String zor(String plainText) throws Exception {
        // A byte length already divisible by 16 still gets a whole extra block: 16 bytes gets 16
        // spaces, while 20 bytes gets 12.
        int length = (plainText.getBytes().length / 16 + 1) * 16 - plainText.getBytes().length;
        String paddedPlainText = plainText;
        for (int i = 0; i < length; i++) {
            paddedPlainText += " ";
        }

        int seedStartIndex = 140;
        int seedEndIndex = 156;
        long seed = readLong(table, seedStartIndex, seedEndIndex);
        LcgRandom random = new LcgRandom(seed);

        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        for (int i = 0; i < keyBytes.length; i++) {
            // Generated bytes range from -128 to 127, so adding 128 yields a table index from 0 to
            // 255.
            keyBytes[i] = table[keyBytes[i] + 128];
        }

        int ivStartIndex = 352;
        int ivEndIndex = 368;
        long ivSeed = readLong(table, ivStartIndex, ivEndIndex);
        // Reseeding the same generator makes the IV depend only on the second seed, not on the
        // draws already used for the key.
        random.setSeed(ivSeed);
        byte[] ivBytes = new byte[16];
        random.nextBytes(ivBytes);
        for (int i = 0; i < ivBytes.length; i++) {
            ivBytes[i] = table[ivBytes[i] + 128];
        }

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] buffer = cipher.doFinal(paddedPlainText.getBytes());
        return ByteEncoder.encode(buffer);
    }
}
