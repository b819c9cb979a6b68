package getjar.android.sdk;

/**
 * Turns cipher bytes into text that can go into a URL as it is.
 */
public class ByteEncoder {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(byte[] buffer) {
        StringBuilder text = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            // Masking drops the sign a negative byte carries; 0xA3 gives "a3".
            text.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return text.toString();
    }
}
