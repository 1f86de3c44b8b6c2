/*
 * Keeps a relative path inside a folder and formats bytes as hex; the tests use toHex to write
 * SHA-256 digests.
 */
package app.alert;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    /**
     * The canonical file of relativePath under dir; a path that leaves dir is refused.
     */
    public static File resolveChild(File dir, String relativePath) throws IOException {
        File base = dir.getCanonicalFile();
        File child = new File(base, relativePath).getCanonicalFile();
        // Both paths are canonical first, so '..' and links are resolved: '../escape' lands
        // outside base and is refused, and base itself is refused too.
        if (!child.toPath().startsWith(base.toPath()) || child.equals(base)) {
            throw new IOException("path outside " + base + ": " + relativePath);
        }
        return child;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, each as a lowercase digit, so byte 0xA5 gives a5.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }
}
