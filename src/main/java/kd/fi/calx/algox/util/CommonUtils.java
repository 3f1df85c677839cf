/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest in standard Base64,
 * which is 44 characters ending in one '='.
 */
package kd.fi.calx.algox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.exception.KDBizException;

public class CommonUtils {

    public static String getSHA256Base64Str(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-256, so this wrapping of the checked exception
            // is not expected to run.
            throw new KDBizException(
                    String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
        }
    }
}
