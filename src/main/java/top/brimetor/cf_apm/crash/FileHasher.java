/*
 * Computes the SHA-256 digest of a file's bytes, read in 8192-byte chunks, and returns it as 64
 * lowercase hex characters.
 */
package top.brimetor.cf_apm.crash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileHasher {
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The %02x format prints a negative byte as its unsigned value, so -1 becomes ff and
            // 10 becomes 0a, always two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
