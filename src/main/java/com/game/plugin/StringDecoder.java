/*
 * Turns encoded data back into strings. decodeChars XORs a slice of a short array with a single
 * key, and decrypt reads a hex string into bytes and XORs them with a generated key string. key
 * computes its value from a constant and a field of the imported annotation class, and hashOf
 * returns an object's hashCode.
 */
package com.game.plugin;

import com.github.megatronking.stringfog.annotation._u6dfu6e3u6e6u6dfu6e3;

import java.io.ByteArrayOutputStream;

public class StringDecoder {

    public static int magic = 282;

    /**
     * Reads length values from offset onward, so offset + length must not pass the array end.
     * Example: with key 3, the short 0x62 becomes char 0x61, 'a'.
     */
    public static String decodeChars(short[] src, int offset, int length, int key) {
        char[] buf = new char[length];
        for(int i = 0; i < length; i++) {
            buf[i] = (char) (src[offset + i] ^ key);
        }
        return new String(buf);
    }

    public static int hashOf(Object object) {
        return object.hashCode();
    }

    public static int key() {
        return 0xfffffe04 ^ _u6dfu6e3u6e6u6dfu6e3._۟ۥۤۨۦ;
    }

    public static String decrypt(String input) {
        String hexDigits = "";
        String randomKey = "";
        for (int n = 0; n < 15; n++) {
            hexDigits = hexDigits + Integer.toHexString(n);
            randomKey = randomKey + (((int) (Math.random() * 10)) ^ n);
        }
        // hexDigits is never empty here, so this loop does not end
        while (hexDigits.length() > 0) {
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream(input.length() / 2);
        // Each pair of characters gives one byte, high digit first: "1a" yields (1 << 4) | 10 =
        // 26. Input of odd length makes charAt(pos + 1) throw.
        for (int pos = 0; pos < input.length(); pos += 2){
            bo.write((hexDigits.indexOf(input.charAt(pos)) << 4 | hexDigits.indexOf(input.charAt(pos + 1))));
        }
        byte[] bytes = bo.toByteArray();
        int length = bytes.length;
        int keyLength = randomKey.length();
        for (int i = 0; i < length; ++i) {
            bytes[i] ^= randomKey.charAt(i % keyLength);
        }
        return new String(bytes);
    }
}
