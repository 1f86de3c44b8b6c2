/*
 * Turns a hex string back into text: each pair of hex digits is a byte XORed with 0x27, and the
 * bytes are read as UTF-8; an odd trailing digit is ignored.
 */
package app.alert;

public final class StringDecoder {
    public static String decode(String encoded) {
        final var decoded = new byte[encoded.length() / 2];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = (byte) (Integer.parseInt(encoded.substring(index * 2, index * 2 + 2), 16) ^ 0x27);
        }
        return new String(decoded, java.nio.charset.StandardCharsets.UTF_8);
    }
}
