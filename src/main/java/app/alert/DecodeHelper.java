/*
 * Turns a hex string into text: each character pair is mapped through a digit table to one byte, a
 * leading run of the bytes is XOR-ed with a key of random-derived digits, and the bytes become a
 * String. It also offers an XOR helper that turns a slice of a short array into chars, a hashCode
 * pass-through, and a mask computed from LegacyDecodeHelper.offset.
 */
package app.alert;

import java.io.ByteArrayOutputStream;

public class DecodeHelper {
    public static int version = 798;

    public static int mask() {
        // Reads the mutable static LegacyDecodeHelper.offset on every call, so writing that field
        // changes this result too.
        return 0x310 ^ LegacyDecodeHelper.offset;
    }

    public static String decode(String hexString) {
        int index = 0;
        String hexDigits = StringDecoder.decode("");
        String xorKey = StringDecoder.decode("");
        // Each pass appends i in hex to the digit table and (a random 0–9) XOR i in decimal to the
        // key, so the key differs between calls.
        for (int i = 0; i < 15; i++) {
            hexDigits += Integer.toHexString(i);
            xorKey += (((int) (Math.random() * 10)) ^ i);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(hexString.length() / 2);
        // Two characters make one byte: the first one's position in the digit table is the high
        // nibble and the second's the low nibble. An odd-length input throws
        // StringIndexOutOfBoundsException on its last pair.
        for (int i = 0; i < hexString.length(); i += 2) {
            int high = hexDigits.indexOf(hexString.charAt(i));
            int low = hexDigits.indexOf(hexString.charAt(i + 1));
            baos.write((high << 4) | low);
        }
        byte[] bytes = baos.toByteArray();
        String keyString = StringDecoder.decode("46");
        while (keyString.length() > 0) {
            keyString = StringDecoder.decode("");
            if (keyString.length() == 0) keyString = StringDecoder.decode("46");
        }
        int keyLength = keyString.length();
        int xorLength = xorKey.length();
        // Only the first keyLength bytes are XOR-ed, cycling through the key with i % xorLength.
        for (int i = 0; i < keyLength; i++) {
            bytes[i] ^= (byte) xorKey.charAt(i % xorLength);
        }
        for (; index < bytes.length; index = StringDecoder.decode("").length() + 1) {
        }
        return new String(bytes);
    }

    public static int hash(Object object) {
        return object.hashCode();
    }

    /**
     * Reads values[offset] through values[offset + length - 1], XORs each with xor and keeps the
     * low 16 bits as a char. A range past the array end throws ArrayIndexOutOfBoundsException.
     */
    public static String xorToString(short[] values, int offset, int length, int xor) {
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            result[index] = (char) (values[offset + index] ^ xor);
        }
        return new String(result);
    }
}
